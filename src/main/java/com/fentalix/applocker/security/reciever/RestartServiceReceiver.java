/*
 * Restarts ApplicationCheckServices whenever its broadcast arrives. It uses startForegroundService
 * on API 26 and above and startService before that, and any exception from starting is printed and
 * swallowed.
 */
package com.fentalix.applocker.security.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("RestartTAG", "ooooooooooopppps service stopped onReceive called");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
               context.startForegroundService(new Intent(context, ApplicationCheckServices.class));
            }else{
                context.startService(new Intent(context, ApplicationCheckServices.class));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
