package com.eldalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldalin.helper.StartServiceHelper;

/**
 * After a reboot, restarts the tunnel only if is_active was last saved as true;
 * NativeEldaLinModule.setIsActive writes that flag to the same preferences file.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String PREF_NAME = "EldaLinPrefs";
    private static final String KEY_IS_ACTIVE = "is_active";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            boolean isActive = prefs.getBoolean(KEY_IS_ACTIVE, false);

            if (isActive) {
                Intent startIntent = new Intent(context, DnsVpnService.class);
                startIntent.setAction("START");
                StartServiceHelper.start(context, startIntent);
            }
        }
    }
}
