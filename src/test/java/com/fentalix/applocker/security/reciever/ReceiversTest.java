/*
 * Sends system broadcasts to the app's manifest receivers and checks the services, alarms,
 * dialogs, stored lists and activities that result. broadcast() uses normal delivery while
 * packageBroadcast() calls the matching receivers directly; both drain the main looper so posted
 * work finishes before the asserts. The last two tests register a key watcher by hand and turn the
 * crash handler's process exit into a catchable exception.
 */
package com.fentalix.applocker.security.reciever;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Ui;
import com.fentalix.applocker.security.Utils.HomeKeyWatcher;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.screen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, alarm and restart, app installed or removed, secret code, crash log; Home and Recents keys. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static String nextService() {
        // Pops the next started service, so each call consumes what it returns; null means none
        // has started since the last pop.
        Intent started = shadowOf(Ui.app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private static void broadcast(Intent intent) {
        Ui.app().sendBroadcast(intent);
        Ui.idle();
    }

    /**
     * Robolectric registers the manifest's receivers without their data scheme, so an intent with
     * package data matches none: hand it to the receivers the manifest registers for its action.
     */
    private static void packageBroadcast(Intent intent) {
        // Receivers are matched by action only, and onReceive is called on each directly, so the
        // package data never has to match a scheme.
        for (BroadcastReceiver receiver : shadowOf(Ui.app()).getReceiversForIntent(intent)) {
            receiver.onReceive(Ui.app(), intent);
        }
        Ui.idle();
    }

    @Test
    public void bootStartsTheServiceAndSetsTheSixHourAlarmWhichStartsItWithOverlayPermission() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ApplicationCheckServices.class.getName(), nextService());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Ui.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Six hours in milliseconds: 6*60*60*1000 = 21,600,000.
        assertEquals(6 * 60 * 60 * 1000, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // The alarm's intent starts the service only with overlay permission: the first delivery
        // starts nothing, and the second after grantOverlay does.
        broadcast(fired);
        assertNull(nextService());
        Ui.grantOverlay();
        broadcast(fired);
        assertEquals(ApplicationCheckServices.class.getName(), nextService());
    }

    @Test
    public void restartBroadcastStartsTheService() {
        broadcast(new Intent(Ui.app(), RestartServiceReceiver.class));
        assertEquals(ApplicationCheckServices.class.getName(), nextService());
    }

    @Test
    public void newAppIsOfferedForLockingAndARemovedAppLeavesTheList() {
        Ui.installApp("com.example.maps", "Maps");
        // Usage access is granted but no password is stored yet, so this first add must bring no
        // offer.
        Ui.setUsageAccess(true);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps"));
        packageBroadcast(added);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Ui.prefs().edit().putString("password", "1236").commit();
        // An add flagged as replacing, an update, brings no offer even with a password stored; the
        // plain add then does.
        packageBroadcast(new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        packageBroadcast(added);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // The offer is shown as an application overlay window, since it comes from a receiver and
        // not a screen; its message has APP_NAME replaced by the app's label.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, offer.getWindow().getAttributes().type);
        assertEquals(Ui.app().getString(R.string.popup_msg_for_lock).replace("APP_NAME", "Maps"),
                shadowOf(offer).getMessage().toString());
        // Accepting stores the package as the only locked app.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        LockedAppStore store = new LockedAppStore();
        assertEquals(Collections.singletonList("com.example.maps"), store.getLockedApps(Ui.app()));

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps"));
        // A removal flagged as replacing keeps the entry. A real removal drops it and leaves an
        // empty list, not null.
        packageBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(Collections.singletonList("com.example.maps"), store.getLockedApps(Ui.app()));
        packageBroadcast(removed);
        assertEquals(Collections.emptyList(), store.getLockedApps(Ui.app()));
    }

    @Test
    public void newAppIsNotOfferedWithoutUsageAccess() {
        Ui.setUsageAccess(false);
        Ui.prefs().edit().putString("password", "1236").commit();
        packageBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void secretCodeReenablesTheLauncherEntryAndOpensTheSplash() {
        PackageManager pm = Ui.app().getPackageManager();
        ComponentName splash = new ComponentName(Ui.app(), SplashActivity.class);
        pm.setComponentEnabledSetting(splash, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Dialling a number other than the code leaves the launcher entry disabled and opens
        // nothing; "#0109" re-enables it and opens the splash screen.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "12345"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
        assertNull(shadowOf(Ui.app()).getNextStartedActivity());

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "#0109"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
        assertEquals(splash, shadowOf(Ui.app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void homeAndRecentKeysReachTheListenerAndOtherReasonsDoNot() {
        List<String> pressed = new ArrayList<>();
        HomeKeyWatcher watcher = new HomeKeyWatcher(Ui.app());
        watcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                pressed.add("home");
            }

            @Override
            public void onRecentAppsPressed() {
                pressed.add("recents");
            }
        });
        watcher.register();
        // Only the homekey and recentapps reasons reach the listener, once each and in order;
        // assist and a missing reason are ignored.
        for (String reason : new String[]{"homekey", "recentapps", "assist", null}) {
            broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        watcher.unregister();
        assertEquals(Arrays.asList("home", "recents"), pressed);
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsWrittenToTheCrashLogBeforeTheProcessEnds() throws Exception {
        // This manager allows everything except exit. The handler's exit call therefore becomes a
        // SecurityException carrying the status, and the test survives to read the log. The empty
        // checkPermission keeps other checks, including removing the manager in finally, from
        // failing.
        SecurityManager exitBlocker = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitBlocker);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reached only if the handler returned without trying to end the process.
            throw new AssertionError("the process did not end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The log must start with the crash marker followed directly by the exception's toString.
        String log = new String(Files.readAllBytes(new File(Ui.app().getFilesDir(), "APP_LOCK_CRASH.txt").toPath()));
        assertTrue(log.startsWith("<<<<<<<CRASH>>>>>>java.lang.IllegalStateException: boom"));
    }
}
