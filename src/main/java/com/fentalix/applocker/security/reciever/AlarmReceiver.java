/*
 * Starts ApplicationCheckServices on each broadcast, but on Android 6.0 and later only when the
 * app may draw over other apps.
 */
package com.fentalix.applocker.security.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Intent service;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission nothing is started and the broadcast is dropped;
                // below API 23 no such check is made.
                if (Settings.canDrawOverlays(context)) {
                    // From Android 8.0 the start must use startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, ApplicationCheckServices.class));
                    } else {
                        service = new Intent(context, ApplicationCheckServices.class);
                        context.startService(service);
                    }
                }
            } else {
                service = new Intent(context, ApplicationCheckServices.class);
                context.startService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
