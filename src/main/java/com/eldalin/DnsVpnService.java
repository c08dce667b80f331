package com.eldalin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DnsVpnService extends VpnService {
    private static final String CHANNEL_ID = "EldaLin_VPN_Channel";
    private static final int NOTIFICATION_ID = 1;
    public static final String ACTION_START = "START";
    public static final String ACTION_STOP  = "STOP";
    public static final String ACTION_TOGGLE = "TOGGLE";
    public static final String ACTION_CLOSE  = "CLOSE";

    private ParcelFileDescriptor vpnInterface = null;
    private boolean active = true;
    private boolean isActivityVisible = false;

    private static final int MAX_ESTABLISH_RETRIES = 5;
    private static final long ESTABLISH_RETRY_DELAY_MS = 3000L;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingEstablishRetry = null;

    static final String PREF_NAME = "EldaLinPrefs";
    static final String KEY_ACCESS_UNTIL = "access_until";
    static final String KEY_SERVER_TIME = "server_time";
    static final String KEY_SERVER_TIME_ELAPSED = "server_time_elapsed";
    static final String KEY_SERVER_TIME_BOOT = "server_time_boot";
    static final String LOG_TAG = "EldaLinVPN";
    private boolean accessEndPending = false;

    static final String KEY_STOP_REASON = "protection_reason";

    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (accessExpired(DnsVpnService.this)) {
                endAccess();
                return;
            }
            if (active && !isTunnelAlive()) {
                Log.w(LOG_TAG, "tunnel mort alors que actif : reconstruction");
                setupVpn();
            }
            checkCustomDns();
            showNotification();
            if (isArmed(DnsVpnService.this)) {
                armWatchdog(DnsVpnService.this, WATCHDOG_DELAY_MS);
            }
            heartbeatHandler.postDelayed(this, HEARTBEAT_MS);
        }
    };
    private static final long HEARTBEAT_MS = 15_000;
    private static final long NOTIFICATION_TIMEOUT_MS = 45_000;
    private static final long WATCHDOG_AFTER_TASK_REMOVED_MS = 3_000;
    private final ExecutorService dnsProbeExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean dnsProbeRunning = false;
    private volatile boolean dnsFallback = false;
    private long lastDnsProbeAt = 0;
    private int dnsFailStreak = 0;
    private int dnsOkStreak = 0;
    private static final long DNS_PROBE_EVERY_MS = 30_000;
    private static final int DNS_PROBE_THRESHOLD = 2;

    private String firstCustomDns() {
        String list = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getString("dns_servers", "");
        if (list == null) return null;
        for (String part : list.split(",")) {
            String dns = part.trim();
            if (dns.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) return dns;
        }
        return null;
    }

    private void checkCustomDns() {
        if (!active || dnsProbeRunning) return;
        String dns = firstCustomDns();
        if (dns == null) { dnsFallback = false; return; }
        long now = SystemClock.elapsedRealtime();
        if (now - lastDnsProbeAt < DNS_PROBE_EVERY_MS) return;
        lastDnsProbeAt = now;
        dnsProbeRunning = true;
        dnsProbeExecutor.execute(() -> {
            boolean ok = probeDns(dns);
            heartbeatHandler.post(() -> {
                dnsProbeRunning = false;
                onDnsProbeResult(ok);
            });
        });
    }

    private void onDnsProbeResult(boolean ok) {
        if (ok) {
            dnsFailStreak = 0;
            dnsOkStreak++;
            if (dnsFallback && dnsOkStreak >= DNS_PROBE_THRESHOLD) {
                Log.i(LOG_TAG, "notre DNS répond de nouveau : retrait du secours");
                dnsFallback = false;
                if (active) setupVpn();
            }
        } else {
            dnsOkStreak = 0;
            dnsFailStreak++;
            if (!dnsFallback && dnsFailStreak >= DNS_PROBE_THRESHOLD) {
                Log.w(LOG_TAG, "notre DNS ne répond pas : ajout du secours AdGuard");
                dnsFallback = true;
                if (active) setupVpn();
            }
        }
    }

    private boolean probeDns(String dnsServer) {
        try (DatagramSocket socket = new DatagramSocket()) {
            if (!protect(socket)) return false;
            socket.setSoTimeout(2000);
            Random random = new Random();
            String host = String.format(Locale.ROOT, "%08x", random.nextInt());
            int qLen = host.length() + 32;
            byte[] pkt = new byte[qLen];
            // Header: random transaction id, recursion desired, one question
            int id = random.nextInt(0x10000);
            pkt[0] = (byte) (id >> 8);
            pkt[1] = (byte) id;
            pkt[2] = 0x01;
            pkt[5] = 0x01;
            int p = 12;
            pkt[p++] = (byte) host.length();
            for (char c : host.toCharArray()) pkt[p++] = (byte) c;
            for (char c : "\u0009wikipedia\u0003org\u0000".toCharArray()) pkt[p++] = (byte) c;
            pkt[p++] = 0x00; pkt[p++] = 0x01; pkt[p++] = 0x00; pkt[p++] = 0x01;
            InetAddress addr = InetAddress.getByName(dnsServer);
            socket.send(new DatagramPacket(pkt, pkt.length, addr, 53));
            byte[] buf = new byte[512];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            int rcode = buf[3] & 0x0F;
            if (resp.getLength() < 12 || buf[0] != pkt[0] || buf[1] != pkt[1]) return false;
            return rcode == 0 || rcode == 3;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isTunnelAlive() {
        try {
            return vpnInterface != null && vpnInterface.getFileDescriptor().valid();
        } catch (Exception e) {
            return false;
        }
    }

    private static volatile boolean running = false;
    private static volatile boolean tunnelUp = false;

    static boolean isRunning() {
        return running;
    }

    static boolean isTunnelActive() {
        return running && tunnelUp;
    }

    static boolean accessExpired(Context context) {
        long until = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getLong(KEY_ACCESS_UNTIL, 0L);
        return until > 0 && trustedNow(context) > until;
    }

    static long trustedNow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        long serverTime = prefs.getLong(KEY_SERVER_TIME, 0L);
        long candidate = System.currentTimeMillis();
        if (serverTime > 0) {
            long base = prefs.getLong(KEY_SERVER_TIME_ELAPSED, -1L);
            int bootAtBase = prefs.getInt(KEY_SERVER_TIME_BOOT, -2);
            long now = SystemClock.elapsedRealtime();
            long trusted = (base >= 0 && bootAtBase == bootCount(context) && now >= base)
                    ? serverTime + (now - base) : serverTime;
            if (trusted > candidate) candidate = trusted;
        }
        return candidate;
    }

    static void setServerTime(Context context, long serverTimeMs) {
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putLong(KEY_SERVER_TIME, serverTimeMs)
                .putLong(KEY_SERVER_TIME_ELAPSED, SystemClock.elapsedRealtime())
                .putInt(KEY_SERVER_TIME_BOOT, bootCount(context))
                .apply();
    }

    static int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
    }

    private static String accessEndedText(String lang, boolean title) {
        return switch (lang) {
            case "en" -> title ? "Protection paused" :
                    "Your trial or subscription has ended. Open EldaLin to keep blocking ads.";
            case "es" -> title ? "Protección en pausa" :
                    "Tu prueba o suscripción ha terminado. Abre EldaLin para seguir bloqueando anuncios.";
            case "ar" -> title ? "الحماية متوقفة مؤقتًا" :
                    "انتهت الفترة التجريبية أو الاشتراك. افتح EldaLin لمواصلة حظر الإعلانات.";
            case "pt" -> title ? "Proteção em pausa" :
                    "O seu período de teste ou subscrição terminou. Abra o EldaLin para continuar a bloquear anúncios.";
            case "de" -> title ? "Schutz pausiert" :
                    "Ihre Testphase oder Ihr Abo ist abgelaufen. Öffnen Sie EldaLin, um weiter Werbung zu blockieren.";
            default -> title ? "Protection en pause" :
                    "Votre essai ou abonnement est terminé. Ouvrez EldaLin pour continuer à bloquer les publicités.";
        };
    }

    static void notifyAccessEnded(Context context) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "EldaLin", NotificationManager.IMPORTANCE_LOW));
            }
            String lang = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                    .getString("language", "");
            PendingIntent open = PendingIntent.getActivity(context, 2,
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String body = accessEndedText(lang, false);
            nm.notify(2, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(accessEndedText(lang, true))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setSmallIcon(R.drawable.ic_off)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (Exception e) {
            Log.w(LOG_TAG, "notifyAccessEnded a échoué", e);
        }
    }

    private void endAccess() {
        Log.w(LOG_TAG, "accès terminé : arrêt de la protection");
        stopVpn("expired");
        notifyAccessEnded(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    static void setStopReason(Context context, String reason) {
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putString(KEY_STOP_REASON, reason)
                .apply();
    }

    static final String KEY_WATCHDOG_ARMED = "vpn_watchdog_armed";

    static boolean isArmed(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getBoolean(KEY_WATCHDOG_ARMED, false);
    }

    static void setArmed(Context context, boolean armed) {
        context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(KEY_WATCHDOG_ARMED, armed)
                .apply();
    }

    static final long WATCHDOG_DELAY_MS = 30_000;
    static final String KEY_ALWAYS_ON = "vpn_always_on";

    private static PendingIntent watchdogIntent(Context context) {
        return PendingIntent.getBroadcast(context, 7,
                new Intent(context, VpnWatchdogReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void armWatchdog(Context context, long delayMs) {
        try {
            AlarmManager am = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            long at = SystemClock.elapsedRealtime() + delayMs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        at, watchdogIntent(context));
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        at, watchdogIntent(context));
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "armWatchdog a échoué", e);
        }
    }

    static void cancelWatchdog(Context context) {
        try {
            AlarmManager am = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(watchdogIntent(context));
        } catch (Exception e) {
            Log.w(LOG_TAG, "cancelWatchdog a échoué", e);
        }
    }

    private void startHeartbeat() {
        heartbeatHandler.removeCallbacks(heartbeat);
        heartbeatHandler.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(LOG_TAG, "onTaskRemoved: active=" + active);
        if (isArmed(this)) armWatchdog(this, WATCHDOG_AFTER_TASK_REMOVED_MS);
        super.onTaskRemoved(rootIntent);
    }

    private void cancelPendingEstablishRetry() {
        if (pendingEstablishRetry != null) {
            retryHandler.removeCallbacks(pendingEstablishRetry);
            pendingEstablishRetry = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        running = true;
        createNotificationChannel();

        if (intent == null || intent.getAction() == null) {
            setupVpn();
        }

        if (intent != null) {
            String action = intent.getAction();

            if ("ACTIVITY_VISIBLE".equals(action)) {
                isActivityVisible = true;
                showNotification();
            } else if ("ACTIVITY_HIDDEN".equals(action)) {
                isActivityVisible = false;
                showNotification();
            }

            if (ACTION_TOGGLE.equals(action)) {
                if (active) stopVpn("user_stopped");
                else setupVpn();
            }

            if (("UPDATE_EXCLUSIONS".equals(action) || "UPDATE_DNS".equals(action)) && active) {
                if ("UPDATE_DNS".equals(action)) {
                    dnsFallback = false;
                    dnsFailStreak = 0;
                    dnsOkStreak = 0;
                    lastDnsProbeAt = 0;
                }
                setupVpn();
            } else if (ACTION_STOP.equals(action)) {
                stopVpn("user_stopped");
            } else if (ACTION_CLOSE.equals(action)) {
                stopVpn("user_stopped");
                stopSelf();
            } else if (ACTION_START.equals(action)) {
                setupVpn();
            }
        }

        Intent stopIntent = new Intent(this, DnsVpnService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification();

        if (accessEndPending) {
            accessEndPending = false;
            endAccess();
            return START_NOT_STICKY;
        }

        startHeartbeat();
        return START_STICKY;
    }

    private PendingIntent getMainActivityPendingIntent() {
        Intent openApp = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setupVpn() {
        cancelPendingEstablishRetry();
        setupVpn(0);
    }

    private void setupVpn(int attempt) {
        try {
            if (accessExpired(this)) {
                if (attempt > 0) endAccess();
                else accessEndPending = true;
                return;
            }
            Intent vpnIntent = VpnService.prepare(this);
            if (vpnIntent != null) {
                Log.w(LOG_TAG, "setupVpn: autorisation VPN absente");
                stopVpn("no_permission");
                showNotification();
                return;
            }

            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("EldaLinVPN")
                    .addAddress("10.1.1.1", 24)
                    .allowBypass()
                    .setBlocking(true);

            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            String custom = prefs.getString("dns_servers", "");
            int addedCustom = 0;
            if (custom != null && !custom.isEmpty()) {
                for (String part : custom.split(",")) {
                    String dns = part.trim();
                    if (dns.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) {
                        try {
                            builder.addDnsServer(InetAddress.getByName(dns));
                            addedCustom++;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            if (addedCustom == 0 || dnsFallback) {
                builder.addDnsServer("94.140.14.14")
                        .addDnsServer("94.140.15.15")
                        .addDnsServer("2a10:50c0::ad1:ff")
                        .addDnsServer("2a10:50c0::ad2:ff");
            }

            Set<String> excluded = prefs.getStringSet("excluded_packages", new HashSet<>());
            for (String pkg : excluded) {
                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            ParcelFileDescriptor oldIface = vpnInterface;
            ParcelFileDescriptor newIface = builder.establish();
            if (newIface == null) {
                active = false;
                tunnelUp = false;
                if (attempt < MAX_ESTABLISH_RETRIES) {
                    Runnable retry = () -> setupVpn(attempt + 1);
                    pendingEstablishRetry = retry;
                    retryHandler.postDelayed(retry, ESTABLISH_RETRY_DELAY_MS);
                } else {
                    setStopReason(this, "establish_failed");
                    sendStateToJS(false);
                    if (attempt > 0) showNotification();
                }
            } else {
                pendingEstablishRetry = null;
                vpnInterface = newIface;
                if (oldIface != null) {
                    try {
                        oldIface.close();
                    } catch (Exception ignored) {
                    }
                }
                active = true;
                tunnelUp = true;
                setStopReason(this, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                            .putBoolean(KEY_ALWAYS_ON, isAlwaysOn())
                            .apply();
                }
                setArmed(this, true);
                armWatchdog(this, WATCHDOG_DELAY_MS);
                sendStateToJS(true);
                if (attempt > 0) showNotification();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "setupVpn a échoué", e);
            tunnelUp = false;
            setStopReason(this, "establish_failed");
            stopSelf();
        }
    }

    private void stopVpn(String reason) {
        cancelPendingEstablishRetry();
        tunnelUp = false;
        setStopReason(this, reason);
        setArmed(this, false);
        cancelWatchdog(this);
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            active = false;
            sendStateToJS(false);
        } catch (Exception ignored) {
        }
    }

    private String currentLanguage() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString("language", "");
    }

    private String tr(String key) {
        String lang = currentLanguage();
        return switch (key) {
            case "channel_name" -> switch (lang) {
                case "en" -> "EldaLin Protection Service";
                case "es" -> "Servicio de protección EldaLin";
                case "pt" -> "Serviço de Proteção EldaLin";
                case "de" -> "EldaLin-Schutzdienst";
                case "ar" -> "خدمة حماية EldaLin";
                default -> "Service de Protection EldaLin";
            };
            case "channel_description" -> switch (lang) {
                case "en" -> "Indicates that ad filtering is in progress.";
                case "es" -> "Indica que el filtrado de anuncios está en curso.";
                case "pt" -> "Indica que a filtragem de anúncios está em curso.";
                case "de" -> "Zeigt an, dass die Werbefilterung aktiv ist.";
                case "ar" -> "يشير إلى أن تصفية الإعلانات قيد التنفيذ.";
                default -> "Indique que le filtrage publicitaire est en cours.";
            };
            case "action_close" -> switch (lang) {
                case "en" -> "Close";
                case "es" -> "Cerrar";
                case "pt" -> "Fechar";
                case "de" -> "Schließen";
                case "ar" -> "إغلاق";
                default -> "Fermer";
            };
            case "action_disable" -> switch (lang) {
                case "en" -> "Disable";
                case "es" -> "Desactivar";
                case "pt" -> "Desativar";
                case "de" -> "Deaktivieren";
                case "ar" -> "تعطيل";
                default -> "Désactiver";
            };
            case "action_enable" -> switch (lang) {
                case "en" -> "Enable";
                case "es" -> "Activar";
                case "pt" -> "Ativar";
                case "de" -> "Aktivieren";
                case "ar" -> "تفعيل";
                default -> "Activer";
            };
            case "blocking_on" -> switch (lang) {
                case "en" -> "Blocking enabled";
                case "es" -> "Bloqueo activado";
                case "pt" -> "Bloqueio ativado";
                case "de" -> "Blockierung aktiviert";
                case "ar" -> "الحظر مفعّل";
                default -> "Blocage activé";
            };
            case "blocking_off" -> switch (lang) {
                case "en" -> "Blocking disabled";
                case "es" -> "Bloqueo desactivado";
                case "pt" -> "Bloqueio desativado";
                case "de" -> "Blockierung deaktiviert";
                case "ar" -> "الحظر معطّل";
                default -> "Blocage désactivé";
            };
            default -> "";
        };
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    tr("channel_name"), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(tr("channel_description"));
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private void showNotification() {
        Intent toggleIntent = new Intent(this, DnsVpnService.class);
        toggleIntent.setAction(ACTION_TOGGLE);
        PendingIntent toggleAction = PendingIntent.getService(this, 0, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("EldaLin")
                .setContentText(tr(active ? "blocking_on" : "blocking_off"))
                .setSmallIcon(active ? R.drawable.ic_on : R.drawable.ic_off)
                .setOngoing(true)
                .setTimeoutAfter(NOTIFICATION_TIMEOUT_MS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(active ? R.drawable.ic_on : R.drawable.ic_off,
                        active ? tr("action_disable") : tr("action_enable"),
                        active ? toggleAction : getMainActivityPendingIntent())
                .setContentIntent(getMainActivityPendingIntent());

        if (!isActivityVisible) {
            Intent closeIntent = new Intent(this, DnsVpnService.class);
            closeIntent.setAction(ACTION_CLOSE);
            PendingIntent closeAction = PendingIntent.getService(this, 1, closeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, tr("action_close"), closeAction);
        }

        if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_on));
        }

        Notification notification = builder.build();
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (IllegalStateException e) {
            try {
                NotificationManager manager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.notify(NOTIFICATION_ID, notification);
            } catch (Exception ignored) {
            }
        }
    }

    private void sendStateToJS(boolean state) {
        WritableMap args = Arguments.createMap();
        args.putBoolean("active", state);
        NativeEldaLinModule.sendEventToJS("VPN_STATE_CHANGED", args);
    }

    @Override
    public void onDestroy() {
        running = false;
        tunnelUp = false;
        dnsProbeExecutor.shutdownNow();
        heartbeatHandler.removeCallbacks(heartbeat);
        cancelPendingEstablishRetry();
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            active = false;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopVpn("revoked");
        super.onRevoke();
    }
}
