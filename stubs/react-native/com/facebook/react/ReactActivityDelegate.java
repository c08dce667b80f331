/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/** Joins a ReactActivity to the application's ReactHost. */
public class ReactActivityDelegate {

  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  /** Starts the host; no JS bundle runs here, so the component is only named. */
  public void onCreate() {
    getReactHost().start();
    Log.i("ReactNative", "composant démarré : " + mainComponentName);
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().getCurrentReactContext()
        .onActivityResult(activity, requestCode, resultCode, data);
  }
}
