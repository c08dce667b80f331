package com.eldalin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import com.eldalin.helper.StartServiceHelper;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pont JS <-> Natif pour EldaLin.  
 */
public class NativeEldaLinModule extends NativeEldaLinSpec {
  /**
   * Registered module name; it must equal NativeEldaLinSpec.NAME, the name the JS side looks the
   * module up by.
   */
  public static final String NAME = "NativeEldaLin";
  /**
   * ProtectionJobService opens this file and reads "is_active" by literal string, so renaming the
   * file or the key here without changing it there splits the state in two.
   */
  private static final String PREF_NAME = "EldaLinPrefs";
  private static final String KEY_IS_ACTIVE = "is_active";
  /**
   * Package-private so other classes in this package can read the stored language under the same
   * key.
   */
  static final String KEY_LANGUAGE = "language";
  /**
   * Matched in onActivityResult to pick out the result of the VPN consent dialog.
   */
  private static final int VPN_REQUEST_CODE = 12345;

  /**
   * Static so sendEventToJS can be called without an instance; each new module instance replaces
   * it, so events go to the latest context.
   */
  private static ReactApplicationContext staticReactContext;

  private final ReactApplicationContext reactContext;

  public NativeEldaLinModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    staticReactContext = reactContext;

    // Without this listener the consent result would never reach startVpnService.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void setIsActive(boolean isActive) {
    SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // commit() writes synchronously, so the flag is on disk before the jobs or the service are
    // started below and read it.
    prefs.edit().putBoolean(KEY_IS_ACTIVE, isActive).commit();
    
    if (isActive) {
      // The jobs are scheduled before the VPN is requested, so later reconciliation stays queued
      // even if the consent dialog is refused or no activity is showing.
      ProtectionJobService.schedule(getReactApplicationContext());
      startVpn();
    } else {
      // The jobs stay scheduled; they do nothing while "is_active" is false.
      stopVpn();
    }
  }

  /**
   * JS -> Natif : Enregistre l'heure (ms) de fin de l'accès.
   */
  @Override
  public void setAccessDeadline(double untilMs) {
    Context appContext = getReactApplicationContext();
    SharedPreferences prefs =
        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // The cast drops any fraction of a millisecond. The value is committed before the
    // reconciliation below reads the preferences.
    prefs.edit().putLong("access_until", (long) untilMs).commit();
    // Protection arrêtée pour accès expiré : réconciliation immédiate.
    if ("expired".equals(prefs.getString("protection_reason", null))) {
      ProtectionJobService.ensureProtection(appContext, "accès retrouvé");
    }
  }

  /**
   * JS -> Natif : Mémorise l'heure serveur (autorité).
   */
  @Override
  public void setServerTime(double ms) {
    // Truncated to whole milliseconds.
    DnsVpnService.setServerTime(getReactApplicationContext(), (long) ms);
  }

  /**
   * JS -> Natif : État de la protection. "reason" vaut "" si le tunnel tourne,
   * sinon la cause enregistrée du dernier arrêt.
   */
  @Override
  public void getProtectionStatus(Promise promise) {
    SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    WritableMap map = Arguments.createMap();
    // Read once so "tunnel" and the blanking of "reason" agree in one response.
    boolean tunnel = DnsVpnService.isTunnelActive();
    map.putBoolean("wanted", prefs.getBoolean(KEY_IS_ACTIVE, false));
    map.putBoolean("tunnel", tunnel);
    String reason = prefs.getString("protection_reason", null);
    // A stale stop reason is hidden while the tunnel is up.
    map.putString("reason", tunnel || reason == null ? "" : reason);
    // Always-on VPN du système.
    map.putBoolean("alwaysOn", prefs.getBoolean("vpn_always_on", false));
    promise.resolve(map);
  }

  /** JS -> Natif : Commande une réconciliation immédiate. */
  @Override
  public void ensureProtection() {
    // Re-schedules first (no effect if already pending) so periodic checks continue after this
    // one-off pass.
    ProtectionJobService.schedule(getReactApplicationContext());
    ProtectionJobService.ensureProtection(getReactApplicationContext(), "synchro");
  }

  /**
   * JS -> Natif : mémorise la langue de l'interface.
   */
  @Override
  public void setLanguage(String language) {
    getReactApplicationContext()
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit().putString(KEY_LANGUAGE, language).commit();
  }

  /**
   * Constructeur de l'appareil en minuscules, "" si inconnu.
   */
  private static String maker() {
    return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
  }

  private boolean isXiaomiFamily() {
    String m = maker();
    // Substring match, the same test autostartComponents uses, so both agree on which devices this
    // covers.
    return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
  }

  /**
   * JS -> Natif : état de l'optimisation de batterie, du démarrage auto (Xiaomi)
   * et de l'Always-on VPN.
   */
  @Override
  public void getBackgroundStatus(Promise promise) {
    Context context = getReactApplicationContext();
    WritableMap map = Arguments.createMap();

    // "ok" si l'app est exemptée de l'optimisation de batterie, sinon "restricted".
    String battery = "ok";
    try {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // A null PowerManager leaves "ok".
      if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
        battery = "restricted";
      }
    } catch (Exception e) {
      // "ok" par défaut : ne jamais inquiéter sur une exception.
    }

    // "allowed"/"denied" seulement sur Xiaomi/Redmi/Poco — "unknown" ailleurs.
    String autostart = "unknown";
    if (isXiaomiFamily()) {
      try {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // OP_AUTO_START = 10008 : code d'opération privé (constante API masquée),
        // d'où la reflection.
        java.lang.reflect.Method checkOp = AppOpsManager.class.getMethod(
            "checkOpNoThrow", int.class, int.class, String.class);
        // Checked for this app's own uid and package.
        int mode = (int) checkOp.invoke(appOps, 10008,
            android.os.Process.myUid(), context.getPackageName());
        // Every mode other than MODE_ALLOWED is reported as "denied".
        autostart = mode == AppOpsManager.MODE_ALLOWED ? "allowed" : "denied";
      } catch (Exception e) {
        // "unknown" : une alerte fausse serait pire qu'aucune.
      }
    }

    map.putString("battery", battery);
    map.putString("autostart", autostart);
    SharedPreferences prefs =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Always-on VPN du système.
    map.putString("alwaysOn",
        prefs.getBoolean("vpn_always_on", false) ? "on" : "off");
    // The raw manufacturer string, not lowercased, unlike maker().
    map.putString("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
    promise.resolve(map);
  }

  /**
   * The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
   * Any failure, such as no matching activity, returns false instead of throwing. The flag is
   * added to the caller's intent.
   */
  private boolean tryStart(Intent intent) {
    try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Explicit component: false when that package or activity does not exist on this device.
   */
  private boolean tryComponent(String pkg, String cls) {
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(pkg, cls));
    return tryStart(intent);
  }

  /**
   * JS -> Natif : ouvre une URL dans un onglet Chrome Custom Tabs. En cas
   * d'échec, repli sur une intention VIEW classique.
   */
  @Override
  public void openInCustomTab(String url, Promise promise) {
    try {
      Uri uri = Uri.parse(url);
      CustomTabsIntent customTabsIntent =
          new CustomTabsIntent.Builder().setShowTitle(true).build();
      Activity activity = getCurrentActivity();
      // With an activity the tab opens in its task; from the application context the NEW_TASK flag
      // is needed instead.
      if (activity != null) {
        customTabsIntent.launchUrl(activity, uri);
      } else {
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(reactContext, uri);
      }
      // true only means the launch call returned, not that the page loaded.
      promise.resolve(true);
    } catch (Exception e) {
      // Repli : intention VIEW (navigateur externe).
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
        promise.resolve(true);
      } catch (Exception e2) {
        // Never rejects: false means neither launch worked.
        promise.resolve(false);
      }
    }
  }

  /**
   * Toujours vide sur Android.
   */
  @Override
  public void getDebugFamily(Promise promise) {
    promise.resolve("");
  }

  /**
   * Écrans « Démarrage automatique » connus par constructeur, à essayer dans
   * l'ordre.
   */
  static String[][] autostartComponents(String makerLower) {
    // Expects a lowercased name, as maker() gives. The first matching group wins, so the order of
    // these checks matters for a name containing two keys. Within a group, entries are tried in
    // order and the caller stops at the first that launches.
    if (makerLower.contains("xiaomi") || makerLower.contains("redmi")
        || makerLower.contains("poco")) {
      return new String[][] {{"com.miui.securitycenter",
          "com.miui.permcenter.autostart.AutoStartManagementActivity"}};
    }
    if (makerLower.contains("tecno") || makerLower.contains("infinix")
        || makerLower.contains("itel") || makerLower.contains("transsion")) {
      return new String[][] {
          {"com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"},
          {"com.transsion.phonemaster",
              "com.cyin.himgr.applicationmanager.view.activities.AutoStartActivity"},
          {"com.itel.autobootmanager",
              "com.itel.autobootmanager.activity.AutoBootMgrActivity"}};
    }
    if (makerLower.contains("huawei") || makerLower.contains("honor")) {
      return new String[][] {
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"},
          {"com.hihonor.systemmanager",
              "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"},
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
          {"com.huawei.systemmanager",
              "com.huawei.systemmanager.optimize.process.ProtectActivity"}};
    }
    if (makerLower.contains("oppo") || makerLower.contains("realme")) {
      return new String[][] {
          {"com.oplus.battery", "com.oplus.startupapp.view.StartupAppListActivity"},
          {"com.coloros.safecenter",
              "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
          {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
          {"com.coloros.safecenter",
              "com.coloros.safecenter.startupapp.StartupAppListActivity"}};
    }
    if (makerLower.contains("vivo") || makerLower.contains("iqoo")) {
      return new String[][] {
          {"com.vivo.permissionmanager",
              "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
          {"com.iqoo.secure",
              "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"}};
    }
    if (makerLower.contains("oneplus")) {
      return new String[][] {{"com.oneplus.security",
          "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"}};
    }
    if (makerLower.contains("samsung")) {
      return new String[][] {
          {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
          {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"}};
    }
    if (makerLower.contains("asus")) {
      return new String[][] {{"com.asus.mobilemanager",
          "com.asus.mobilemanager.autostart.AutoStartActivity"}};
    }
    // An empty array rather than null, so the caller's loop needs no null check and goes straight
    // to the app details screen.
    return new String[0][];
  }

  /**
   * JS -> Natif : ouvre l'écran VPN, l'écran « Démarrage automatique » du
   * constructeur, ou à défaut la fiche de l'application. Un écran de démarrage
   * automatique introuvable est signalé par false, même si la fiche s'ouvre.
   */
  @Override
  public void openBackgroundSettings(String kind, Promise promise) {
    Context ctx = getReactApplicationContext();
    // "vpn" has no fallback; the result is whether the system VPN settings opened.
    if ("vpn".equals(kind)) {
      promise.resolve(tryStart(new Intent(Settings.ACTION_VPN_SETTINGS)));
      return;
    }
    // Only "autostart" tries the maker screens; every other kind, including null, goes straight to
    // the app details screen.
    boolean autostart = "autostart".equals(kind);
    boolean opened = false;
    if (autostart) {
      for (String[] c : autostartComponents(maker())) {
        if (tryComponent(c[0], c[1])) {
          opened = true;
          break;
        }
      }
    }
    if (opened) {
      promise.resolve(true);
      return;
    }
    // Repli : fiche de l'application dans les réglages.
    boolean details = tryStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())));
    // Example: "autostart" on an unlisted maker opens the details screen and still resolves false;
    // any other kind resolves with whether the details screen opened.
    promise.resolve(!autostart && details);
  }

  /**
   * JS -> Natif : ouvre l'écran des réglages du système.
   */
  @Override
  public void openSettingsSearch(Promise promise) {
    promise.resolve(tryStart(new Intent(Settings.ACTION_SETTINGS)));
  }

  /**
   * JS -> Natif : pays de la carte SIM (code ISO en majuscules), "" si inconnu.
   */
  @Override
  public void getSimCountry(Promise promise) {
    try {
      TelephonyManager tm = (TelephonyManager)
          getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      // A null manager leaves iso null, which resolves "".
      String iso = tm == null ? null : tm.getSimCountryIso();
      // SIM sans pays (ou absente) : repli sur le pays du réseau mobile.
      if ((iso == null || iso.trim().isEmpty()) && tm != null) {
        iso = tm.getNetworkCountryIso();
      }
      // Locale.ROOT keeps the uppercasing independent of the device language; " fr" becomes "FR".
      promise.resolve(iso == null ? "" : iso.trim().toUpperCase(Locale.ROOT));
    } catch (Exception e) {
      // Any failure resolves "", the same as unknown.
      promise.resolve("");
    }
  }

  /**
   * JS -> Natif : horloge monotone (ms depuis le boot).
   */
  @Override
  public void getElapsedRealtime(Promise promise) {
    // Sent as a double because the bridge has no long; it counts time asleep too and is unaffected
    // by wall-clock changes.
    promise.resolve((double) SystemClock.elapsedRealtime());
  }

  /**
   * JS -> Natif : numéro du boot courant.
   */
  @Override
  public void getBootCount(Promise promise) {
    // Double for the same bridge reason.
    promise.resolve((double) DnsVpnService.bootCount(getReactApplicationContext()));
  }

  /**
   * JS -> Natif : démarre le service, ou le ferme.
   */
  @Override
  public void showInNotificationBar(boolean show) {
    if (!show) {
      // Demande de fermeture au service.
      Intent stop = new Intent(getReactApplicationContext(), DnsVpnService.class);
      stop.setAction("CLOSE");
      try {
        getReactApplicationContext().startService(stop);
      } catch (IllegalStateException e) {
        // Démarrage refusé : désarme la surveillance et arrête le service directement.
        DnsVpnService.setArmed(getReactApplicationContext(), false);
        DnsVpnService.cancelWatchdog(getReactApplicationContext());
        try {
          getReactApplicationContext().stopService(
              new Intent(getReactApplicationContext(), DnsVpnService.class));
        } catch (Exception ignore) {
        }
      }
    } else {
      Intent intent = new Intent(getReactApplicationContext(), DnsVpnService.class);
      intent.setAction("START");
      StartServiceHelper.start(getReactApplicationContext(), intent);
    }
  }

  /**
   * JS -> Natif : Récupère la liste des applications installées.
   */
  @Override
  public void getInstalledApps(Promise promise) {
    try {
      PackageManager pm = getReactApplicationContext().getPackageManager();
      List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
      WritableArray result = Arguments.createArray();

      for (ApplicationInfo appInfo : installedApps) {
        // Only packages with a launcher entry are listed.
        if (pm.getLaunchIntentForPackage(appInfo.packageName) != null) {
          WritableMap map = Arguments.createMap();
          map.putString("packageName", appInfo.packageName);
          map.putString("appName", pm.getApplicationLabel(appInfo).toString());

          try {
            Drawable icon = pm.getApplicationIcon(appInfo);
            // 44×44 ARGB_8888 is 44*44*4 = 7744 bytes raw per icon. PNG is lossless, so the
            // quality value 80 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(44, 44, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            byte[] byteArray = stream.toByteArray();
            String base64Icon = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            // A data URI, so JS can use it directly as an image source.
            map.putString("iconBase64", "data:image/png;base64," + base64Icon);

            bitmap.recycle();
            stream.close();
          } catch (Exception e) {
            // An icon failure keeps the app in the list with a null icon.
            map.putString("iconBase64", null);
          }

          result.pushMap(map);
        }
      }
      promise.resolve(result);
    } catch (Exception e) {
      // Any other failure rejects the whole call; no partial list is returned.
      promise.reject("GET_APPS_ERROR", e.getMessage());
    }
  }

  @Override
  public void setExcludedApps(ReadableArray packages) {
    SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // The set drops duplicates and order. An empty array clears the stored exclusions.
    Set<String> pkgSet = new HashSet<>();
    for (int i = 0; i < packages.size(); i++) {
      pkgSet.add(packages.getString(i));
    }
    // Committed before the service is told to reload.
    prefs.edit().putStringSet("excluded_packages", pkgSet).commit();

    // Le service n'est prévenu que si la protection est active.
    if (!prefs.getBoolean(KEY_IS_ACTIVE, false)) return;
    // Prévient le service de la nouvelle liste d'exclusions.
    Intent intent = new Intent(getReactApplicationContext(), DnsVpnService.class);
    intent.setAction("UPDATE_EXCLUSIONS");
    try {
      getReactApplicationContext().startService(intent);
    } catch (IllegalStateException exc) {
      // Démarrage du service refusé : ignoré, l'interface n'est pas bloquée.
    }
  }

  /**
   * JS -> Natif : Enregistre les serveurs DNS (max 3).
   */
  @Override
  public void setDnsServers(ReadableArray servers) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < servers.size() && i < 3; i++) {
      if (i > 0)
        sb.append(",");
      sb.append(servers.getString(i));
    }
    getReactApplicationContext()
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit().putString("dns_servers", sb.toString()).commit();

    // Le service n'est prévenu que si la protection est active.
    if (!getReactApplicationContext()
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_IS_ACTIVE, false)) return;
    // Runs only after the list has been saved.
    Intent intent = new Intent(getReactApplicationContext(), DnsVpnService.class);
    intent.setAction("UPDATE_DNS");
    try {
      getReactApplicationContext().startService(intent);
    } catch (IllegalStateException exc) {
      // Démarrage du service refusé : ignoré.
    }
  }

  private void startVpn() {
    // VpnService.prepare needs an activity to show consent. With none, nothing happens and no
    // event is sent.
    Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity != null) {
      try {
        // null means consent was already granted, so the service starts at once.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
          // The result arrives in mActivityEventListener under VPN_REQUEST_CODE.
          activity.startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
          startVpnService();
        }
      } catch (Exception e) {
        // prepare exception
      }
    }
  }

  private void startVpnService() {
    Intent intent = new Intent(reactContext, DnsVpnService.class);
    intent.setAction("START");
    StartServiceHelper.start(reactContext, intent);
  }

  private void stopVpn() {
    // Arrêt voulu : désarme la surveillance, puis demande au service de fermer le tunnel.
    DnsVpnService.setArmed(reactContext, false);
    DnsVpnService.cancelWatchdog(reactContext);
    Intent intent = new Intent(reactContext, DnsVpnService.class);
    intent.setAction("STOP");
    try {
      reactContext.startService(intent);
    } catch (IllegalStateException e) {
      // Démarrage refusé : arrêt direct du service.
      try {
        reactContext.stopService(new Intent(reactContext, DnsVpnService.class));
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Gestionnaire de résultat d'activité pour la dialogue vpn.
   */
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // Other request codes belong to other listeners on the same activity and are ignored.
      if (requestCode == VPN_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          startVpnService();
        } else {
          // L'utilisateur a refusé : on prévient le JS.
          WritableMap map = Arguments.createMap();
          map.putBoolean("active", false);
          // Only refusal is reported here; the start path sends nothing from this class.
          sendEventToJS("VPN_STATE_CHANGED", map);
        }
      }
    }
  };

  /**
   * Envoi d'un événement vers le JS.
   */
  public static void sendEventToJS(String eventName, WritableMap params) {
    // Does nothing until a module instance exists; earlier events are dropped.
    if (staticReactContext != null) {
      staticReactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    }
  }

  // --- Mise à jour intégrée (ApkUpdater) ---

  /**
   * JS -> Natif : lance le téléchargement de la mise à jour.
   */
  @Override
  public void startUpdateDownload(String url, String sha256, double size) {
    // The size is truncated to a whole number of bytes.
    UpdateDownloadService.start(getReactApplicationContext(), url, sha256, (long) size);
  }

  /** JS -> Natif : abandonne le téléchargement. */
  @Override
  public void cancelUpdateDownload() {
    ApkUpdater.cancel();
  }

  /** JS -> Natif : état courant de la mise à jour. */
  @Override
  public void getUpdateStatus(Promise promise) {
    WritableMap map = Arguments.createMap();
    // Au repos : tente de retrouver un paquet déjà prêt.
    if ("idle".equals(ApkUpdater.getState())) {
      ApkUpdater.recoverReady(getReactApplicationContext());
    }
    map.putString("state", ApkUpdater.getState());
    // Counters go out as doubles for the bridge.
    map.putDouble("received", ApkUpdater.getReceived());
    map.putDouble("total", ApkUpdater.getTotal());
    String error = ApkUpdater.getError();
    if (error == null) {
      // An explicit null, so the "error" key is always present for JS.
      map.putNull("error");
    } else {
      map.putString("error", error);
    }
    promise.resolve(map);
  }

  /**
   * JS -> Natif : installe le paquet préparé (installeur OS).
   */
  @Override
  public void installUpdate(Promise promise) {
    try {
      // Resolves with whatever install returns; a thrown exception becomes rejection
      // "install_failed".
      promise.resolve(ApkUpdater.install(getReactApplicationContext()));
    } catch (Exception e) {
      promise.reject("install_failed", e);
    }
  }
}
