/*
 * Shared helpers that drive the app under Robolectric. Screens are built and then the main looper
 * is drained. System state (overlay permission, the usage-access app op, installed packages) is
 * set through shadows, and input is made up as touch events or clicks. Every helper acts on the
 * one application from RuntimeEnvironment, so preferences and installed packages persist across
 * calls within a test.
 */
package com.fentalix.applocker.security;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.takwolf.android.lock9.Lock9View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start screens, grant permissions as the system records them, draw and type. */
public final class Ui {

    private Ui() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Same preference file and mode the tests use to seed and inspect stored codes and flags.
        return app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and visible; the idle after it runs anything those
        // steps posted, so callers get a settled screen.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void after(long millis) {
        // Advances the paused looper's clock and fires the delayed posts due within that span; for
        // example, after(1500) runs a post delayed by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The class name of the next screen the activity started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    public static void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Robolectric allows every app op; a fresh install has usage access at its default, unset. */
    public static void setUsageAccess(boolean granted) {
        // The mode is recorded for this process's uid and package, the pair an AppOpsManager
        // usage-access check looks up.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Installs an app whose launcher activity the package manager lists. */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Package, icon and a MAIN/LAUNCHER-filtered activity named package + ".Main" are all
        // registered, so both icon lookups and launcher-activity queries find the app.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Drags a touch across the given dots (1-9) of a laid-out pattern view and lifts it. */
    public static void draw(Lock9View view, int... dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int node = dots[i] - 1;
            // Dots are numbered row by row in a 3x3 grid: column is node % 3 and row is node / 3,
            // taken at the cell centre. For example, dot 6 is node 5, column 2 row 1, so on a
            // 300x300 view x = 2.5*100 = 250 and y = 1.5*100 = 150.
            float x = (node % 3 + 0.5f) * view.getWidth() / 3f, y = (node / 3 + 0.5f) * view.getHeight() / 3f;
            // The first dot opens the gesture with DOWN and later dots extend it with MOVE, all at
            // one timestamp. The view must already be laid out, or width and height are zero and
            // every point lands at 0,0.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // UP at the last dot's position ends the pattern; with no dots, no event is sent at
            // all.
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Taps the keypad's digit keys in order. */
    public static void type(View keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is found by its label text anywhere under the keypad; a digit with no
            // matching key makes findText return null and performClick throw.
            findText((ViewGroup) keypad, String.valueOf(digit)).performClick();
        }
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text equals the string;
     * returns null when none does.
     */
    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
