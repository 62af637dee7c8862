/*
 * Restarts the location tracking foreground service after the device boots or the app is updated.
 * It does so only when tracking was left enabled in preferences and location permissions allow
 * running in the background.
 */
package com.sydetro.sydetro_app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class SydetroTrackingBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }
    if (!SydetroLocationTrackingService.Companion.isTrackingEnabledInPrefs(context)) {
      return;
    }
    boolean hasFine =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    // Before Android Q there is no separate background location permission, so fine location alone
    // is enough.
    boolean hasBackground =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    if (!hasFine || !hasBackground) {
      Log.i("SYDETRO_BOOT", "Skipping location service auto-restart (missing background permission)");
      return;
    }
    // Starting a foreground service from the background can be refused by the OS; the failure is
    // only logged, so the receiver does not crash.
    try {
      Intent serviceIntent = new Intent(context, SydetroLocationTrackingService.class);
      serviceIntent.setAction("com.sydetro.sydetro_app.action.START_LOCATION_TRACKING");
      context.startForegroundService(serviceIntent);
      Log.i("SYDETRO_BOOT", "Restarted SydetroLocationTrackingService after " + action);
    } catch (Exception e) {
      Log.w("SYDETRO_BOOT", "OS deferred location FGS start after boot: " + e);
    }
  }
}
