/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map passed to JS, on a Java map. */
public class WritableMap extends LinkedHashMap<String, Object> {

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }

  public void putNull(String key) {
    put(key, null);
  }
}
