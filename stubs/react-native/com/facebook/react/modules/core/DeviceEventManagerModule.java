/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.modules.core;

import android.util.Log;

public final class DeviceEventManagerModule {

  private DeviceEventManagerModule() {}

  /** Sends events to JS; no JS runs here, so each event and its data are logged. */
  public static class RCTDeviceEventEmitter {
    public void emit(String eventName, Object data) {
      Log.i("ReactNativeJS", eventName + " " + data);
    }
  }
}
