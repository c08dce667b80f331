/*
 * Builds the React Native host from the autolinked packages plus NativeEldaLinPackage. It also
 * makes React Native's HTTP client drop pooled connections when the device's default network
 * changes. onCreate installs the client factory before loading React Native. Because of that
 * order, every network-module client shares the one ConnectionPool that the connectivity callback
 * evicts.
 */
package com.eldalin

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access rather than during construction of the application.
   */
  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here
          add(NativeEldaLinPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Must run before loadReactNative so that clients created while loading already use the shared
    // pool.
    installNetworkAwareHttpClient()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  /**
   * Gives React Native's HTTP client a single shared ConnectionPool and evicts it whenever the
   * default network changes or is lost, so the next request opens a fresh connection.
   */
  private fun installNetworkAwareHttpClient() {
    val pool = ConnectionPool()

    OkHttpClientProvider.setOkHttpClientFactory(object : OkHttpClientFactory {
      override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClientProvider.createClientBuilder(applicationContext)
          .connectionPool(pool)
          .build()
    })

    // If registration throws, the error is only logged. Clients still share the pool, but nothing
    // evicts it.
    try {
      val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
      cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        // Last default network reported, or null before the first report and after that network is
        // lost.
        private var current: Network? = null
        override fun onAvailable(network: Network) {
          // Only evict when the default network actually changes.
          if (current != null && current != network) evict(pool, "network changed")
          current = network
        }
        override fun onLost(network: Network) {
          // Clears current only if the lost network is the tracked one, but the pool is evicted in
          // either case.
          if (network == current) current = null
          evict(pool, "network lost")
        }
      })
    } catch (e: Exception) {
      Log.w("KjosNet", "registerDefaultNetworkCallback failed", e)
    }
  }

  private fun evict(pool: ConnectionPool, reason: String) {
    Log.i("KjosNet", "evicting HTTP connection pool: $reason")
    // Closes the idle pooled connections. The next request must then open a new connection on
    // whatever network is current.
    pool.evictAll()
  }
}
