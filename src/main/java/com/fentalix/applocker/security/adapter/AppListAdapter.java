/*
 * Shows launchable apps in a RecyclerView and lets the user lock or unlock each row, keeping the
 * choice in LockedAppStore and in the shared AppInfo list. A tap on a row's lock button passes
 * through permission gates in order: notification-listener access, then usage access on Lollipop
 * and later, or the overlay permission on older MIUI devices. A missing permission opens the
 * matching settings screen and, 1.5 s later, SettingOverlayPageActivity with a hint text. The
 * tapped row, holder and icon are kept in fields so toggleClickedItem can apply the toggle after
 * the user returns.
 */
package com.fentalix.applocker.security.adapter;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.AppConstants;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.model.AppInfo;
import com.fentalix.applocker.security.screen.SettingOverlayPageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class AppListAdapter extends RecyclerView.Adapter {


    private final Context context;
    private final LayoutInflater inflater;
    private final LockedAppStore lockStorage;

    /**
     * Backs every row; the constructor swaps this default for the caller's instance, so
     * refreshList and the caller work on the same apps list.
     */
    private AppInfo appModel=new AppInfo();
    /**
     * True only when Build.MANUFACTURER is exactly "Xiaomi" (case-sensitive) and the system
     * partition's build.prop defines at least one of three MIUI properties; an unreadable
     * build.prop gives false.
     */
    public static boolean isMiuiDevice() {
        if (Build.MANUFACTURER.equals("Xiaomi")) {

            try {
                Properties prop = new Properties();
                prop.load(new FileInputStream(new File(Environment
                        .getRootDirectory(), "build.prop")));
                return (prop.getProperty("ro.miui.ui.version.code", null) != null
                        || prop.getProperty("ro.miui.ui.version.name", null) != null || prop
                        .getProperty("ro.miui.internal.storage", null) != null);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Calls AppOpsManager.checkOp by reflection and compares the mode to MODE_ALLOWED. A missing
     * service or method, or any exception from the call, yields false, so the caller treats the
     * permission as not granted. Outside an incoming binder call, Binder.getCallingUid returns
     * this process's own uid.
     */
    private boolean hasOverlayPermission(Context context) {

        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);


        Class<?> appOpsClass = null;
        if(appOps != null) {
            appOpsClass = appOps.getClass();
        }
        Method checkOpMethod = null;
        try {
            if (appOpsClass != null) {
                checkOpMethod = appOpsClass.getMethod("checkOp", int.class, int.class, String.class);
            }
            if(checkOpMethod == null) {
                return false;
            }
            // 24 is the app-op code for drawing over other apps
            int result = (Integer) checkOpMethod.invoke(appOps, 24, Binder.getCallingUid(), context.getPackageName());
            return (result == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }

    AppListAdapter(Context context,AppInfo appModel) {
        this.context = context;
        this.lockStorage = new LockedAppStore();
        this.inflater = LayoutInflater.from(context);
        this.appModel=appModel;
    }

    /**
     * Reads the full stored list on every call and scans it linearly, so each bind costs one store
     * read; a null list counts as nothing locked.
     */
    private boolean isAppLocked(String packagename) {

        List<String> lockedAppFromStorage = lockStorage.getLockedApps(context);

        if (lockedAppFromStorage != null) {
            for (String lockedApp : lockedAppFromStorage) {
                if (lockedApp.equals(packagename)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The in-memory flag and the store change together: bindItem reads the store, while the next
     * tap negates the flag, so both must agree. The position indexes appModel.apps directly.
     */
    private void setItemLocked(int position, AppViewHolder holder, View v, boolean lock) {
        appModel.apps.get(position).locked = lock;
        animateLockFlip(v, lock);
        if (lock) {
            holder.lockIcon.setImageResource(R.drawable.ic_lock);
            lockStorage.addLockedApp(context, appModel.apps.get(position).packageName);
            Toast.makeText(context, "" + appModel.apps.get(position).label + " " +
                    context.getResources().getString(R.string.isLocked), Toast.LENGTH_SHORT).show();

        } else {
            holder.lockIcon.setImageResource(R.drawable.ic_unlock);
            lockStorage.removeLockedApp(context, appModel.apps.get(position).packageName);
            Toast.makeText(context, "" + appModel.apps.get(position).label + " " +
                    context.getResources().getString(R.string.is_unlocked), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Assigned from outside; while null, the usage-access settings screen is not opened, but the
     * delayed hint screen still is.
     */
    AppListFragment host;
    /**
     * These three are saved only after the notification-access check passes, before the other
     * permission checks, so a later toggleClickedItem acts on the row tapped last. They stay null
     * or 0 until such a tap.
     */
    private View clickedLockView;
    private int clickedPosition;
    private AppViewHolder clickedHolder;

    /**
     * The animator resource is chosen by direction and must be an ObjectAnimator for the cast; its
     * duration is forced to 300 ms whatever the resource says.
     */
    private void animateLockFlip(final View v, boolean lock) {

        ObjectAnimator flipAnimator;
        if(lock) {
            flipAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator
                    (context, R.animator.lock_flipping);
        } else {
            flipAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator
                    (context, R.animator.flippinglockprevious);
        }
        flipAnimator.setTarget(v);
        flipAnimator.setDuration(300);
        flipAnimator.start();

    }

    @Override
    public int getItemCount() {
        return appModel.apps.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(((AppViewHolder) holder), position);
    }

    /**
     * The flag is only ever set to true here; when the package is not in the store, the existing
     * flag is left as it is and only the icon shows unlocked. The click listener captures this
     * bind's position and holder.
     */
    public void bindItem(final AppViewHolder holder, final int position) {
        holder.appNameText.setText(appModel.apps.get(position).label);
        if (isAppLocked(appModel.apps.get(position).packageName)) {
            appModel.apps.get(position).locked = true;
            holder.lockIcon.setImageResource(R.drawable.ic_lock);
        }else {
            holder.lockIcon.setImageResource(R.drawable.ic_unlock);
        }
        holder.iconView.setImageDrawable(appModel.apps.get(position).icon);

        holder.lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notification access is checked first; without it, nothing else in this handler
                // runs, not even saving the clicked row.
                if(!isNotificationAccessEnabled()){

                    showNotificationAccessDialog();
                    return;
                }
                clickedLockView = holder.lockIcon;
                clickedPosition = position;
                clickedHolder = holder;

                // Because of the else-if, the MIUI overlay branch runs only below Lollipop.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if (!AppConstants.hasUsageStatsPermission(context)) {
                        Intent pushintent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        if (host != null) {
                            host.startActivityForResult(pushintent, 111);
                        }
                        // Delays the hint by 1500 ms so it opens above the settings screen that
                        // was just started. The handler uses the click thread's looper.
                        Handler handler = new Handler(Looper.myLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent myintent = new Intent(context, SettingOverlayPageActivity.class);
                                // The APP_NAME placeholder in the message is replaced with this
                                // app's name.
                                myintent.putExtra("PERM_TEXT", context.getResources().getString(R.string.permisson_application_usage).replace("APP_NAME", context.getResources().getString(R.string.app_name)));
                                context.startActivity(myintent);
                            }
                        }, 1500);
                        return;
                    }
                } else if(AppListAdapter.isMiuiDevice())
                {
                    if (!hasOverlayPermission(context)) {
                        // Tries two MIUI permission editor activities in turn; if starting one
                        // throws, the next is tried, ending with the standard app-details settings
                        // page for this package.
                        try {
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter",
                                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", context.getPackageName());
                            context.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                intent.setClassName("com.miui.securitycenter",
                                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                                intent.putExtra("extra_pkgname", context.getPackageName());
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }

                        }

                        // With no looper argument, the handler binds to the current thread's
                        // looper, here the one handling the click.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent myintent = new Intent(context, SettingOverlayPageActivity.class);
                                myintent.putExtra("POP_UP_TEXT", context.getResources().getString(R.string.permisson_popup).replace("APP_NAME", context.getResources().getString(R.string.app_name)));
                                context.startActivity(myintent);
                            }
                        }, 1500);
                        return;

                    }
                }

                // Reached only once every applicable permission check has passed; the new state is
                // the negation of the row's current flag.
                setItemLocked(clickedPosition, clickedHolder,clickedLockView,!appModel.apps.get(clickedPosition).locked);
            }
        });

    }
    /**
     * Below Marshmallow this always reports true, so the gate applies only on M and later.
     * Otherwise it checks whether this package is among the enabled notification listeners.
     */
    private boolean isNotificationAccessEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return NotificationManagerCompat.getEnabledListenerPackages(context.getApplicationContext())
                    .contains(context.getApplicationContext().getPackageName());
        } else {
            return true;
        }
    }


    /**
     * Re-reads the installed apps and redraws the list.
     */
    public void refreshList() {
        appModel.reload(context);
        notifyDataSetChanged();
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed only for layout parameters.
        View view = inflater.inflate(R.layout.layout_app_items, parent, false);
        return new AppViewHolder(view);
    }


    /**
     * Repeats the last tapped row's toggle. Without an earlier tap (a list created anew while the
     * permission screen was open) there is no row to toggle, and nothing happens.
     */
    void toggleClickedItem() {
        if (clickedHolder == null)
            return;
        setItemLocked(clickedPosition, clickedHolder,
                clickedLockView,
                !appModel.apps.get(clickedPosition).locked);
    }

    /**
     * lockButton is the tap target, while lockIcon shows the state and is the view the flip
     * animation runs on.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        TextView appNameText;
        ImageView iconView, lockIcon;
        RelativeLayout lockButton;

        AppViewHolder(View view) {
            super(view);
            appNameText = view.findViewById(R.id.tvAppname);
            iconView = view.findViewById(R.id.imgIcon);
            lockIcon = view.findViewById(R.id.imgitemLock);
            lockButton = view.findViewById(R.id.rlLock);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so Done is the only way out.
     * Done starts the listener settings from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK. The transition override casts context to Activity, so the adapter's
     * context must be an Activity.
     */
    private void showNotificationAccessDialog() {
        final Dialog dialogpermission = new Dialog(context, R.style.AppCompatAlertDialogStyle);
        dialogpermission.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogpermission.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogpermission.setCanceledOnTouchOutside(false);
        dialogpermission.setCancelable(false);
        dialogpermission.setContentView(R.layout.permission_dialog_custom);
        TextView tvtitle=dialogpermission.findViewById(R.id.tvTitle);
        TextView tvmessage=dialogpermission.findViewById(R.id.tvMessage);
        Button btnDone=dialogpermission.findViewById(R.id.btnDone);
        tvtitle.setText("Notification Access");
        tvmessage.setText("Please enable notification access");
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogpermission.dismiss( );
                final String action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
                context.getApplicationContext().startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        dialogpermission.show( );
    }

}
