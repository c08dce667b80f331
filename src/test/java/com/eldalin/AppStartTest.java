package com.eldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  private final Harness h = new Harness();

  @After
  public void tearDown() {
    h.stop();
  }

  @Test
  public void appStartRegistersModuleStartsComponentAndAsksNotifications() {
    MainActivity activity = h.start();
    assertTrue(h.app instanceof MainApplication);
    assertEquals("NativeEldaLin", h.module().getName());
    assertTrue(ShadowLog.getLogsForTag("ReactNative").stream()
        .anyMatch(item -> item.msg.equals("composant démarré : eldalin")));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void networkChangeEvictsSharedConnectionPool() throws Exception {
    h.start();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    server.start();
    try {
      OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
      try (Response response = client.newCall(new Request.Builder()
          .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build()).execute()) {
        assertEquals("ok", response.body().string());
      }
      assertEquals(1, client.connectionPool().connectionCount());
      ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
      ConnectivityManager.NetworkCallback callback =
          shadowOf(cm).getNetworkCallbacks().iterator().next();
      // The first network seen evicts nothing; a different default network evicts the pool.
      callback.onAvailable(ShadowNetwork.newInstance(1));
      assertEquals(1, client.connectionPool().connectionCount());
      callback.onAvailable(ShadowNetwork.newInstance(2));
      assertEquals(0, client.connectionPool().connectionCount());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void setIsActiveAsksConsentThroughActivityThenStartsService() {
    MainActivity activity = h.start();
    shadowOf(activity).getNextStartedActivityForResult(); // the notification permission request
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
    NativeEldaLinModule module = h.module();
    module.setIsActive(true);
    assertTrue(h.app.getSharedPreferences("EldaLinPrefs", Context.MODE_PRIVATE)
        .getBoolean("is_active", false));
    assertEquals(2, h.app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

    // Refused consent: JS is told that protection is off, no service starts.
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
    assertTrue(Harness.events().contains("VPN_STATE_CHANGED {active=false}"));
    assertNull(shadowOf(h.app).getNextStartedService());

    // Consent given in the dialog: the service is started.
    module.setIsActive(true);
    consent = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    assertEquals("START", shadowOf(h.app).getNextStartedService().getAction());

    // Consent already there: started at once, without a dialog.
    ShadowVpnService.setPrepareResult(null);
    module.setIsActive(true);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals("START", shadowOf(h.app).getNextStartedService().getAction());

    module.setIsActive(false);
    assertEquals("STOP", shadowOf(h.app).getNextStartedService().getAction());
    assertFalse(DnsVpnService.isArmed(h.app));
  }

  @Test
  public void backgroundStatusAndSettingsScreens() {
    h.start();
    NativeEldaLinModule module = h.module();
    ShadowBuild.setManufacturer("Google");
    @SuppressWarnings("unchecked")
    Map<String, Object> status = (Map<String, Object>) Harness.call(module::getBackgroundStatus);
    assertEquals("restricted", status.get("battery"));
    assertEquals("unknown", status.get("autostart"));
    assertEquals("off", status.get("alwaysOn"));
    assertEquals("Google", status.get("maker"));

    assertEquals(true, Harness.call(p -> module.openBackgroundSettings("vpn", p)));
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(h.app).getNextStartedActivity().getAction());
    // Autostart on a maker with no known screen: the app details open, the answer is false.
    assertEquals(false, Harness.call(p -> module.openBackgroundSettings("autostart", p)));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(h.app).getNextStartedActivity().getAction());
    assertEquals(true, Harness.call(p -> module.openBackgroundSettings("battery", p)));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        shadowOf(h.app).getNextStartedActivity().getAction());
    assertEquals(true, Harness.call(module::openSettingsSearch));
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(h.app).getNextStartedActivity().getAction());

    ShadowBuild.setManufacturer("Xiaomi");
    assertEquals(true, Harness.call(p -> module.openBackgroundSettings("autostart", p)));
    assertEquals("com.miui.securitycenter",
        shadowOf(h.app).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void openInCustomTabLaunchesUrlFromActivity() {
    MainActivity activity = h.start();
    assertEquals(true, Harness.call(p -> h.module().openInCustomTab("https://example.org/", p)));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals("https://example.org/", tab.getDataString());
  }

  @Test
  public void deviceFacts() {
    h.start();
    NativeEldaLinModule module = h.module();
    TelephonyManager tm = h.app.getSystemService(TelephonyManager.class);
    shadowOf(tm).setSimCountryIso("");
    shadowOf(tm).setNetworkCountryIso("fr");
    assertEquals("FR", Harness.call(module::getSimCountry));
    Settings.Global.putInt(h.app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
    assertEquals(7.0, Harness.call(module::getBootCount));
    assertEquals((double) SystemClock.elapsedRealtime(), Harness.call(module::getElapsedRealtime));
    assertEquals("", Harness.call(module::getDebugFamily));
  }
}
