/*
 * Starts ApplicationCheckServices when its broadcast arrives, then schedules a repeating
 * AlarmManager broadcast to AlarmReceiver. The service start is wrapped in its own try, so a
 * failure there still lets the alarm be scheduled.
 */
package com.fentalix.applocker.security.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootCompleteService extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.e("football ", "BootComplete 111");
            // From API 26 a service started from the background must be started with
            // startForegroundService; older versions use plain startService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
               context.startForegroundService(new Intent(context, ApplicationCheckServices.class));
            }else{
                context.startService(new Intent(context, ApplicationCheckServices.class));
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        Log.e("football ", "BootComplete 222");


        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 999 and the same target identify this PendingIntent, so with flags 0 a
        // repeated call gets the existing one and setRepeating replaces that alarm rather than
        // adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                999,
                alarmIntent,
                0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            // The first trigger is the current time, and RTC_WAKEUP wakes the device to deliver
            // it; the period 21600000 ms = 6 × 60 × 60 × 1000, which is six hours.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    21600000,   //6 hours
                    pending);
        }

    }
}
