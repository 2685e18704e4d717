/*
 * Drives the main screen through Robolectric: the tabs, drawer links and exit sheet, the app list
 * with its lock toggles and the permission steps before locking, and the security settings. State
 * is seeded and checked through the shared preference file, the locked-app store and the shadow
 * package manager. Navigation is checked by reading the next started activity from the shadows.
 * The app list loads in the background, so tests that need it poll until its adapter appears.
 */
package com.fentalix.applocker.security.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Ui;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.adapter.AppListFragment;
import com.fentalix.applocker.security.reciever.ApplicationCheckServices;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen, exit sheet, app list and locking, security settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Waits up to 200 rounds of 10 ms for the background load to set an adapter, draining the
     * looper each round so its result gets delivered; one more idle lets rows bind. If the load
     * never ends, the list comes back with no adapter and the caller's asserts fail.
     */
    private static RecyclerView appList(MainActivity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.rvApp);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            Ui.idle();
        }
        Ui.idle();
        return list;
    }

    private static String label(RecyclerView list, int position) {
        // The row at that position must be bound and laid out, or findViewHolderForAdapterPosition
        // returns null and this throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvAppname)).getText().toString();
    }

    @Test
    public void mainScreenShowsTabsDrawerLinksAndStartsTheLockService() {
        MainActivity main = Ui.start(MainActivity.class);
        // Opening the main screen must start the lock service.
        assertEquals(ApplicationCheckServices.class.getName(),
                shadowOf(Ui.app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(main.getSupportActionBar());
        TabLayout tabs = main.findViewById(R.id.tabView);
        assertEquals("PRIVACY", tabs.getTabAt(0).getText().toString());
        assertEquals("PROTECT", tabs.getTabAt(1).getText().toString());
        // The refresh button shows only on the first tab.
        View refresh = main.findViewById(R.id.imgRefresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, refresh.getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, refresh.getVisibility());

        // Each drawer row is found by its resource name and must open the expected data URI: rate
        // opens this package's market page and more-apps opens a publisher search.
        String[][] links = {{"llRate", "market://details?id=" + main.getPackageName()},
                {"llPrivacypolicy", "https://policy.example/privacy"},
                {"llMoreappsnavi", "market://search?q=pub:Fentalix"}};
        for (String[] link : links) {
            main.findViewById(main.getResources().getIdentifier(link[0], "id", main.getPackageName())).performClick();
            assertEquals(link[1], shadowOf(main).getNextStartedActivity().getDataString());
        }
        main.findViewById(R.id.llShare).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        // With checkActivities on, starting an activity nothing resolves fails, so rate shows a
        // toast instead; its text starts with a space.
        shadowOf(Ui.app()).checkActivities(true);
        main.findViewById(R.id.llRate).performClick();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = main.findViewById(R.id.drLayout);
        // The drawer is opened without animation; back then closes it, and no exit sheet appears.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        Ui.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ExitBottomSheet"));
    }

    @Test
    public void hiddenAppDisablesItsLauncherEntryOnPause() {
        // app_hide is stored as the string "true". The launcher entry stays at its default until
        // pause, and pause disables it.
        Ui.prefs().edit().putString("app_hide", "true").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ComponentName splash = new ComponentName(Ui.app(), SplashActivity.class);
        PackageManager pm = Ui.app().getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(splash));
        controller.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
    }

    @Test
    public void exitSheetNoClosesItAndYesClosesTheApp() {
        MainActivity main = Ui.start(MainActivity.class);
        main.onBackPressed();
        Ui.idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExitBottomSheet");
        assertEquals(main.getString(R.string.alert_message),
                ((TextView) sheet.getView().findViewById(R.id.tv_message)).getText().toString());
        // No dismisses the sheet and keeps the screen; Yes on a freshly shown sheet finishes the
        // screen.
        sheet.getView().findViewById(R.id.btnNo).performClick();
        Ui.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ExitBottomSheet"));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Ui.idle();
        sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExitBottomSheet");
        sheet.getView().findViewById(R.id.btnYes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void appListLocksAndUnlocksAppsOnceAccessIsGranted() throws Exception {
        Ui.installApp("com.example.notes", "Notes");
        Ui.installApp("com.example.camera", "camera");
        // Three apps are installed but two are listed, so com.android.vending is left out. Rows
        // sort by label ignoring case: lowercase camera comes before Notes, although plain
        // character order would put Notes first.
        Ui.installApp("com.android.vending", "Google Play Store");
        Ui.setUsageAccess(false);
        MainActivity main = Ui.start(MainActivity.class);
        RecyclerView list = appList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("camera", label(list, 0));
        assertEquals("Notes", label(list, 1));

        View lock = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlLock);
        // With no notification listener enabled, the lock tap first shows a dialog whose Done
        // button opens the notification listener settings.
        lock.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(Ui.app()).getNextStartedActivity().getAction());

        // Lists this app as an enabled notification listener in the secure setting, so the next
        // tap asks for usage access with a result.
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                main.getPackageName() + "/" + main.getPackageName() + ".Listener");
        lock.performClick();
        ShadowActivity.IntentForResult usage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // 1.5 s later the overlay help screen opens over the settings page; nothing is locked yet,
        // and the store returns null before its first save.
        Ui.after(1500);
        assertEquals(SettingOverlayPageActivity.class.getName(), Ui.next(main));
        assertNull(new LockedAppStore().getLockedApps(main));
        Ui.setUsageAccess(true);
        // Coming back with access granted locks the tapped row's app and shows a toast. Result
        // code 0 is passed, so locking does not depend on the result code.
        shadowOf(main).receiveResult(usage.intent, 0, null);
        assertEquals(Collections.singletonList("com.example.camera"), new LockedAppStore().getLockedApps(main));
        assertEquals("camera " + main.getString(R.string.isLocked), ShadowToast.getTextOfLatestToast());

        // A second tap unlocks and leaves an empty list; since access is now granted, a tap on
        // another row locks that app at once.
        lock.performClick();
        assertEquals(Collections.emptyList(), new LockedAppStore().getLockedApps(main));
        assertEquals("camera " + main.getString(R.string.is_unlocked), ShadowToast.getTextOfLatestToast());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rlLock).performClick();
        assertEquals(Arrays.asList("com.example.notes"), new LockedAppStore().getLockedApps(main));

        Ui.installApp("com.example.maps", "Maps");
        // Refresh reloads the list: Maps sorts between camera and Notes, and Notes, still locked,
        // shows the lock icon at its new position 2.
        main.findViewById(R.id.imgRefresh).performClick();
        Ui.idle();
        assertEquals("Application Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Maps", label(list, 1));
        assertEquals(shadowOf(main.getDrawable(R.drawable.ic_lock)).getCreatedFromResId(), shadowOf(
                ((ImageView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgitemLock)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void usageAccessResultForAListWithNoTappedLockTogglesNothing() {
        // Background loads are queued instead of run, so the test decides when the list finishes
        // loading.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Ui.installApp("com.example.notes", "Notes");
        Ui.setUsageAccess(true);
        MainActivity main = Ui.start(MainActivity.class);
        Fragment list = main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof AppListFragment).findFirst().get();
        list.onActivityResult(111, Activity.RESULT_OK, null); // recreated while the user was in settings
        // A result with no row tapped must lock nothing, both before and after the load completes;
        // the store is never written and stays null.
        loads.forEach(Runnable::run);
        Ui.idle();
        list.onActivityResult(111, Activity.RESULT_OK, null);
        assertNull(new LockedAppStore().getLockedApps(main));
    }

    @Test
    public void securitySettingsSaveTheModeAndTheVisibilitySwitches() {
        // Starts in pattern mode with the pattern shown and the PIN hidden; opening the screen
        // must leave both stored strings as they were.
        Ui.prefs().edit().putBoolean("is_password_set", true).putString("pattern_visible", "true")
                .putString("pin_visible", "false").commit();
        MainActivity main = Ui.start(MainActivity.class);
        assertEquals("true", Ui.prefs().getString("pattern_visible", ""));
        assertEquals("false", Ui.prefs().getString("pin_visible", ""));
        RadioButton pattern = main.findViewById(R.id.rbPattern);
        RadioButton pin = main.findViewById(R.id.rbPin);
        assertTrue(pattern.isChecked());
        assertFalse(pin.isChecked());
        ((SwitchCompat) main.findViewById(R.id.sbPattern)).performClick();
        // Toggling the pattern switch flips its stored string.
        assertEquals("false", Ui.prefs().getString("pattern_visible", ""));

        // Choosing PIN before any PIN is stored opens PIN setup and keeps pattern mode.
        pin.performClick();
        assertEquals(PinnumberSetActivity.class.getName(), Ui.next(main));
        assertTrue(Ui.prefs().getBoolean("is_password_set", false));

        Ui.prefs().edit().putString("pin", "1234").commit();
        // Once a PIN exists, choosing PIN swaps the mode flags and the radio buttons.
        pin.performClick();
        assertTrue(pin.isChecked());
        assertFalse(pattern.isChecked());
        assertTrue(Ui.prefs().getBoolean("is_pin_set", false));
        assertFalse(Ui.prefs().getBoolean("is_password_set", true));
        ((SwitchCompat) main.findViewById(R.id.sbPin)).performClick();
        assertEquals("true", Ui.prefs().getString("pin_visible", ""));
        ((SwitchCompat) main.findViewById(R.id.sbPattern)).setChecked(true); // dragged while greyed out
        // Even in PIN mode a change to the pattern switch is saved, while the PIN switch's value
        // stays as it was.
        assertEquals("true", Ui.prefs().getString("pattern_visible", ""));
        assertEquals("true", Ui.prefs().getString("pin_visible", ""));

        // Choosing pattern swaps the flags back; the two change rows open the pattern change and
        // PIN setup screens.
        pattern.performClick();
        assertTrue(Ui.prefs().getBoolean("is_password_set", false));
        assertFalse(Ui.prefs().getBoolean("is_pin_set", true));
        main.findViewById(R.id.llChangepattern).performClick();
        assertEquals(PasswordChange.class.getName(), Ui.next(main));
        main.findViewById(R.id.llChangpin).performClick();
        assertEquals(PinnumberSetActivity.class.getName(), Ui.next(main));
    }
}
