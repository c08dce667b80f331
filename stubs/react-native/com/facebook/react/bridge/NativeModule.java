/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
