/*
 * Declares the bridge contract: each abstract method marked @ReactMethod is exposed to JavaScript,
 * and NativeEldaLinModule supplies the bodies. Methods that return data take a Promise and resolve
 * it; the rest return nothing to JS. Numbers cross the bridge as double, so times and sizes arrive
 * as double and the implementation casts them to long.
 */
package com.eldalin;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spécification TurboModule Java pour EldaLin.
 */
public abstract class NativeEldaLinSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must equal NativeEldaLinModule.NAME; each class's getName returns its own constant.
   */
  public static final String NAME = "NativeEldaLin";

  public NativeEldaLinSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * The subclass overrides this with its own NAME constant; both hold the same text, so the JS
   * lookup finds the module either way.
   */
  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setIsActive(boolean isActive);

  /**
   * An absolute end time in milliseconds; the implementation truncates it to long before storing
   * it.
   */
  @ReactMethod
  public abstract void setAccessDeadline(double deadline);

  @ReactMethod
  public abstract void setServerTime(double serverTime);

  @ReactMethod
  public abstract void getProtectionStatus(Promise promise);

  @ReactMethod
  public abstract void ensureProtection();

  @ReactMethod
  public abstract void setLanguage(String lang);

  @ReactMethod
  public abstract void getBackgroundStatus(Promise promise);

  @ReactMethod
  public abstract void openBackgroundSettings(String kind, Promise promise);

  @ReactMethod
  public abstract void openInCustomTab(String url, Promise promise);

  @ReactMethod
  public abstract void getDebugFamily(Promise promise);

  @ReactMethod
  public abstract void getSimCountry(Promise promise);

  @ReactMethod
  public abstract void openSettingsSearch(Promise promise);

  @ReactMethod
  public abstract void getElapsedRealtime(Promise promise);

  @ReactMethod
  public abstract void getBootCount(Promise promise);

  @ReactMethod
  public abstract void showInNotificationBar(boolean show);

  @ReactMethod
  public abstract void getInstalledApps(Promise promise);

  /**
   * The implementation stores the packages as a set, so duplicate entries collapse to one.
   */
  @ReactMethod
  public abstract void setExcludedApps(ReadableArray packages);

  /**
   * Only the first three servers are kept, joined with commas: four entries a, b, c, d are stored
   * as "a,b,c".
   */
  @ReactMethod
  public abstract void setDnsServers(ReadableArray servers);

  @ReactMethod
  public abstract void startUpdateDownload(String url, String sha256, double size);

  @ReactMethod
  public abstract void cancelUpdateDownload();

  @ReactMethod
  public abstract void getUpdateStatus(Promise promise);

  @ReactMethod
  public abstract void installUpdate(Promise promise);
}
