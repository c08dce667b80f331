/*
 * Runs the app's update download end to end under Robolectric, against a local HTTP server that
 * serves the app's own resource APK in three ways: whole, stalled after 100 bytes until the latch
 * opens, or cut after 1000 bytes and then resumed by a Range request. setUp hashes the APK, starts
 * the server, and starts the app through the harness. Each test calls the module's download
 * methods, runs the services, and then polls with until. It checks the status map, the received
 * count and the notification with id 4. tearDown opens the latch before stopping the server, so a
 * handler blocked on it can return.
 */
package com.eldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  private final Harness h = new Harness();
  /**
   * Holds the /slow.apk handler after its first 100 bytes; the cancel test or tearDown opens it.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private byte[] apk;
  private String sha256;
  private MainActivity activity;
  private NativeEldaLinModule module;

  @Before
  public void setUp() throws Exception {
    // The app's own resource APK stands for the update: same package, same version.
    apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
    // Builds the lowercase hex of the SHA-256 digest, two digits per byte (byte 0x0a gives "0a"),
    // so the 32-byte digest gives 64 characters, which is the checksum the download must match.
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
      hex.append(String.format("%02x", b));
    }
    sha256 = hex.toString();
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app.apk", exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(apk);
      }
    });
    server.createContext("/slow.apk", exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      OutputStream out = exchange.getResponseBody();
      // Writes only 100 bytes of a declared full length, then blocks, so the download stays in
      // progress with exactly 100 bytes received.
      out.write(apk, 0, 100);
      out.flush();
      try {
        release.await();
      } catch (InterruptedException ignored) {
      }
      exchange.close();
    });
    server.createContext("/flaky.apk", exchange -> {
      // A first request carries no Range header and is cut. The retry must ask for bytes=1000- and
      // gets a 206 with the remaining length, so the client has to keep its 1000 bytes rather than
      // start over.
      if (exchange.getRequestHeaders().getFirst("Range") == null) {
        // The connection drops after 1000 bytes.
        exchange.sendResponseHeaders(200, apk.length);
        exchange.getResponseBody().write(apk, 0, 1000);
        exchange.getResponseBody().flush();
        throw new IOException("connection lost");
      }
      assertEquals("bytes=1000-", exchange.getRequestHeaders().getFirst("Range"));
      exchange.sendResponseHeaders(206, apk.length - 1000);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(apk, 1000, apk.length - 1000);
      }
    });
    // A cached pool gives each exchange its own thread, so a handler blocked on the latch does not
    // hold up other requests.
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
    activity = h.start();
    module = h.module();
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
    h.stop();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Lets the progress service poll, one second at a time, until the condition holds. */
  private void until(BooleanSupplier condition) throws Exception {
    // Gives up after 20 seconds of wall time. Each round sleeps 20 ms for the download threads,
    // then advances the main looper by one simulated second.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("update did not get there", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  private Notification result() {
    // Id 4 is the final notice: the tests check its title for the ready and failed cases and
    // expect it absent while downloading and after a cancel.
    return shadowOf(h.app.getSystemService(NotificationManager.class)).getNotification(4);
  }

  private static String title(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> status() {
    return (Map<String, Object>) Harness.call(module::getUpdateStatus);
  }

  @Test
  public void updateDownloadsVerifiesAndInstalls() throws Exception {
    module.startUpdateDownload(url("/app.apk"), sha256, apk.length);
    h.runServices();
    until(() -> result() != null);
    assertEquals("Mise à jour prête", title(result()));
    assertEquals("ready", status().get("state"));
    // Numbers in the status map come back as doubles, hence the cast.
    assertEquals((double) apk.length, status().get("received"));

    // Tapping the notification: the app may not install packages yet, its permission screen opens.
    Intent tap = shadowOf(result().contentIntent).getSavedIntent();
    // Package installs are not yet allowed, so delivering the tap's intent must open the
    // unknown-sources settings screen.
    h.activity.newIntent(tap);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(activity).getNextStartedActivity().getAction());
    // Allowed, back in the app: the installer opens on the APK.
    shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once the permission is granted, the pause-resume cycle is what starts the installer, with a
    // content URI under the file provider authority.
    h.activity.pause().resume();
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("com.eldalin.fileprovider", installer.getData().getAuthority());
    assertEquals(true, Harness.call(module::installUpdate));

    // The downloaded version is the installed one: the next start cleans up.
    h.start();
    assertEquals("idle", status().get("state"));
    assertNull(result());
  }

  @Test
  public void wrongChecksumFailsWithNoticeAndCancelPostsNone() throws Exception {
    // Forces the first byte of the expected checksum to 00; the test expects a failed state and
    // the failure notice.
    module.startUpdateDownload(url("/app.apk"), "00" + sha256.substring(2), apk.length);
    h.runServices();
    until(() -> result() != null);
    assertEquals("failed", status().get("state"));
    assertEquals("Échec de la mise à jour", title(result()));

    module.startUpdateDownload(url("/slow.apk"), sha256, apk.length);
    h.runServices();
    assertNull(result());
    // Cancels only once the stalled server has delivered its 100 bytes. The latch opens
    // afterwards, so the reader unblocks into an already cancelled download.
    until(() -> ApkUpdater.getReceived() == 100);
    module.cancelUpdateDownload();
    release.countDown();
    // The service stopping itself marks the end of the cancelled run; the partial file must be
    // gone too.
    until(() -> shadowOf(h.updates.get()).isStoppedBySelf());
    assertNull(result());
    assertEquals("cancelled", status().get("error"));
    assertEquals("idle", status().get("state"));
    assertFalse(new File(h.app.getFilesDir(), "updates/update.apk").exists());
  }

  /** Starts the download that drops after 1000 bytes, and lets it reach the network wait. */
  private void startFlakyUntilWaiting() throws Exception {
    module.startUpdateDownload(url("/flaky.apk"), sha256, apk.length);
    h.runServices();
    // With the default network inactive, the cut at 1000 bytes must leave the updater in
    // waiting_network rather than failed.
    until(() -> "waiting_network".equals(ApkUpdater.getState()));
  }

  @Test
  public void lostNetworkWaitsThenResumesWhereItStopped() throws Exception {
    ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setDefaultNetworkActive(false);
    startFlakyUntilWaiting();
    NotificationManager nm = h.app.getSystemService(NotificationManager.class);
    until(() -> "En attente du réseau…".equals(
        shadowOf(nm).getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT)));
    // Reactivating the network lets the download resume through the Range request and finish as
    // ready.
    shadowOf(cm).setDefaultNetworkActive(true);
    until(() -> result() != null);
    assertEquals("ready", status().get("state"));
  }

  @Test
  public void startRightAfterCancelBeginsNewDownload() throws Exception {
    ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setDefaultNetworkActive(false);
    startFlakyUntilWaiting();
    // A start right after a cancel must give a fresh download that reaches waiting_network again
    // and completes, not one still marked cancelled.
    module.cancelUpdateDownload();
    startFlakyUntilWaiting();
    shadowOf(cm).setDefaultNetworkActive(true);
    until(() -> result() != null);
    assertEquals("ready", status().get("state"));
  }
}
