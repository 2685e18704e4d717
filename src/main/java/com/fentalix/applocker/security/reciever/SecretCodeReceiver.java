/*
 * Reads the number in EXTRA_PHONE_NUMBER. When it equals #0109, ignoring case, it re-enables the
 * SplashActivity component and launches it in a fresh task. This undoes the disabling that
 * MainActivity performs when the app_hide preference is "true".
 */
package com.fentalix.applocker.security.reciever;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fentalix.applocker.security.screen.SplashActivity;

public class SecretCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.e("number  : ",""+ number);
        if (number.equalsIgnoreCase("#0109")) {
            PackageManager p = context.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component's enabled state
            // changes.
            p.setComponentEnabledSetting(new ComponentName(context, SplashActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            synchronized (p) {
                p.notifyAll();
            }
            Intent launchIntent = new Intent(context, SplashActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK then
            // wipes any existing task, and EXCLUDE_FROM_RECENTS keeps this launch out of the
            // recents list.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launchIntent);
        }
    }
}
