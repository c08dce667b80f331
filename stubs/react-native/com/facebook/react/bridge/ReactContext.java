/*
 * Stand-in for React Native (react-android), whose runtime is native and cannot load on the JVM:
 * only the members that EldaLin calls, and what a host does to join them.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The context that native modules share: their registry, the resumed activity, its events. */
public class ReactContext extends ContextWrapper {

  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      new DeviceEventManagerModule.RCTDeviceEventEmitter();
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  /** The JS side's modules; the device event emitter is the only one here. */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(emitter);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  /** The resumed activity, null between its pause and the next resume. */
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostPause(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
