package com.eldalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app from its manifest, plays the JS side through the module that the app's own
 * React host created, and plays the system by delivering the service starts that the app asks for.
 */
final class Harness {

  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> activity;
  ServiceController<DnsVpnService> vpn;
  ServiceController<UpdateDownloadService> updates;
  private int startId = 0;

  MainActivity start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    return activity.get();
  }

  NativeEldaLinModule module() {
    return (NativeEldaLinModule) ((ReactApplication) app).getReactHost()
        .getCurrentReactContext().getNativeModule("NativeEldaLin");
  }

  /** Delivers every service start the app asked for, as the system would. */
  void runServices() {
    stopStoppedServices();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(DnsVpnService.class.getName())) {
        if (vpn == null) vpn = Robolectric.buildService(DnsVpnService.class, intent).create();
        vpn.withIntent(intent).startCommand(0, ++startId);
      } else if (name.equals(UpdateDownloadService.class.getName())) {
        if (updates == null) {
          updates = Robolectric.buildService(UpdateDownloadService.class, intent).create();
        }
        updates.withIntent(intent).startCommand(0, ++startId);
      }
      idle();
    }
    stopStoppedServices();
  }

  /** A service that stopped itself is destroyed, as the system does. */
  private void stopStoppedServices() {
    if (vpn != null && shadowOf(vpn.get()).isStoppedBySelf()) {
      vpn.destroy();
      vpn = null;
    }
    if (updates != null && shadowOf(updates.get()).isStoppedBySelf()) {
      updates.destroy();
      updates = null;
    }
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Ends the services, as when the process dies. */
  void stop() {
    if (vpn != null) vpn.destroy();
    if (updates != null) updates.destroy();
    vpn = null;
    updates = null;
  }

  /** Calls a module method that answers through a promise, and returns the answer. */
  static Object call(Consumer<Promise> method) {
    List<Object> answer = new ArrayList<>();
    method.accept(new Promise() {
      @Override public void resolve(Object value) { answer.add(value); }
      @Override public void reject(String code, String message) { answer.add(code); }
      @Override public void reject(String code, Throwable throwable) { answer.add(code); }
    });
    return answer.get(0);
  }

  /** The events that reached the JS emitter, in order. */
  static List<String> events() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) events.add(item.msg);
    return events;
  }
}
