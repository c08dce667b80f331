/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {

  private ReactNativeApplicationEntryPoint() {}

  /** Nothing native to load on the JVM. */
  public static void loadReactNative(Context context) {}
}
