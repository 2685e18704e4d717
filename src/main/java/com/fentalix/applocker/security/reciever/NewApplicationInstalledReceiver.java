/*
 * Handles package broadcasts by first making sure ApplicationCheckServices is running, then acting
 * on the package named in the intent data. For an added package it offers, in an overlay dialog,
 * to lock it, and for a removed package it drops it from the locked list. onReceive creates the
 * LockedAppStore in helper on each broadcast, and the dialog's Yes handler reads that same field
 * later, so showLockDialog depends on onReceive having set it. The dialog appears only when a
 * password is stored and hasUsageStatsPermission reports usage access.
 */
package com.fentalix.applocker.security.reciever;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;

public class NewApplicationInstalledReceiver extends BroadcastReceiver {

    /**
     * Replaced on every onReceive; the Yes click listener in showLockDialog uses whichever
     * instance was set last.
     */
    LockedAppStore helper;

    public NewApplicationInstalledReceiver() {
    }

    /**
     * Looks up the user-visible label for packageName. It returns an empty string when the package
     * is not found, and the dialog message then shows no name.
     */
    public String getAppName(Context context, String packageName) {
        String appName = "";
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            PackageManager pm = context.getPackageManager();
            appName = pm.getApplicationLabel(app).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Builds a Yes/No dialog whose message is popup_msg_for_lock with its APP_NAME placeholder
     * replaced by appName. Yes adds packageName to the locked apps through helper, and No cancels.
     */
    public void showLockDialog(final Context context, String appName, final String packageName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name))
                .setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher))
                .setMessage("" + context.getResources().
                        getString(R.string.popup_msg_for_lock).replace("APP_NAME", "" + appName))

                .setPositiveButton(context.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                helper.addLockedApp(context, packageName);
                            }
                        }

                );
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An overlay window type lets the dialog appear from a receiver context that has no
        // activity window; from API 26 on only TYPE_APPLICATION_OVERLAY is accepted.
        alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);

        // Returning true consumes every key event. Back cancels the dialog on its ACTION_UP, and
        // every other key is swallowed with no effect.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    arg0.cancel();
                }
                return true;
            }
        });
        alert.getWindow().getAttributes().gravity = Gravity.CENTER;

        // Below API 19 the dialog is never shown; from API 19 on it is shown only when usage
        // access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasUsageStatsPermission(context)) {/// check permission
                Log.e("----", "granted permission");
                alert.show();
            } else {
                Log.e("----", "not granted permission");
            }
        }
    }


    /**
     * Decides usage access from AppOpsManager. MODE_ALLOWED counts as granted. MODE_DEFAULT falls
     * back to the PACKAGE_USAGE_STATS permission check on API 23 and above, and is false below.
     * Any other mode, or any exception, leaves the result false.
     */
    public boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // Stays MODE_ALLOWED when AppOpsManager is missing or the API is below 21.
            int mode = AppOpsManager.MODE_ALLOWED;
            if (appOps != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //android 5 and above
                    mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
                }
            }

            // MODE_DEFAULT means the op has no explicit setting, so the permission grant state
            // decides instead.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android M and above
                    granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                } else { // below android M
                    granted = false;
                }
            } else if (mode == AppOpsManager.MODE_ALLOWED) {
                granted = true;// usage access allowed
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return granted;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The service is started on every package broadcast: as a foreground service on API 26 and
        // above, and with startService otherwise. Exceptions are printed and swallowed so the
        // package handling below still runs.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    context.startForegroundService(new Intent(context, ApplicationCheckServices.class));
                }else{
                    context.startService(new Intent(context, ApplicationCheckServices.class));
                }
            }else{
                context.startService(new Intent(context, ApplicationCheckServices.class));
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        helper = new LockedAppStore();

        // EXTRA_REPLACING is true on the ADDED and REMOVED broadcasts sent during an app update.
        Boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);

        // Skips the ADDED and REMOVED halves of an update, so updating an app neither prompts
        // again nor removes its lock. A REPLACED action passes this test but matches neither
        // branch below, so it does nothing further.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || replace == false) {

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string has the form package:<name>, and the last ':'-separated token is
                // taken, e.g. package:com.example.app gives com.example.app.
                String pn = intent.getDataString();
                String[] strtokens = pn.split(":");
                String packageName = strtokens[strtokens.length - 1];
                if (helper != null) {
                    // With an empty stored password no lock prompt is shown for new installs.
                    if (!helper.getPassword(context).isEmpty()) {
                        showLockDialog(context, getAppName(context, packageName), packageName);
                    }
                }
            }

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String pn = intent.getDataString();
                String[] strtokens = pn.split(":");
                String packageName = strtokens[strtokens.length - 1];

                // The removed package is taken out of the locked list by its name.
                helper.removeLockedApp(context, packageName);

            }
        }


    }
}
