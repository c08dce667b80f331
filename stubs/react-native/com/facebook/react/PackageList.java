/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/** Autolinking's output: no library is autolinked here, so the list starts empty. */
public class PackageList {

  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
