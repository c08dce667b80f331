/*
 * Shows the progress of an update download as a foreground notification while ApkUpdater does the
 * transfer. start() launches the service, falling back to a bare ApkUpdater download if that is
 * refused. onStartCommand goes foreground, starts ApkUpdater from the intent extras and begins a
 * one-second polling loop on the main thread. The loop reads ApkUpdater's state and counters and
 * redraws the progress bar only when something changed. On a terminal state, finishWith drops the
 * progress bar, optionally posts a ready or failed notification under a separate id, and stops the
 * service.
 */
package com.eldalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Service de premier plan qui affiche le pourcentage du téléchargement de la mise à jour dans la
 * barre de notifications. Le transfert lui-même est fait par {@link ApkUpdater} ; ce service en
 * observe l'état et l'affiche. Quand l'APK est prêt, il remplace la barre par la notification
 * « Mise à jour prête ».
 */
public class UpdateDownloadService extends Service {

  /**
   * Intent extra keys, written by start() and read back in onStartCommand.
   */
  static final String EXTRA_URL = "url";
  static final String EXTRA_SHA256 = "sha256";
  static final String EXTRA_SIZE = "size";

  private static final String CHANNEL_ID = "EldaLin_Updates";
  /**
   * The progress bar uses a different id from RESULT_ID, so removing it on exit leaves the final
   * notification in place.
   */
  private static final int PROGRESS_ID = 3;
  private static final int RESULT_ID = 4;   // même identifiant que la notification « prête »
  private static final long REFRESH_MS = 1000;
  private static final String TAG = "KjosUpdater";

  /**
   * Bound to the main looper, so every run of refresh and every notification update happens on the
   * main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Starts at -1 and null so that the first refresh, even at 0 %, always differs and posts a
   * notification.
   */
  private int lastPercent = -1;
  private String lastState = null;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Any exception from starting the service is caught, and the download still starts through
   * ApkUpdater, just without progress display.
   */
  static void start(Context context, String url, String sha256, long size) {
    Intent intent = new Intent(context, UpdateDownloadService.class)
        .putExtra(EXTRA_URL, url)
        .putExtra(EXTRA_SHA256, sha256)
        .putExtra(EXTRA_SIZE, size);
    try {
      // startForegroundService exists only from API 26; older versions use a plain startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception e) {
      Log.w(TAG, "service de mise à jour refusé", e);
      // Au moins lancer le téléchargement sans notification de progression.
      ApkUpdater.start(context, url, sha256, size);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ensureChannel(this);
    // Une notification « prête » ancienne ne doit pas rester affichée pendant un nouveau
    // téléchargement : on la remplacera proprement à la fin.
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      // Clears a leftover ready notification from an earlier download before a new one begins.
      manager.cancel(RESULT_ID);
    }

    Notification progress = progressNotification(0, "downloading");
    // From API 34 a foreground service must declare its type when calling startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(PROGRESS_ID, progress,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(PROGRESS_ID, progress);
    }

    // Without a URL no download is started; the service then only observes whatever state
    // ApkUpdater already has.
    if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
      ApkUpdater.start(this,
          intent.getStringExtra(EXTRA_URL),
          intent.getStringExtra(EXTRA_SHA256),
          intent.getLongExtra(EXTRA_SIZE, 0));
    }
    // Removing before posting keeps a single polling loop when onStartCommand runs again for a
    // running service.
    handler.removeCallbacks(refresh);
    handler.post(refresh);
    return START_NOT_STICKY;
  }

  private final Runnable refresh = new Runnable() {
    @Override
    public void run() {
      // ready ends with the install notification; failed and idle end the loop; every other state
      // keeps polling.
      String state = ApkUpdater.getState();
      if ("ready".equals(state)) {
        finishWith(readyNotification());
        return;
      }
      if ("failed".equals(state) || "idle".equals(state)) {
        // Seul un échec réel, hors annulation, donne une notification d'échec.
        Notification failure = "failed".equals(state)
            && !"cancelled".equals(ApkUpdater.getError()) ? failedNotification() : null;
        finishWith(failure);
        return;
      }
      long total = ApkUpdater.getTotal();
      // With total 2,000,000 and received 500,000, 50,000,000 / 2,000,000 gives 25; an unknown
      // total of 0 shows 0, and received beyond total is capped at 100.
      int percent = total > 0 ? (int) Math.min(100, ApkUpdater.getReceived() * 100 / total) : 0;
      // Redraws only on a new percentage or state, so the once-per-second poll does not rebuild an
      // identical notification.
      if (percent != lastPercent || !state.equals(lastState)) {
        lastPercent = percent;
        lastState = state;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
          manager.notify(PROGRESS_ID, progressNotification(percent, state));
        }
      }
      // Reschedules itself; the loop ends only through finishWith or onDestroy.
      handler.postDelayed(this, REFRESH_MS);
    }
  };

  /**
   * Passing null stops the service without posting any final notification.
   */
  private void finishWith(Notification result) {
    handler.removeCallbacks(refresh);
    // On sort du premier plan (en retirant la barre de progression) avant d'afficher la
    // notification finale.
    stopForeground(STOP_FOREGROUND_REMOVE);
    if (result != null) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.notify(RESULT_ID, result);
      }
    }
    // Triggers onDestroy, which removes the callback once more.
    stopSelf();
  }

  private Notification progressNotification(int percent, String state) {
    String lang = language(this);
    String text;
    // Waiting and verifying show a text instead of a percentage; every other state shows the
    // percent.
    if ("waiting_network".equals(state)) {
      text = t(lang, "waiting");
    } else if ("verifying".equals(state)) {
      text = t(lang, "verifying");
    } else {
      text = percent + " %";
    }
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(t(lang, "downloading"))
        .setContentText(text)
        .setProgress(100, percent, "verifying".equals(state))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openApp(this))
        .build();
  }

  private Notification readyNotification() {
    String lang = language(this);
    // The boolean extra marks this launch of MainActivity as an install request; SINGLE_TOP reuses
    // an activity already at the top of its task.
    Intent install = new Intent(this, MainActivity.class)
        .putExtra("kjos_install_update", true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 4 differs from openApp's 3, so the two PendingIntents, with their different
    // extras, stay separate.
    PendingIntent pending = PendingIntent.getActivity(this, 4, install,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(t(lang, "ready"))
        .setContentText(t(lang, "readyText"))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pending)
        .setAutoCancel(false)
        .build();
  }

  private Notification failedNotification() {
    String lang = language(this);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentTitle(t(lang, "failed"))
        .setContentText(t(lang, "failedText"))
        .setContentIntent(openApp(this))
        .setAutoCancel(true)
        .build();
  }

  /**
   * Clears the ready notification from outside the service.
   */
  static void cancelReadyNotification(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.cancel(RESULT_ID);
    }
  }

  private static PendingIntent openApp(Context context) {
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(context, 3, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Channels exist only from API 26; the channel is created once and later calls find it already
   * registered.
   */
  private static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "EldaLin — mises à jour", NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
      }
    }
  }

  private static String language(Context context) {
    // Reads the language stored in EldaLinPrefs, defaulting to French when none is set.
    return context.getSharedPreferences("EldaLinPrefs", MODE_PRIVATE).getString("language", "fr");
  }

  /**
   * Any language other than ar, en, de, es or pt gets the French text, and an unknown key yields
   * the failedText strings.
   */
  private static String t(String lang, String key) {
    boolean en = "en".equals(lang), de = "de".equals(lang), es = "es".equals(lang),
        pt = "pt".equals(lang), ar = "ar".equals(lang);
    switch (key) {
      case "downloading":
        return ar ? "جارٍ تنزيل التحديث" : en ? "Downloading update"
            : de ? "Update wird heruntergeladen" : es ? "Descargando la actualización"
            : pt ? "A transferir a atualização" : "Téléchargement de la mise à jour";
      case "verifying":
        return ar ? "جارٍ التحقق…" : en ? "Verifying…" : de ? "Wird überprüft…"
            : es ? "Verificando…" : pt ? "A verificar…" : "Vérification…";
      case "waiting":
        return ar ? "في انتظار الشبكة…" : en ? "Waiting for network…" : de ? "Warte auf Netzwerk…"
            : es ? "Esperando la red…" : pt ? "À espera de rede…" : "En attente du réseau…";
      case "ready":
        return ar ? "التحديث جاهز" : en ? "Update ready" : de ? "Update bereit"
            : es ? "Actualización lista" : pt ? "Atualização pronta" : "Mise à jour prête";
      case "readyText":
        return ar ? "اضغط لتثبيت EldaLin." : en ? "Tap to install EldaLin." : de ? "Tippen, um EldaLin zu installieren."
            : es ? "Toca para instalar EldaLin." : pt ? "Toque para instalar o EldaLin."
            : "Touchez pour installer EldaLin.";
      case "failed":
        return ar ? "فشل التحديث" : en ? "Update failed" : de ? "Update fehlgeschlagen"
            : es ? "Error en la actualización" : pt ? "Falha na atualização" : "Échec de la mise à jour";
      case "failedText":
      default:
        return ar ? "افتح EldaLin لإعادة المحاولة." : en ? "Open EldaLin to try again."
            : de ? "Öffnen Sie EldaLin, um es erneut zu versuchen."
            : es ? "Abre EldaLin para volver a intentarlo."
            : pt ? "Abra o EldaLin para tentar de novo."
            : "Ouvrez EldaLin pour réessayer.";
    }
  }

  @Override
  public void onDestroy() {
    // Stops further polling once the service is destroyed, whatever the path that led there.
    handler.removeCallbacks(refresh);
    super.onDestroy();
  }
}
