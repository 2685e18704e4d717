/*
 * Exercises the background lock service end to end. Setup installs a fake app, marks it locked,
 * stores a pattern and a PIN, and puts the app in front through both the running-process list and
 * a usage event. Each test starts the service and waits in real time for its lock dialog. It then
 * acts on the dialog's views and checks toasts, started activities and whether the dialog is still
 * showing. The field keeps the controller so teardown destroys any service a test left running.
 */
package com.fentalix.applocker.security.reciever;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Ui;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.screen.PasswordActivity;
import com.fentalix.applocker.security.screen.PasswordRecoveryActivity;
import com.fentalix.applocker.security.screen.PinnumberActivity;
import com.takwolf.android.lock9.Lock9View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock service: polls the foreground app and locks the locked ones until the right code is entered. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private static final String CAMERA = "com.example.camera";
    private ServiceController<ApplicationCheckServices> service;

    @Before
    public void cameraIsLockedAndInFront() {
        // Clears the service's static last-seen package, which would otherwise carry over from an
        // earlier test in the same process.
        ApplicationCheckServices.previousPackage = "";
        Ui.installApp(CAMERA, "Camera");
        new LockedAppStore().addLockedApp(Ui.app(), CAMERA);
        // The right pattern the tests draw is 1,2,3,6, matching the stored "password" read as dot
        // numbers; "pin" is the PIN the keypad accepts.
        Ui.prefs().edit().putString("password", "1236").putString("pin", "1234").commit();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = CAMERA;
        shadowOf((ActivityManager) Ui.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) Ui.app().getSystemService(Context.USAGE_STATS_SERVICE));
        // Usage stats and a MOVE_TO_FOREGROUND event at the current time are both added, so the
        // camera shows as the front app through either usage source.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(CAMERA).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(CAMERA, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Polls up to 100 times at 30 ms, about 3 s, because the service finds the front app on its
     * own schedule in real time; each round drains the main looper so posted dialog work runs. A
     * dialog identical to previous is skipped, so a test can wait for a new lock screen after an
     * earlier one.
     */
    private Dialog awaitLock(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            Ui.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no lock screen");
    }

    @Test
    public void patternLockShowsOverALockedAppAndTheSavedPatternDismissesIt() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1. The service must then run in the
        // foreground with notification id 111 and the app's notification text.
        service = Robolectric.buildService(ApplicationCheckServices.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(111, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(Ui.app().getString(R.string.notificationmessage),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Dialog lock = awaitLock(null);
        Lock9View pattern = lock.findViewById(R.id.lockView);
        assertEquals(View.VISIBLE, pattern.getVisibility());
        View forgot = lock.findViewById(R.id.tvForgot);
        // Each of six wrong patterns gives the wrong-pattern toast while the forgot link stays
        // hidden; the link shows only after the sixth, and tapping it opens password recovery.
        for (int wrong = 1; wrong <= 6; wrong++) {
            assertEquals(View.GONE, forgot.getVisibility());
            Ui.draw(pattern, 1, 2, 3, 5);
            assertEquals(Ui.app().getString(R.string.wrongpattern), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.VISIBLE, forgot.getVisibility());
        forgot.performClick();
        assertEquals(PasswordRecoveryActivity.class.getName(),
                shadowOf(Ui.app()).getNextStartedActivity().getComponent().getClassName());

        // Back is sent as a down and up pair; the lock answers by sending the user home while
        // staying open itself.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(Ui.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isShowing());

        // Tapping the password button shows a tooltip popup; its text view is kept for a later tap
        // on a new dialog.
        lock.findViewById(R.id.btnPassword).performClick();
        PopupWindow tooltip = shadowOf(Ui.app()).getLatestPopupWindow();
        TextView tip = tooltip.getContentView().findViewById(R.id.txtMessage);
        assertEquals(Ui.app().getString(R.string.forgetPassword), tip.getText().toString());

        Ui.draw(pattern, 1, 2, 3, 6);
        // Drawing the stored pattern closes the dialog.
        assertFalse(lock.isShowing());

        Ui.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off must bring up a lock dialog other than the first. Tapping the earlier tooltip
        // then closes this new dialog and opens recovery.
        Dialog again = awaitLock(lock);
        tip.performClick();
        assertFalse(again.isShowing());
        assertEquals(PasswordRecoveryActivity.class.getName(),
                shadowOf(Ui.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinLockStaysOverTheFrontLockedAppUntilTheSavedPinDismissesIt() throws Exception {
        // With is_pin_set true, the lock shows the PIN keypad instead of the pattern.
        Ui.prefs().edit().putBoolean("is_pin_set", true).commit();
        service = Robolectric.buildService(ApplicationCheckServices.class).create().startCommand(0, 1);
        Dialog camera = awaitLock(null);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) Ui.app().getSystemService(Context.USAGE_STATS_SERVICE));
        usage.simulateTimeChange(-31_000); // left untouched for 31 s: no foreground event in the last 30 s
        // The real 700 ms wait leaves the service time for further polls before checking that the
        // camera's dialog is still up.
        Thread.sleep(700);
        Ui.idle();
        assertTrue(camera.isShowing());

        String gallery = "com.example.gallery";
        Ui.installApp(gallery, "Gallery");
        new LockedAppStore().addLockedApp(Ui.app(), gallery);
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(gallery).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(gallery, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A second locked app coming to the front replaces the camera's dialog with a new one that
        // shows that app's icon.
        Dialog lock = awaitLock(camera);
        assertFalse(camera.isShowing());
        assertEquals(Ui.app().getPackageManager().getApplicationIcon(gallery),
                ((android.widget.ImageView) lock.findViewById(R.id.imgApplogo)).getDrawable());
        View keypad = lock.findViewById(R.id.pinLockview);
        // Four digits are typed with no submit key. 1235 is wrong and brings the wrong-PIN toast,
        // while the stored 1234 closes the lock.
        Ui.type(keypad, "1235");
        assertEquals(Ui.app().getString(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
        Ui.type(keypad, "1234");
        assertFalse(lock.isShowing());
    }

    @Test
    public void destroyedServiceAsksForARestartAndOpensTheUnlockScreen() {
        // Destroying a created but never started service must broadcast to the restart receiver
        // and open the pattern unlock screen. The field is nulled so teardown does not destroy the
        // service a second time.
        service = Robolectric.buildService(ApplicationCheckServices.class).create();
        service.destroy();
        service = null;
        assertTrue(shadowOf(Ui.app()).getBroadcastIntents().stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(RestartServiceReceiver.class.getName())));
        assertEquals(PasswordActivity.class.getName(),
                shadowOf(Ui.app()).getNextStartedActivity().getComponent().getClassName());

        // Once a PIN is set, the same destroy opens the PIN screen instead.
        Ui.prefs().edit().putBoolean("is_pin_set", true).commit();
        Robolectric.buildService(ApplicationCheckServices.class).create().destroy();
        assertEquals(PinnumberActivity.class.getName(),
                shadowOf(Ui.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
