/*
 * Guides the user through granting the draw-over-apps and usage-access permissions before the lock
 * screens. Tapping a row or its checkbox opens the matching system settings page for a result, and
 * 1.5 seconds later a SettingOverlayPageActivity with instructions. onActivityResult and onResume
 * then re-check the permissions, tick the boxes and enable Start once both are held. Start chooses
 * PIN entry, password entry or pattern setup from the "is_pin_set" and "is_password_set"
 * preferences. onCreate also sends devices from listed makers to CustomPermissionActivity for an
 * auto-start setting, through static helpers that other code can call as well.
 */
package com.fentalix.applocker.security.screen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.AppConstants;
import com.fentalix.applocker.security.Utils.LockedAppStore;

public class RuntimePermissionActivity extends BaseActivity implements View.OnClickListener {
    Button startButton;
    Context context;
    CheckBox overlayCheckBox, usageCheckBox;
    LinearLayout overlayLayout, usageLayout;
    SharedPreferences prefs;
    public static boolean autoStartChecked;
    private boolean isPasswordSet = false;
    private boolean isPinSet;


    /**
     * onActivityResult calls this after a grant so the row and its checkbox can no longer be
     * tapped; onResume ticks the boxes but does not disable them.
     */
    private void disableViews(CheckBox checkBox, LinearLayout layout) {
        checkBox.setEnabled(false);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        layout.setEnabled(false);
        layout.setFocusable(false);
        layout.setClickable(false);
    }

    /**
     * Opens the auto-start helper only when isAutoStartRequired matches the device and the stored
     * flag is not true. This class only reads that flag and never writes it.
     */
    public static void startAutoStartIfNeeded(Context context) {
        if (isAutoStartRequired() && !hasAutoStartPermission(context)) {
            openAutoStartSettings(context);
        }
    }

    public static boolean hasAutoStartPermission(Context context) {
        // A missing value counts as false, so the helper opens on every create until something
        // stores true.
        return LockedAppStore.newInstance(context).getBooleanPref("HasAutoStartPermission", false);
    }

    /**
     * Picks a settings component by maker, comparing names without regard to case. A maker with no
     * branch leaves componentName null, and the intent is still started with that null "PACKAGE"
     * extra.
     */
    private static void openAutoStartSettings(Context context) {
        String manufacturer = Build.MANUFACTURER;
        ComponentName componentName = null;

        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            componentName = new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            );
        } else if (manufacturer.equalsIgnoreCase("asus")) {
            componentName = new ComponentName(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity"
            );
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            componentName = new ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            );
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            componentName = new ComponentName(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.floatwindow.FloatWindowListActivity"
            );
        } else if (manufacturer.equalsIgnoreCase("Honor")) {
            componentName = new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
            );
        }

        // The component is passed as an extra rather than started here; CustomPermissionActivity
        // receives it together with the "MANUFACTURER" value.
        Intent intent = new Intent(context, CustomPermissionActivity.class);
        intent.putExtra("PACKAGE", componentName);
        intent.putExtra("MANUFACTURER", manufacturer);
        context.startActivity(intent);
    }


    /**
     * The first test reads Build.MANUFACTURER and the rest read Build.BRAND, so each maker is
     * matched on the field its own line names. Any device not listed returns false.
     */
    public static boolean isAutoStartRequired() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Letv")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("vivo")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("oppo")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Honor")) {
            return true;
        }
        return false;
    }

    private void setClickListeners() {
        overlayLayout.setOnClickListener(this);
        usageLayout.setOnClickListener(this);
        overlayCheckBox.setOnClickListener(this);
        usageCheckBox.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    private void initViews() {
        overlayLayout = findViewById(R.id.llOverlay);
        usageLayout = findViewById(R.id.llUsages);
        overlayCheckBox = findViewById(R.id.sbOverlays);
        usageCheckBox = findViewById(R.id.sbAppUsages);
        startButton = findViewById(R.id.btnStart);

    }

    /**
     * Start is only ever enabled in this class, so once enabled it stays enabled for this
     * instance.
     */
    private void enableStartButton() {
        startButton.setEnabled(true);
        startButton.setFocusable(true);
        startButton.setClickable(true);
        startButton.setBackground(getResources().getDrawable(R.drawable.round_drawable_primary));
    }


    private boolean hasUsageAccess() {
        return AppConstants.hasUsageStatsPermission(context);
    }

    private boolean canDrawOverlays() {
        // Before API 23 the overlay permission is granted at install time, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1011 is the overlay request and 111 the usage-access request made in onClick. In both
        // branches Start is enabled only when the other permission is held too.
        if (requestCode == 1011) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(context)) {
                    overlayCheckBox.setChecked(true);
                    disableViews(overlayCheckBox, overlayLayout);
                    if (hasUsageAccess()) {
                        enableStartButton();
                    }
                } else {
                    overlayCheckBox.setChecked(false);
                }
            }

        }

        if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!hasUsageAccess()) {
                    usageCheckBox.setChecked(false);
                } else {
                    usageCheckBox.setChecked(true);
                    disableViews(usageCheckBox, usageLayout);
                    if (canDrawOverlays()) {
                        enableStartButton();
                    }
                }
            }
        }

    }


    /**
     * "is_pin_set" takes priority: a user with both flags set gets PinnumberActivity. With neither
     * flag, PasswordSetActivity sets up a pattern. finish removes this screen from the back stack.
     */
    private void proceedToNextScreen() {
        prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        isPasswordSet = prefs.getBoolean("is_password_set", false);
        isPinSet = prefs.getBoolean("is_pin_set", false);

        Intent intent;
        if (isPinSet) {
            intent = new Intent(context, PinnumberActivity.class);
        } else if (isPasswordSet) {
            intent = new Intent(context, PasswordActivity.class);
        } else {
            intent = new Intent(context, PasswordSetActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llOverlay:
            case R.id.sbOverlays:
                // From API 23 the overlay permission has to be granted in system settings; on
                // older versions the tap just ticks the box.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 1011);
                    }
                    // The instruction screen is posted 1500 ms later on the main thread, so it
                    // opens on top of the settings page. Its text replaces APP_NAME in the
                    // permission string with the app name.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(RuntimePermissionActivity.this, SettingOverlayPageActivity.class);
                            intent.putExtra("PERM_TEXT", getResources().getString(R.string.app_permisson_overlay).replace("APP_NAME", getResources().getString(R.string.app_name)));
                            startActivity(intent);
                        }
                    }, 1500);
                    return;
                }
                overlayCheckBox.setChecked(true);
                return;
            case R.id.btnStart:
                // Both permissions are checked again at tap time instead of relying on the
                // checkbox states.
                if (hasUsageAccess() && canDrawOverlays()) {
                    proceedToNextScreen();
                    return;
                } else {

                    Toast.makeText(context, getString(R.string.pemission_text), Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.llUsages:
            case R.id.sbAppUsages:
                // The usage-access settings action is used only from API 21; below that the tap
                // does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!hasUsageAccess()) {
                        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 111);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, SettingOverlayPageActivity.class);
                            intent.putExtra("PERM_TEXT", context.getResources().getString(R.string.permisson_application_usage).replace("APP_NAME", context.getResources().getString(R.string.app_name)));
                            startActivity(intent);
                        }
                    }, 1500);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        context = this;
        initViews();
        setClickListeners();
        // This runs on every create, so the auto-start helper reappears while the stored flag
        // stays false.
        startAutoStartIfNeeded(context);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on return from a settings page, so the boxes follow the current grants
        // even without a result. A permission revoked in the meantime is unticked.
        if (hasUsageAccess() && canDrawOverlays()) {
            enableStartButton();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                overlayCheckBox.setChecked(true);
            } else {
                overlayCheckBox.setChecked(false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasUsageAccess()) {
                usageCheckBox.setChecked(false);
            } else {
                usageCheckBox.setChecked(true);
            }
        }

    }
}
