package com.eldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannableString;

import com.eldalin.vpndevice.ShadowVpnBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {

  private static final List<String> FALLBACK =
      Arrays.asList("94.140.14.14", "94.140.15.15", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff");

  private final Harness h = new Harness();
  private NativeEldaLinModule module;

  @Before
  public void setUp() {
    ShadowVpnService.setPrepareResult(null); // VPN consent already given
    h.start();
    module = h.module();
  }

  @After
  public void tearDown() {
    h.stop();
  }

  private SharedPreferences prefs() {
    return h.app.getSharedPreferences("EldaLinPrefs", Context.MODE_PRIVATE);
  }

  private Notification ongoing() {
    return shadowOf(h.vpn.get()).getLastForegroundNotification();
  }

  private static String text(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private static List<String> actions(Notification n) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : n.actions) titles.add(action.title.toString());
    return titles;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> status() {
    return (Map<String, Object>) Harness.call(module::getProtectionStatus);
  }

  private static WritableArray array(String... values) {
    WritableArray array = Arguments.createArray();
    array.addAll(Arrays.asList(values));
    return array;
  }

  private void protectionOn() {
    module.setIsActive(true);
    h.runServices();
  }

  @Test
  public void protectionOnEstablishesTunnelWithNotification() {
    protectionOn();
    assertTrue(DnsVpnService.isTunnelActive());
    assertEquals(Arrays.asList("10.1.1.1/24"), ShadowVpnBuilder.addresses);
    assertEquals(FALLBACK, ShadowVpnBuilder.dnsServers);
    assertEquals("Blocage activé", text(ongoing()));
    assertEquals(Arrays.asList("Désactiver", "Fermer"), actions(ongoing()));
    assertTrue(Harness.events().contains("VPN_STATE_CHANGED {active=true}"));
    assertEquals(true, status().get("wanted"));
    assertEquals(true, status().get("tunnel"));
    assertEquals("", status().get("reason"));
    assertEquals(false, status().get("alwaysOn"));
    assertNotNull(shadowOf(h.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
  }

  @Test
  public void closeActionShowsOnlyWhileActivityHidden() {
    protectionOn();
    h.activity.pause();
    h.runServices();
    assertTrue(actions(ongoing()).contains("Fermer"));
    h.activity.resume();
    h.runServices();
    assertFalse(actions(ongoing()).contains("Fermer"));
  }

  @Test
  public void toggleStopCloseAndRevokeEndTheTunnel() throws Exception {
    protectionOn();
    // Disable from the notification.
    PendingIntent disable = ongoing().actions[0].actionIntent;
    h.app.startService(shadowOf(disable).getSavedIntent());
    h.runServices();
    assertFalse(DnsVpnService.isTunnelActive());
    assertEquals("user_stopped", status().get("reason"));
    assertFalse(DnsVpnService.isArmed(h.app));
    assertEquals("Blocage désactivé", text(ongoing()));
    assertEquals("Activer", actions(ongoing()).get(0));
    assertTrue(Harness.events().contains("VPN_STATE_CHANGED {active=false}"));
    // A new exclusion list while disabled does not turn protection back on.
    module.setExcludedApps(array("com.eldalin"));
    h.runServices();
    assertFalse(DnsVpnService.isTunnelActive());

    h.vpn.get().onRevoke();
    h.runServices();
    assertEquals("revoked", status().get("reason"));

    module.setIsActive(true);
    h.runServices();
    assertTrue(DnsVpnService.isTunnelActive());
    module.setIsActive(false);
    h.runServices();
    assertFalse(DnsVpnService.isTunnelActive());
    assertEquals(false, status().get("wanted"));
  }

  @Test
  public void failedEstablishIsRetriedThenGivenUp() {
    ShadowVpnBuilder.refusals = 1;
    protectionOn();
    assertFalse(DnsVpnService.isTunnelActive());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(DnsVpnService.isTunnelActive());

    ShadowVpnBuilder.refusals = 6;
    module.setExcludedApps(array());
    h.runServices();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertFalse(DnsVpnService.isTunnelActive());
    assertEquals("establish_failed", status().get("reason"));
    assertTrue(Harness.events().contains("VPN_STATE_CHANGED {active=false}"));
  }

  @Test
  public void notificationBarStartsAndClosesService() {
    module.showInNotificationBar(true);
    h.runServices();
    assertTrue(DnsVpnService.isTunnelActive());
    module.showInNotificationBar(false);
    h.runServices();
    assertNull(h.vpn);
    assertFalse(DnsVpnService.isRunning());
    assertFalse(DnsVpnService.isArmed(h.app));
  }

  @Test
  public void exclusionsAndDnsServersRebuildTheTunnel() {
    // Saved but not sent while protection is off.
    module.setDnsServers(array("127.0.0.1", "not-an-ip", "127.0.0.2", "127.0.0.3"));
    assertNull(shadowOf(h.app).getNextStartedService());
    assertEquals("127.0.0.1,not-an-ip,127.0.0.2", prefs().getString("dns_servers", null));
    module.setExcludedApps(array("com.eldalin"));
    assertNull(shadowOf(h.app).getNextStartedService());
    assertTrue(prefs().getStringSet("excluded_packages", null).contains("com.eldalin"));

    protectionOn();
    assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), ShadowVpnBuilder.dnsServers);
    assertEquals(Arrays.asList("com.eldalin"), ShadowVpnBuilder.excludedApps);
    module.setExcludedApps(array("com.eldalin", "com.absent.app"));
    h.runServices();
    assertEquals(Arrays.asList("com.eldalin"), ShadowVpnBuilder.excludedApps);
    module.setDnsServers(array("127.0.0.9"));
    h.runServices();
    assertEquals(Arrays.asList("127.0.0.9"), ShadowVpnBuilder.dnsServers);
  }

  /** Answers DNS queries on 127.0.0.1:53 with the given response code (2 SERVFAIL, 0 NOERROR). */
  private static final class DnsResponder extends Thread {
    private final DatagramSocket socket;
    volatile int rcode = 2;

    DnsResponder() throws Exception {
      socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
      setDaemon(true);
    }

    @Override
    public void run() {
      byte[] buf = new byte[512];
      while (!socket.isClosed()) {
        try {
          DatagramPacket query = new DatagramPacket(buf, buf.length);
          socket.receive(query);
          // A well-formed A/IN question of a non-empty name gets the set code, else FORMERR.
          int p = 12;
          while (p < query.getLength() && buf[p] != 0) p += (buf[p] & 0xFF) + 1;
          boolean wellFormed = p > 12 && p + 5 == query.getLength()
              && buf[p + 2] == 1 && buf[p + 4] == 1;
          buf[2] = (byte) 0x81;
          buf[3] = (byte) (0x80 | (wellFormed ? rcode : 1));
          socket.send(new DatagramPacket(buf, query.getLength(), query.getSocketAddress()));
        } catch (Exception e) {
          return;
        }
      }
    }
  }

  /** Lets the heartbeat run, 15 s at a time, until the condition holds. */
  private void heartbeatUntil(BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("heartbeat did not get there", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
      Thread.sleep(50);
      h.idle();
    }
  }

  @Test
  public void heartbeatProbeAddsAndRemovesFallbackServers() throws Exception {
    DnsResponder responder = new DnsResponder();
    responder.start();
    try {
      module.setDnsServers(array("127.0.0.1"));
      protectionOn();
      assertEquals(Arrays.asList("127.0.0.1"), ShadowVpnBuilder.dnsServers);
      heartbeatUntil(() -> ShadowVpnBuilder.dnsServers.size() == 5);
      assertEquals(FALLBACK, ShadowVpnBuilder.dnsServers.subList(1, 5));
      responder.rcode = 0;
      heartbeatUntil(() -> ShadowVpnBuilder.dnsServers.size() == 1);
      assertTrue(DnsVpnService.isTunnelActive());
    } finally {
      responder.socket.close();
    }
  }

  @Test
  public void passedDeadlineEndsProtectionAndNewDeadlineRestartsIt() {
    long now = System.currentTimeMillis();
    module.setLanguage("en");
    // The server's time is trusted over the device clock.
    module.setServerTime(now + 2 * 86_400_000d);
    module.setAccessDeadline(now + 86_400_000d);
    protectionOn();
    assertFalse(DnsVpnService.isTunnelActive());
    assertEquals("expired", status().get("reason"));
    Notification paused = shadowOf(h.app.getSystemService(NotificationManager.class))
        .getNotification(2);
    assertEquals("Protection paused",
        paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    module.setAccessDeadline(now + 3 * 86_400_000d);
    h.runServices();
    assertTrue(DnsVpnService.isTunnelActive());
    assertEquals("", status().get("reason"));
  }

  @Test
  public void jobsBootAndWatchdogRestartWantedTunnel() {
    protectionOn();
    JobScheduler js = h.app.getSystemService(JobScheduler.class);
    assertNotNull(js.getPendingJob(ProtectionJobService.JOB_CHARGING));
    assertNotNull(js.getPendingJob(ProtectionJobService.JOB_NETWORK));

    // While the tunnel is up the watchdog re-arms itself and starts nothing.
    AlarmManager am = h.app.getSystemService(AlarmManager.class);
    shadowOf(am).getScheduledAlarms().clear();
    new VpnWatchdogReceiver().onReceive(h.app, new Intent());
    assertNotNull(shadowOf(am).getNextScheduledAlarm());
    assertNull(shadowOf(h.app).getNextStartedService());

    // The process dies with the tunnel: the watchdog restarts it.
    h.stop();
    new VpnWatchdogReceiver().onReceive(h.app, new Intent());
    h.runServices();
    assertTrue(DnsVpnService.isTunnelActive());

    // Down again: a system job restarts it and re-schedules itself.
    h.stop();
    js.cancelAll();
    ProtectionJobService job = Robolectric.buildService(ProtectionJobService.class).create().get();
    job.onStartJob(new JobParameters(null, null, ProtectionJobService.JOB_NETWORK, null, null,
        null, 0, false, false, false, null, null, null));
    assertEquals(2, js.getAllPendingJobs().size());
    h.runServices();
    assertTrue(DnsVpnService.isTunnelActive());

    // After a reboot, only a protection that was on is restarted.
    h.stop();
    new BootReceiver().onReceive(h.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals("START", shadowOf(h.app).getNextStartedService().getAction());
    prefs().edit().putBoolean("is_active", false).commit();
    new BootReceiver().onReceive(h.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(h.app).getNextStartedService());
  }

  @Test
  public void ensureProtectionRestartsOnlyWhenArmed() {
    protectionOn();
    h.stop();
    module.ensureProtection();
    assertEquals("START", shadowOf(h.app).getNextStartedService().getAction());
    // An intended stop disarms: reconciliation does not undo it.
    DnsVpnService.setArmed(h.app, false);
    module.ensureProtection();
    assertNull(shadowOf(h.app).getNextStartedService());
  }

  @Test
  public void languageChangesNotificationTexts() {
    module.setLanguage("de");
    protectionOn();
    assertEquals("Blockierung aktiviert", text(ongoing()));
    assertEquals(Arrays.asList("Deaktivieren", "Schließen"), actions(ongoing()));
    assertEquals("EldaLin-Schutzdienst", h.app.getSystemService(NotificationManager.class)
        .getNotificationChannel("EldaLin_VPN_Channel").getName().toString());
    module.setLanguage("ar");
    h.activity.pause();
    h.runServices();
    assertEquals(Arrays.asList("تعطيل", "إغلاق"), actions(ongoing()));
  }

  @Test
  public void installedAppsListLaunchableAppsWithIcons() {
    // A launchable app whose label is styled text, not a String.
    PackageInfo styled = new PackageInfo();
    styled.packageName = "com.styled.app";
    styled.applicationInfo = new ApplicationInfo();
    styled.applicationInfo.packageName = styled.packageName;
    styled.applicationInfo.nonLocalizedLabel = new SpannableString("Styled");
    ShadowPackageManager pm = shadowOf(h.app.getPackageManager());
    pm.installPackage(styled);
    ComponentName main = new ComponentName(styled.packageName, "com.styled.app.Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(main, launcher);

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> apps = (List<Map<String, Object>>) Harness.call(module::getInstalledApps);
    Map<String, Object> self = apps.stream()
        .filter(app -> "com.eldalin".equals(app.get("packageName"))).findFirst().get();
    assertEquals("EldaLin", self.get("appName"));
    assertTrue(((String) self.get("iconBase64")).startsWith("data:image/png;base64,iVBOR"));
    assertTrue(apps.stream().anyMatch(app -> "Styled".equals(app.get("appName"))));
  }
}
