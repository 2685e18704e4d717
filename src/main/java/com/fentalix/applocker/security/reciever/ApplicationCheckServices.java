/*
 * Runs as a background service that checks the foreground app every 300 ms and, when it is on the
 * locked-app list, covers the screen with a full-screen dialog that asks for a PIN or a pattern. A
 * Timer task runs isLockedAppForeground and getForegroundPackage on a background thread. It then
 * posts to a hidden overlay view so that showUnlockDialog or hideUnlockDialog runs on the main
 * thread. The static currentPackage and previousPackage pair stops the dialog from being rebuilt
 * on every tick. previousPackage is cleared on screen off, on home or recent-apps presses and
 * whenever no locked app is in front, so the app locks again on its next entry. On destroy the
 * service sends a restart broadcast and opens a lock activity.
 */
package com.fentalix.applocker.security.reciever;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.HomeKeyWatcher;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.screen.PasswordActivity;
import com.fentalix.applocker.security.screen.PasswordRecoveryActivity;
import com.fentalix.applocker.security.screen.PinnumberActivity;
import com.takwolf.android.lock9.Lock9View;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ApplicationCheckServices extends Service {
    /**
     * Re-read from the "is_pin_set" preference each time a dialog is built. It picks the PIN or
     * pattern layout and also the text of the forgot popup.
     */
    private boolean isPinSet;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Reloaded from lockStore on every poll tick and scanned by isLockedAppForeground. The loops
     * there check it for null before indexing.
     */
    List<String> lockedPackages;
    LinearLayout pinLayout;
    RelativeLayout patternLayout;
    LayoutInflater inflater;
    /**
     * Runs foregroundCheckTask on its own background thread. onDestroy cancels it and sets it to
     * null.
     */
    private Timer pollTimer;
    private WindowManager windowManager;

    private Dialog lockDialog;
    private Dialog auxDialog;

    /**
     * Written by isLockedAppForeground on the timer thread and read on the main thread. It is
     * volatile so each thread sees the latest locked package found in front.
     */
    public static volatile String currentPackage = "";
    /**
     * Package whose dialog is already up. While it equals currentPackage the poll does not rebuild
     * the dialog. Clearing it to empty lets the next match show the dialog again.
     */
    public static volatile String previousPackage = "";
    /**
     * Last non-empty package found in usage events. getForegroundPackage returns it when its
     * 40-second event window holds no foreground move.
     */
    private volatile String lastForegroundPackage = "";
    /**
     * Invisible, untouchable view added to the window manager. Its only role is to let the timer
     * thread post Runnables to the main thread.
     */
    ImageView overlayView;
    /**
     * Built with the plain constructor and used for the locked-app list and the stored pattern.
     * settingsStore, from newInstance, supplies the pin_visible and pattern_visible settings.
     */
    private LockedAppStore lockStore;
    private LockedAppStore settingsStore;
    /**
     * Filled once by readScreenMetrics in onCreate and used as the base for the percentage sizes
     * in the layout helpers.
     */
    private int screenHeight;
    private int screenWidth;
    private Context appContext = null;
    private LayoutInflater dialogInflater;
    private Lock9View patternView;
    private TextView patternText;
    private TextView pinText;
    private ImageView patternImage, appLogo, pinLogo;
    /**
     * Shared by the PIN pad and the lined pattern view. It is never reset when a new dialog is
     * shown, so wrong entries add up across dialogs until a correct one.
     */
    public int wrongPinCount = 0;
    private TextView passwordButton;
    private TextView forgotView;
    private PinLockView pinLockView;
    private SharedPreferences preferences;
    /**
     * True only when the pin_visible setting is "false" in any case. It makes onPinChange switch
     * the prompt to a password input type.
     */
    private boolean pinMasked;

    /**
     * Shows a small tooltip over the password button, worded for PIN or password by isPinSet.
     * Tapping its text opens the recovery screen.
     */
    private void showForgotPopup(Context context) {

        View popupView = inflater.inflate(R.layout.tooltip_lay, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView popuptext = popupView.findViewById(R.id.txtMessage);
        popuptext.setText(isPinSet ? getString(R.string.forgetPin) : getString(R.string.forgetPassword));
        // Outside-touch and focus settings, together with a background drawable, let a tap outside
        // the popup close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        popupWindow.showAsDropDown(passwordButton);
        popupWindow.showAtLocation(passwordButton, Gravity.CENTER, 0, 0);

        popuptext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(ApplicationCheckServices.this, PasswordRecoveryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Closing the lock dialog keeps it from covering the recovery screen.
                // previousPackage is left as it was, so the poll does not reopen the dialog while
                // the same locked app stays in front.
                lockDialog.dismiss();
            }
        });

    }

    /**
     * Registered by toggleScreenReceiver for screen on and screen off. Only screen off changes
     * state.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("WrongConstant")
        public void onReceive(Context context, Intent intent) {


            if (context == null) {
                return;
            }
            final String action = intent.getAction();



            Log.d("ServiceTag", "Action=>" + action);

            // Clearing previousPackage here makes the first poll after the screen comes back, with
            // a locked app still in front, show the dialog again.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                previousPackage = "";
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * windowManager must be set before readScreenMetrics, which reads the display through it. The
     * timer starts before overlayView exists. Its first run comes after 500 ms, and the task
     * checks overlayView for null for this reason.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("AppCheckServices", "onCreate() Called");


        appContext = getApplicationContext();
        preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        lockStore = new LockedAppStore();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        readScreenMetrics();
        settingsStore = LockedAppStore.newInstance(appContext);

        if (lockStore != null) {
            lockedPackages = lockStore.getLockedApps(appContext);
        }

        toggleScreenReceiver(true);
        startForegroundPolling();


        // The view stays GONE and, with the not-focusable and not-touchable flags, never takes
        // input from the app underneath.
        overlayView = new ImageView(this);
        overlayView.setVisibility(View.GONE);
        WindowManager.LayoutParams params;

        // API 26 and up require TYPE_APPLICATION_OVERLAY for windows drawn over other apps. Older
        // releases use TYPE_PHONE. Both need the draw-over-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The offsets are measured from top-centre gravity, for example 540 and 960 on a 1080 by
        // 1920 screen. The view is GONE, so its position has no visible effect.
        params.x = appContext.getResources().getDisplayMetrics().widthPixels / 2;
        params.y = appContext.getResources().getDisplayMetrics().heightPixels / 2;

        windowManager.addView(overlayView, params);

        // The watcher reports home and recent-apps presses. Each callback compares currentPackage
        // with a fresh foreground lookup.
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                Log.d("HardwareKeyWatcher", "onHomePressed: ");
                // If the user has already left the locked app, for example currentPackage is the
                // mail app but the lookup now returns the launcher, previousPackage is cleared.
                // Returning to that app then locks it again.
                if (!currentPackage.equalsIgnoreCase(getForegroundPackage())) {
                    previousPackage = "";
                }
            }

            @Override
            public void onRecentAppsPressed() {
                Log.d("HardwareKeyWatcher", "onRecentAppsPressed : ");
                if (!currentPackage.equalsIgnoreCase(getForegroundPackage())) {
                    previousPackage = "";
                }
            }
        });
        homeKeyWatcher.register();

    }

    /**
     * True registers screenReceiver for screen on and off. False unregisters it, as onDestroy
     * does.
     */
    private void toggleScreenReceiver(boolean startFlag) {
        Log.e("register reciver", "true");
        if (startFlag) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // The second setPriority call replaces the first, so the filter ends up with priority
            // 899.
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.setPriority(899);
            registerReceiver(screenReceiver, filter);
        } else {
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
        }
    }


    /**
     * Inflates a fresh PIN layout and rebinds the shared view fields to it. lockDialog must
     * already be built by showUnlockDialog, because the method ends by setting its content.
     */
    private void showPinDialog(String packageName) {
        dialogInflater = LayoutInflater.from(appContext);
        View unlockview = dialogInflater.inflate(R.layout.dialog_pinnumber, null);
        pinText = unlockview.findViewById(R.id.tvLock);
        pinLockView = unlockview.findViewById(R.id.pinLockview);
        passwordButton = unlockview.findViewById(R.id.btnPassword);
        forgotView = unlockview.findViewById(R.id.tvForgot);
        pinLogo = unlockview.findViewById(R.id.imgLogopindialog);
        appLogo = unlockview.findViewById(R.id.imgApplogo);
        pinLayout = unlockview.findViewById(R.id.llMain);
        pinLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // If the app icon lookup throws, for example when the package is not installed, the layout
        // sizing, mask setting and PIN listener binding that follow in this block are all skipped.
        try {
            Drawable icon = appContext.getPackageManager().getApplicationIcon(packageName);
            appLogo.setImageDrawable(icon);
            adjustPinLayout();
            readPinVisibility();
            bindPinListener();
            Log.e("TAG_PIN", "True");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception_Handle", "" + e);
        }
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPopup(appContext);
            }
        });

        // Unlike the popup path, this opens recovery without closing the lock dialog.
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplicationCheckServices.this, PasswordRecoveryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        lockDialog.setContentView(unlockview);
    }

    /**
     * Reads the display size once, in onCreate, so a later change in size or rotation is not
     * picked up.
     */
    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Scales the logo and button from the screen size. On 1080 by 1920 the logo becomes 324 by 576
     * px, and the button gets a 19 px top margin and 21 px right margin (1080 × 2 / 100 = 21.6,
     * cut to 21 by integer division).
     */
    private void adjustPinLayout() {
        RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) pinLogo.getLayoutParams();
        parm.width = screenWidth * 30 / 100;
        parm.height = screenHeight * 30 / 100;
        pinLogo.setLayoutParams(parm);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) passwordButton.getLayoutParams();
        params.setMargins(0, screenHeight / 100, screenWidth * 2 / 100, 0);
        passwordButton.setLayoutParams(params);
    }

    /**
     * Any value other than "false", ignoring case, leaves the digits visible.
     */
    private void readPinVisibility() {
        String pinKey = settingsStore.getStringPref(appContext, "pin_visible");
        if (pinKey.equalsIgnoreCase("false")) {
            Log.w("AppCheckServices", "Pin Switch off :Convert number into dot");
            pinMasked = true;
        } else {
            pinMasked = false;
            Log.w("AppCheckServices", "Pin Switch ON :Number Set Already");
        }
    }


    /**
     * Wires the PIN pad to the prompt text. On success it compares the entered PIN with the "pin"
     * entry in MyPreferences.
     */
    private void bindPinListener() {
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onEmpty() {
                // Restores the plain prompt once all digits are deleted.
                pinText.setInputType(InputType.TYPE_CLASS_TEXT);
                pinText.setText(getString(R.string.enterPin));
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                if (pinMasked) {
                    pinText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    pinText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                pinText.setText(intermediatePin);
            }

            @Override
            public void onComplete(String pin) {
                if (preferences.getString("pin", "").equals(pin)) {
                    Log.e("TAG_PIN", "IF" + pin);
                    wrongPinCount = 0;
                    forgotView.setVisibility(View.GONE);
                    pinText.setText(pin);
                    // Dismissing leaves previousPackage equal to currentPackage, so the poll keeps
                    // the dialog closed until the user leaves the app.
                    lockDialog.dismiss();
                } else {
                    // Worked trace: wrong entries one to five raise the count from 0 to 5. The
                    // sixth sees 5 > 4, resets to 0, shows the forgot link, then increments to 1.
                    // After that the link is shown again on every fifth further miss.
                    if (wrongPinCount > 4) {
                        wrongPinCount = 0;
                        Log.e("TAG_PIN", "ELSE" + pin);
                        forgotView.setVisibility(View.VISIBLE);
                    }
                    wrongPinCount++;
                    Toast.makeText(appContext, getString(R.string.wrongPin), Toast.LENGTH_SHORT).show();
                    // Clears the pad and puts the prompt back in plain text for the next attempt.
                    pinLockView.resetPinLockView();
                    pinText.setInputType(InputType.TYPE_CLASS_TEXT);
                    pinText.setText(getString(R.string.enterPin));
                }
            }
        });
    }

    /**
     * Must run after showPatternDialog binds patternView, patternImage, patternText and
     * passwordButton. On 1080 by 1920 the pattern grid is 756 by 1152 px with a 96 px top margin,
     * and the lock image is 540 by 480 px.
     */
    private void adjustPatternLayout() {
        LinearLayout.LayoutParams parm = (LinearLayout.LayoutParams) patternView.getLayoutParams();
        parm.width = screenWidth * 70 / 100;
        parm.height = screenHeight * 60 / 100;
        parm.setMargins(0, screenHeight * 5 / 100, 0, 0);
        patternView.setLayoutParams(parm);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) patternImage.getLayoutParams();
        params.width = screenWidth * 50 / 100;
        params.height = screenHeight * 25 / 100;
        params.setMargins(0, screenHeight * 5 / 100, 0, 0);
        patternImage.setLayoutParams(params);

        LinearLayout.LayoutParams patternParams = (LinearLayout.LayoutParams) patternText.getLayoutParams();
        patternParams.setMargins(0, screenHeight * 5 / 100, 0, 0);
        patternText.setLayoutParams(patternParams);

        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) passwordButton.getLayoutParams();
        ll.setMargins(0, screenHeight * 5 / 100, screenWidth * 3 / 100, 0);
        passwordButton.setLayoutParams(ll);
    }

    private void startForegroundPolling() {
        pollTimer = new Timer("AppCheckServices");
        // First run after 500 ms, then a fixed 300 ms delay between runs, all on the Timer thread.
        pollTimer.schedule(foregroundCheckTask, 500, 300);
    }

    /**
     * Called from onStartCommand on API 26 and up. It posts a notification under id 111 and makes
     * it the service's foreground notification.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.notificationmessage))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        // On API 26 and up the channel must exist before the notification is posted, or the system
        // drops it. Creating it again with the same id is harmless.
        createNotificationChannel();

        NotificationManagerCompat.from(this).notify(111, notification);

        // Using the same id as the notify call ties the already posted notification to the
        // foreground service.
        startForeground(111, notification);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channelname);
            String description = getString(R.string.channeldescription);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("channel_id", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    // Polls the foreground app and shows or hides the lock dialog on the UI thread.
    private TimerTask foregroundCheckTask = new TimerTask() {
        @Override
        public void run() {
            // Reloading on each tick picks up apps locked or unlocked elsewhere without restarting
            // the service.
            if (lockStore != null)
                lockedPackages = lockStore.getLockedApps(appContext);

            // Both lookups must agree. isLockedAppForeground sets currentPackage from usage stats,
            // and getForegroundPackage reads recent foreground events. Any mismatch falls through
            // to the hide branch.
            if (isLockedAppForeground() && currentPackage.equalsIgnoreCase(getForegroundPackage())) {
                if (overlayView == null)
                    return;
                overlayView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("AppCheckServices", "----isAppIsInForeground------CurrentApp: " + currentPackage + "  PreviousApp: " + previousPackage);
                        // String.matches treats previousPackage as a regular expression. An empty
                        // previousPackage matches only an empty string, so after any reset the
                        // dialog shows once and previousPackage then holds it back on later ticks.
                        if (!currentPackage.matches(previousPackage)) {
                            showUnlockDialog(currentPackage);
                            previousPackage = currentPackage;
                            Log.e("Tag_timetask", "true");
                        }
                    }
                });
            } else {
                // This branch runs on every tick while no locked app is in front. hideUnlockDialog
                // does nothing when no dialog is showing.
                previousPackage = "";
                if (overlayView == null)
                    return;
                overlayView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideUnlockDialog();

                    }
                });
            }
        }
    };


    /**
     * Opens the PIN or password activity that matches the is_pin_set preference. onDestroy calls
     * it as the service stops.
     */
    private void launchLockActivity() {
        Intent lockIntent;
        isPinSet = preferences.getBoolean("is_pin_set", false);
        if (isPinSet) {
            lockIntent = new Intent(appContext, PinnumberActivity.class);
        } else {
            lockIntent = new Intent(appContext, PasswordActivity.class);
        }
        lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockIntent);
    }

    /**
     * Explicit broadcast that only this app's RestartServiceReceiver receives.
     */
    private void sendRestartBroadcast() {
        Intent intent = new Intent(this, RestartServiceReceiver.class);
        sendBroadcast(intent);
    }


    /**
     * Up to API 20 it reads the top activity of the most recent task. Later releases scan usage
     * events from 30 seconds ago to 10 seconds ahead and keep the package of the last
     * MOVE_TO_FOREGROUND event in the order returned.
     */
    private String getForegroundPackage() {
        String packageName = "";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
            packageName = componentInfo.getPackageName();
        } else {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents usageEvents = usm.queryEvents(time - (30 * 1000), System.currentTimeMillis() + (10 * 1000));
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = event.getPackageName();
                }
            }
            // If the user stayed in one app for more than 30 seconds, the window holds no
            // foreground event. The previously seen package is then returned instead of an empty
            // string.
            if (!TextUtils.isEmpty(packageName)) lastForegroundPackage = packageName;
            return lastForegroundPackage;
        }
        return packageName;
    }


    /**
     * Clearing previousPackage means the next tick with a locked app in front builds a new dialog.
     * Exceptions from dismiss are caught so the timer's posted Runnable cannot crash the main
     * thread.
     */
    void hideUnlockDialog() {
        previousPackage = "";
        Log.e("AppCheckServices", "hideUnlockDialog() called");

        try {
            if (lockDialog != null && lockDialog.isShowing()) {
                lockDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes any earlier dialog first and then replaces the lockDialog reference, so only one lock
     * dialog is tracked at a time.
     */
    void showUnlockDialog(String packageName) {

        if (appContext == null)
            appContext = getApplicationContext();

        hideUnlockDialog();
        // Full-screen and not cancelable, so neither a tap outside nor the back key closes it.
        // Only a correct PIN or pattern, or the hide path, does.
        lockDialog = new Dialog(appContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        lockDialog.setCanceledOnTouchOutside(false);
        lockDialog.setCancelable(false);
        lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (lockDialog.getWindow() != null) {
            // The window type lets a dialog built from the service's application context appear
            // above other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                lockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = lockDialog.getWindow();

        if (lockDialog.getWindow() != null) {
            params.copyFrom(lockDialog.getWindow().getAttributes());
        }

        // Fills the screen and forces portrait, whatever the locked app's orientation.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lockDialog.getWindow().setAttributes(params);
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        // Consumes every key. Back is acted on only at ACTION_UP, so one press sends the user home
        // once. That lets the hide branch clear the dialog on a later tick.
        lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                Log.w("AppCheckServices", "setOnKeyListener called");
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                return true;
            }
        });

        // The content builders read lockDialog, so they must run after it is built and before
        // show().
        isPinSet = preferences.getBoolean("is_pin_set", false);
        if (isPinSet) {
            showPinDialog(packageName);
        } else {
            showPatternDialog(packageName);
        }

        lockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                Log.e("AppCheckServices", "dialog on dismiss called");
            }
        });


        lockDialog.show();
    }


    void dismissAuxDialog() {
        if (auxDialog != null) {
            if (auxDialog.isShowing()) {
                auxDialog.dismiss();
            }
        }

    }

    /**
     * Builds the pattern layout, which has a lined pattern view and a view named
     * lineLessPatternView, and sets it as lockDialog's content. lockDialog must already exist.
     */
    void showPatternDialog(String packageName) {
        Log.w("AppCheckServices", "Show Dialog Called");


        if (appContext == null)
            appContext = getApplicationContext();
        dialogInflater = LayoutInflater.from(appContext);

        View unlockview = dialogInflater.inflate(R.layout.popup_unlockdialog, null);
        patternView = unlockview.findViewById(R.id.lockView);
        Lock9View lineLessPatternView = unlockview.findViewById(R.id.lvLine);
        patternText = unlockview.findViewById(R.id.txtLock);
        forgotView = unlockview.findViewById(R.id.tvForgot);
        patternImage = unlockview.findViewById(R.id.imgLock);
        passwordButton = unlockview.findViewById(R.id.btnPassword);
        appLogo = unlockview.findViewById(R.id.imgApplogo);
        patternLayout = unlockview.findViewById(R.id.rlMain);
        patternLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        try {
            Drawable icon = appContext.getPackageManager().getApplicationIcon(packageName);
            appLogo.setImageDrawable(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adjustPatternLayout();
        String patternKey = settingsStore.getStringPref(ApplicationCheckServices.this, "pattern_visible");
        // A pattern_visible value of "false", in any case, shows lineLessPatternView. Any other
        // value shows the lined view.
        if (patternKey.equalsIgnoreCase("false")) {
            patternView.setVisibility(View.GONE);
            lineLessPatternView.setVisibility(View.VISIBLE);
        } else {
            lineLessPatternView.setVisibility(View.GONE);
            patternView.setVisibility(View.VISIBLE);
        }

        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplicationCheckServices.this, PasswordRecoveryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Compares the drawn code with lockStore's stored password. Only this lined view updates
        // wrongPinCount and shows the forgot link, using the same counting as the PIN pad.
        patternView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String code) {
                if (code.equals(lockStore.getPassword(ApplicationCheckServices.this.appContext))) {
                    wrongPinCount = 0;
                    forgotView.setVisibility(View.GONE);
                    lockDialog.dismiss();
                } else {
                    if (wrongPinCount > 4) {
                        wrongPinCount = 0;
                        forgotView.setVisibility(View.VISIBLE);
                    }
                    wrongPinCount++;
                    Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.wrongpattern), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // lineLessPatternView checks against the same stored password but never counts misses or
        // reveals the forgot link.
        lineLessPatternView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String code) {
                if (code.equals(lockStore.getPassword(appContext))) {
                    lockDialog.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.wrongpattern), Toast.LENGTH_SHORT).show();
                }
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showForgotPopup(appContext);

            }
        });



        lockDialog.setContentView(unlockview);
    }


    /**
     * Returns whether a locked package is in front. As a side effect it sets currentPackage to
     * that package. Up to API 20 it checks the top running task. Later releases use usage stats,
     * and any exception there yields false.
     */
    public boolean isLockedAppForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = null;
        List<UsageStats> queryUsageStats = null;
        if (am != null) {
            taskList = am.getRunningTasks(5);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

            if (taskList != null && taskList.size() > 0) {
                ComponentName componentInfo = taskList.get(0).topActivity;
                for (int i = 0; lockedPackages != null && i < lockedPackages.size(); i++) {
                    if (componentInfo.getPackageName().equals(lockedPackages.get(i))) {
                        ApplicationCheckServices.currentPackage = lockedPackages.get(i);
                        return true;
                    }
                }
            }

        } else {
            try {
                // A null process list returns false at once. The first process name is only a
                // fallback for when usage stats are not available.
                List<ActivityManager.RunningAppProcessInfo> runningApps = am != null ? am.getRunningAppProcesses() : null;

                if (runningApps == null) {
                    return false;
                }
                if (runningApps.size() > 0) {
                    String foregroundPackage = runningApps.get(0).processName;
                    UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
                    long endTime = System.currentTimeMillis();
                    if (usageStatsManager != null) {
                        // Daily buckets from time 0 to now cover every package with recorded use.
                        queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, endTime);
                    }
                    if (queryUsageStats != null) {
                        // Keyed by lastTimeUsed, so lastKey is the most recently used package. If
                        // two packages share a timestamp, the later one in the list overwrites the
                        // earlier.
                        SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<>();
                        for (UsageStats usageStats : queryUsageStats) {
                            usageStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }


                        if (usageStatsMap.isEmpty()) {
                            foregroundPackage = "";
                        } else {
                            UsageStats usageStats = usageStatsMap.get(usageStatsMap.lastKey());
                            if (usageStats != null) {
                                foregroundPackage = usageStats.getPackageName();
                                Log.e("mpackageNameDefault", "foreground package name: " + foregroundPackage);
                            }
                            // When the most recent user is "android", the previous currentPackage
                            // is kept. A system window on top therefore does not count as leaving
                            // the locked app.
                            if (foregroundPackage.equals("android")) {
                                foregroundPackage = currentPackage;
                                Log.e("AppCheckServices", "mpackage equals android: " + foregroundPackage);
                            }
                        }

                    }

                    // Example: if the result is the mail app and the list contains it,
                    // currentPackage becomes that entry and the method returns true.
                    for (int i = 0; lockedPackages != null && i < lockedPackages.size(); i++) {
                        if (foregroundPackage.equals((lockedPackages.get(i)))) {
                            ApplicationCheckServices.currentPackage = lockedPackages.get(i);
                            return true;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Unregisters listeners, sends the restart broadcast and opens the lock activity before
     * cancelling the timer, removing the overlay and closing the dialogs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("AppCheckServices", "onDestroy() Called");
        homeKeyWatcher.unregister();
        toggleScreenReceiver(false);

        sendRestartBroadcast();
        launchLockActivity();

        if (pollTimer != null)
            pollTimer.cancel();
        pollTimer = null;

        // The overlay was added in onCreate, so it must be removed here to avoid leaking the
        // window.
        if (overlayView != null)
            windowManager.removeView(overlayView);
        try {
            if (lockDialog != null && lockDialog.isShowing()) {
                lockDialog.dismiss();
            }
            dismissAuxDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On API 26 and up the foreground notification is posted on every start command. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("AppCheckServices", "----------omStartCommand called--------");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        return START_STICKY;
    }
}
