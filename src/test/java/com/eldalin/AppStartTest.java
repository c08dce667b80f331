package com.eldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  private final Harness h = new Harness();

  @After
  public void tearDown() {
    h.stop();
  }

  @Test
  public void appStartRegistersModuleAndAsksNotifications() {
    MainActivity activity = h.start();
    assertTrue(h.app instanceof MainApplication);
    assertEquals("NativeEldaLin", h.module().getName());
    assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
        .equals(Manifest.permission.POST_NOTIFICATIONS));
    System.out.println(ShadowLog.getLogsForTag("ReactNative"));
    System.out.println(Harness.call(h.module()::getProtectionStatus));
  }
}
