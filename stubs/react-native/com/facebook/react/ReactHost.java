/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.util.List;

/**
 * The React host: one ReactApplicationContext holding the native modules of every package,
 * told which activity is resumed.
 */
public class ReactHost {

  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Creates the context and its modules once; later calls do nothing. */
  public synchronized void start() {
    if (reactContext != null) return;
    // The network module's client, built through the factory that the application installed.
    OkHttpClientProvider.getOkHttpClient();
    ReactApplicationContext created = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(created)) {
        created.registerNativeModule(module);
        Log.i("ReactNative", "module enregistré : " + module.getName());
      }
    }
    reactContext = created;
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    start();
    reactContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    if (reactContext != null) reactContext.onHostPause(activity);
  }
}
