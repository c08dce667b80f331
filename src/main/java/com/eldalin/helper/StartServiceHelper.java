package com.eldalin.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Démarre un service : au premier plan à partir d'Android 8 (O), simplement avant.
 * Un refus du système est transmis à l'appelant.
 */
public final class StartServiceHelper {

  private StartServiceHelper() {}

  public static void start(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }
}
