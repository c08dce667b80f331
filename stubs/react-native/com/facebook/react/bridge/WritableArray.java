/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array passed to or from JS, on a Java list. */
public class WritableArray extends ArrayList<Object> implements ReadableArray {

  @Override
  public String getString(int index) {
    return (String) get(index);
  }

  public void pushMap(WritableMap map) {
    add(map);
  }
}
