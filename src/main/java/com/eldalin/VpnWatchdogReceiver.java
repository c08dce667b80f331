package com.eldalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.eldalin.helper.StartServiceHelper;

/**
 * Vérification périodique du tunnel VPN : tunnel encore là → réarmer le chien de garde (30 s) ;
 * tunnel absent alors qu'il devait tourner et accès valide → relancer le service.
 */
public class VpnWatchdogReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = context.getSharedPreferences("EldaLinPrefs", Context.MODE_PRIVATE);
    // When either flag is off, nothing is re-armed and the watchdog chain ends here.
    if (!prefs.getBoolean("is_active", false)
        || !prefs.getBoolean("vpn_watchdog_armed", false)) {
      Log.i("EldaLinVPN", "watchdog: protection non voulue, rien à faire");
      return;
    }
    if (DnsVpnService.isTunnelActive()) {
      // While the tunnel is up, check again in 30 s.
      DnsVpnService.armWatchdog(context, DnsVpnService.WATCHDOG_DELAY_MS);
      return;
    }
    if (DnsVpnService.accessExpired(context)) {
      // L'accès a expiré : le chemin standard gère la protection.
      ProtectionJobService.ensureProtection(context, "watchdog");
      return;
    }
    // Absent alors qu'il devait tourner : relancer le service.
    Log.w("EldaLinVPN", "watchdog: tunnel absent alors qu'il devait tourner, relance");
    try {
      Intent start = new Intent(context, DnsVpnService.class).setAction("START");
      // After a successful start nothing is re-armed from here.
      StartServiceHelper.start(context, start);
    } catch (Exception e) {
      // Relance refusée par le système : réessayer à la prochaine échéance.
      Log.e("EldaLinVPN", "watchdog: relance refusée par le système", e);
      // Retry sooner than the 30 s healthy recheck.
      DnsVpnService.armWatchdog(context, 20000L);
    }
  }
}
