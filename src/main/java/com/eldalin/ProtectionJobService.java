package com.eldalin;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.eldalin.helper.StartServiceHelper;

/**
 * Jobs système (branchement du chargeur, réseau disponible) qui relancent la
 * protection si elle est voulue et que le tunnel est absent.
 */
public class ProtectionJobService extends JobService {
    /** Délai minimal avant chaque passage (15 min). */
    private static final long MIN_INTERVAL_MS = 15L * 60_000L;
    /** Identifiants des deux jobs. */
    static final int JOB_CHARGING = 4101;
    /**
     * The ids key both getPendingJob and schedule, so they must not clash with other jobs of this
     * app.
     */
    static final int JOB_NETWORK = 4102;

    /** Programme les deux jobs ; sans effet s'ils sont déjà en attente. */
    static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a scheduler nothing is queued and no error is reported.
        if (js == null) return;
        ComponentName me = new ComponentName(context, ProtectionJobService.class);
        try {
            // setPersisted : survit au reboot.
            if (js.getPendingJob(JOB_CHARGING) == null) {
                // Each job is one-shot: it runs no sooner than 15 min after scheduling, and only
                // while charging or only with a network. onStartJob re-schedules it to form a
                // chain.
                js.schedule(new JobInfo.Builder(JOB_CHARGING, me).setRequiresCharging(true)
                        .setMinimumLatency(MIN_INTERVAL_MS).setPersisted(true).build());
            }
            if (js.getPendingJob(JOB_NETWORK) == null) {
                js.schedule(new JobInfo.Builder(JOB_NETWORK, me)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(MIN_INTERVAL_MS).setPersisted(true).build());
            }
        } catch (Exception e) {
            Log.w("EldaLinVPN", "jobs: programmation refusée", e);
        }
    }

    /**
     * Réconciliation : si la protection est voulue et armée mais que le tunnel
     * est absent, relance le service, ou constate la fin de l'accès.
     */
    static void ensureProtection(Context context, String cause) {
        SharedPreferences p =
                context.getSharedPreferences("EldaLinPrefs", Context.MODE_PRIVATE);
        // Arrêt pour accès expiré mais accès revenu depuis : on réarme.
        if (p.getBoolean("is_active", false)
                && "expired".equals(p.getString("protection_reason", null))
                && !DnsVpnService.accessExpired(context)) {
            // Runs before the armed check below, so an access that came back is restarted in this
            // same pass.
            DnsVpnService.setArmed(context, true);
        }
        // Both flags are required: an intentional stop disarms, so jobs never undo it.
        if (p.getBoolean("is_active", false) && p.getBoolean("vpn_watchdog_armed", false)) {
            if (!DnsVpnService.isTunnelActive()) {
                if (DnsVpnService.accessExpired(context)) {
                    // Accès fini : désarme, enregistre la cause et prévient l'utilisateur.
                    Log.w("EldaLinVPN", cause + ": accès terminé, pas de relance");
                    DnsVpnService.setArmed(context, false);
                    DnsVpnService.setStopReason(context, "expired");
                    DnsVpnService.notifyAccessEnded(context);
                } else {
                    Log.w("EldaLinVPN", cause + ": tunnel absent, relance");
                    try {
                        Intent intent = new Intent(context, DnsVpnService.class);
                        intent.setAction("START");
                        StartServiceHelper.start(context, intent);
                    } catch (Exception e) {
                        Log.w("EldaLinVPN", cause + ": relance directe refusée, via la surveillance", e);
                        // A refused direct start is handed to the watchdog instead of being
                        // dropped.
                        DnsVpnService.armWatchdog(context, 1000);
                    }
                }
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The job id only chooses the cause label used in logs.
        ensureProtection(this, params.getJobId() == JOB_CHARGING ? "chargeur" : "réseau");
        jobFinished(params, false);
        // Keeps the chain going; without this, only a later schedule call would queue the next
        // run.
        schedule(this); // reprogramme le job pour le prochain passage
        return false; // travail terminé de suite : rien de pendant
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // No retry is requested; the next run depends on the chain or on another schedule call.
        return false;
    }
}
