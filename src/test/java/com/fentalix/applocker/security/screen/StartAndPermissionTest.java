/*
 * Robolectric tests of the launch path: the splash screen, a permission gate that needs both the
 * overlay and the usage-access permission, and the hand-off to pattern setup, pattern unlock or
 * PIN unlock by the saved mode flags. Time is moved forward with Ui.after, and permissions are
 * switched with Ui.grantOverlay and Ui.setUsageAccess, so delayed launches and result callbacks
 * can be checked in order. Several checks look at the intents and request codes a screen starts
 * rather than at the settings pages themselves.
 */
package com.fentalix.applocker.security.screen;

import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Ui;
import com.fentalix.applocker.security.Utils.AppPreferences;
import com.fentalix.applocker.security.Utils.LockedAppStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and splash, permission gate, permission hint page, auto-start tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPermissionTest {

    @Test
    public void firstRunShowsIntroAndStartOpensPermissionScreen() {
        SplashActivity splash = Ui.start(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.llMain).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.llMaintwo).getVisibility());
        // Exactly one clickable span sits on the first character of the menu_two text inside the
        // policy line, making that part a link.
        Spanned policy = (Spanned) ((TextView) splash.findViewById(R.id.tvAgreepolicy)).getText();
        int at = policy.toString().indexOf(splash.getString(R.string.menu_two));
        assertEquals(1, policy.getSpans(at, at + 1, ClickableSpan.class).length);

        Ui.after(3000); // Start ignores taps within 3 s of the clock's start
        splash.findViewById(R.id.btnStart).performClick();
        assertEquals(RuntimePermissionActivity.class.getName(), Ui.next(splash));
        // Tapping Start records SPLASH_FIRST, so later launches show the second layout instead of
        // the intro.
        assertTrue(AppPreferences.getInstance(splash).getFlag("SPLASH_FIRST"));
    }

    @Test
    public void laterRunGoesToPermissionScreenThenToTheSavedModesScreen() {
        new AppPreferences(Ui.app()).setFlag("SPLASH_FIRST", true);
        SplashActivity splash = Ui.start(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.llMaintwo).getVisibility());
        // On later runs no tap is needed: after 6600 ms of clock time the splash moves on by
        // itself, here to the gate since nothing is granted.
        Ui.after(6600);
        assertEquals(RuntimePermissionActivity.class.getName(), Ui.next(splash));

        // Overlay alone is not enough; without usage access the splash still goes to the gate.
        Ui.grantOverlay();
        Ui.setUsageAccess(false);
        splash = Ui.start(SplashActivity.class);
        Ui.after(6600);
        assertEquals(RuntimePermissionActivity.class.getName(), Ui.next(splash));

        Ui.setUsageAccess(true);
        String[][] cases = {{"", PasswordSetActivity.class.getName()},
                {"is_password_set", PasswordActivity.class.getName()},
                {"is_pin_set", PinnumberActivity.class.getName()}};
        // Flags are never cleared between cases, so the last case runs with both flags true and
        // still expects PIN unlock.
        for (String[] c : cases) {
            if (!c[0].isEmpty()) {
                Ui.prefs().edit().putBoolean(c[0], true).commit();
            }
            splash = Ui.start(SplashActivity.class);
            Ui.after(6600);
            assertEquals(c[1], Ui.next(splash));
        }
    }

    @Test
    public void permissionGateOpensSettingsAndGoesOnOnlyWithBoth() {
        Ui.setUsageAccess(false);
        RuntimePermissionActivity gate = Ui.start(RuntimePermissionActivity.class);
        assertNull(Ui.next(gate));
        // Start with neither permission granted only shows the pemission_text toast.
        gate.findViewById(R.id.btnStart).performClick();
        assertEquals(gate.getString(R.string.pemission_text), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.next(gate));

        gate.findViewById(R.id.llOverlay).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(1011, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.intent.getAction());
        // After 1500 ms the gate also starts the hint page for result, with text naming the app.
        Ui.after(1500);
        Intent hint = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(SettingOverlayPageActivity.class.getName(), hint.getComponent().getClassName());
        assertTrue(hint.getStringExtra("PERM_TEXT").contains(gate.getString(R.string.app_name)));
        Ui.grantOverlay();
        // The checkbox follows the overlay permission read on return, not the result code, which
        // is 0 here.
        shadowOf(gate).receiveResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"), 0, null);
        assertTrue(((CheckBox) gate.findViewById(R.id.sbOverlays)).isChecked());

        gate.findViewById(R.id.llUsages).performClick();
        assertEquals(111, shadowOf(gate).getNextStartedActivityForResult().requestCode);
        // Returning without access leaves the box unchecked, and the same result after access is
        // enabled checks it, so each return re-reads the permission.
        shadowOf(gate).receiveResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 0, null);
        assertFalse(((CheckBox) gate.findViewById(R.id.sbAppUsages)).isChecked());
        Ui.setUsageAccess(true);
        shadowOf(gate).receiveResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 0, null);
        assertTrue(((CheckBox) gate.findViewById(R.id.sbAppUsages)).isChecked());

        Ui.after(1500);
        // Earlier started intents are cleared so the check after the tap is about what Start
        // opens.
        shadowOf(gate).clearNextStartedActivities();
        assertTrue(gate.findViewById(R.id.btnStart).isEnabled());
        gate.findViewById(R.id.btnStart).performClick();
        assertEquals(PasswordSetActivity.class.getName(), Ui.next(gate));
    }

    @Test
    public void vendorBuildOpensAutoStartTutorialFirst() {
        ShadowBuild.setManufacturer("Xiaomi");
        RuntimePermissionActivity gate = Ui.start(RuntimePermissionActivity.class);
        // On a Xiaomi build the gate first opens the auto-start tutorial, passing the vendor
        // settings component in the PACKAGE extra.
        Intent tutorial = shadowOf(gate).getNextStartedActivity();
        assertEquals(CustomPermissionActivity.class.getName(), tutorial.getComponent().getClassName());
        ComponentName vendorScreen = tutorial.getParcelableExtra("PACKAGE");
        assertEquals("com.miui.securitycenter", vendorScreen.getPackageName());

        CustomPermissionActivity screen = Ui.start(CustomPermissionActivity.class, tutorial);
        // Got It opens that component, records HasAutoStartPermission and closes the tutorial.
        screen.findViewById(R.id.btnGotIt).performClick();
        assertEquals(vendorScreen, shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(LockedAppStore.newInstance(screen).getBooleanPref("HasAutoStartPermission", false));
        assertTrue(screen.isFinishing());

        // With the flag saved the gate opens nothing more, so the tutorial appears only once.
        gate = Ui.start(RuntimePermissionActivity.class);
        assertNull(Ui.next(gate));
    }

    @Test
    public void hintPageShowsItsTextAndClosesOnTapOrBack() {
        Intent intent = new Intent(Ui.app(), SettingOverlayPageActivity.class).putExtra("PERM_TEXT", "Allow usage access");
        SettingOverlayPageActivity page = Ui.start(SettingOverlayPageActivity.class, intent);
        assertEquals("Allow usage access", ((TextView) page.findViewById(R.id.tvPerm)).getText().toString());
        SwitchCompat toggle = page.findViewById(R.id.sbTogglepermission);
        assertEquals(View.GONE, page.findViewById(R.id.ivCloseicon).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.imgFinger).getVisibility());
        // Before 1500 ms the close icon and finger are hidden; afterwards the toggle is on and the
        // finger shows.
        Ui.after(1500);
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgFinger).getVisibility());
        page.findViewById(R.id.llParent).performClick();
        assertTrue(page.isFinishing());

        page = Ui.start(SettingOverlayPageActivity.class, intent);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
