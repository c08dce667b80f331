/*
 * Hosts the React Native screen named "eldalin" and passes lifecycle events on to ApkUpdater and
 * DnsVpnService. On creation it runs the updater cleanup, acts on an install-request extra, and
 * asks for notification permission on Android 13 and later. The install extra is checked on the
 * launch intent and again on any intent delivered later. While the activity is resumed it is
 * published through the companion's currentActivity. If the stored protection flag is true, each
 * resume or pause also tells DnsVpnService whether the activity is visible.
 */
package com.eldalin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  
  /**
   * Matches the notification-permission prompt sent in onCreate to its result in
   * onRequestPermissionsResult.
   */
  private val PERMISSION_REQUEST_CODE = 101

  /**
   * Returns false when the key was never written, so no visibility messages are sent until the
   * flag is stored as true.
   */
  private fun wasProtectionActive(): Boolean {
    val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    return prefs.getBoolean(KEY_IS_ACTIVE, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passes null instead of savedInstanceState, so the framework restores no saved state into the
    // recreated activity.
    super.onCreate(null)
    ApkUpdater.cleanupIfInstalled(this)
    handleInstallRequest(intent)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
      }
    }
  }

  /**
   * An intent delivered to an activity that already exists goes through the same install check as
   * the launch intent.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handleInstallRequest(intent)
  }

  private fun handleInstallRequest(intent: Intent?) {
    if (intent != null && intent.getBooleanExtra(EXTRA_INSTALL_UPDATE, false)) {
      // Clearing the extra means this intent object no longer requests an install if it is checked
      // again.
      intent.removeExtra(EXTRA_INSTALL_UPDATE)
      ApkUpdater.install(this)
    }
  }

  override fun onResume() {
    super.onResume()
    // Set only between onResume and onPause, so a non-null value always refers to the resumed
    // instance.
    currentActivity = this
    // Retry a pending install
    ApkUpdater.resumePendingInstall(this)
    // Tell the VPN service the activity is visible
    if (wasProtectionActive()) {
      val intent = Intent(this, DnsVpnService::class.java)
      intent.action = "ACTIVITY_VISIBLE"
      startService(intent)
    }
  }

  override fun onPause() {
    super.onPause()
    currentActivity = null
    if (wasProtectionActive()) {
      val intent = Intent(this, DnsVpnService::class.java)
      intent.action = "ACTIVITY_HIDDEN"
      startService(intent)
    }
  }

  private fun startVpnService() {
    val intent = Intent(this, DnsVpnService::class.java).apply {
      action = "START"
    }
    // From Android O on, a service started this way must promote itself to the foreground shortly
    // afterwards, or the system stops it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent)
    } else {
      startService(intent)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
      val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "eldalin"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * with the fabricEnabled flag from [DefaultNewArchitectureEntryPoint].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  companion object {
    private const val PREF_NAME = "EldaLinPrefs"
    private const val KEY_IS_ACTIVE = "is_active"
    const val EXTRA_INSTALL_UPDATE = "kjos_install_update"
    // Shared static reference that is null whenever no instance of this activity is in the resumed
    // state.
    var currentActivity: MainActivity? = null
  }
}
