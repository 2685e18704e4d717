/*
 * Settings screen for choosing pattern or PIN lock and whether each one is visible. The mode is
 * stored in "MyPreferences" as the booleans is_password_set (pattern) and is_pin_set. Visibility
 * is stored as the strings pattern_visible and pin_visible through LockedAppStore. onCreate saves
 * the activity as appContext, and onCreateView uses it to find views, restore the radio and switch
 * states, and only then attach listeners. On pause and on stop, if app_hide reads "true", the
 * SplashActivity component is disabled.
 */
package com.fentalix.applocker.security.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.screen.PasswordChange;
import com.fentalix.applocker.security.screen.PinnumberSetActivity;
import com.fentalix.applocker.security.screen.SplashActivity;

public class SecuritySettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    View rootView;
    private String tag = SecuritySettingsFragment.class.getSimpleName();

    private LinearLayout changePatternLayout, changePinLayout;

    /**
     * passwordSet means pattern mode is selected. enablePatternMode sets it true and enablePinMode
     * sets it false, matching the is_password_set key.
     */
    private boolean patternEnabled, pinEnabled, passwordSet;
    private SwitchCompat patternSwitch, pinSwitch;
    private RadioButton patternRadio;
    private RadioButton pinRadio;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LinearLayout patternLayout;
    private LinearLayout pinLayout;
    private Context appContext;

    /**
     * Sets passwordSet, unchecks the pin radio and greys out the pin section; enablePatternMode
     * calls it first.
     */
    private void disablePinMode() {
        passwordSet = true;
        pinRadio.setChecked(false);
        pinEnabled = false;
        pinLayout.setAlpha(0.5f);
        changePinLayout.setClickable(false);
        pinSwitch.setClickable(false);
    }

    /**
     * Turns off pattern mode before turning on PIN mode, which leaves passwordSet false. Each
     * enable call pairs with the opposite disable, so only one section is at full opacity and
     * clickable at a time.
     */
    private void enablePinMode() {
        disablePatternMode();
        pinEnabled = true;
        pinLayout.setAlpha(1f);
        pinRadio.setChecked(true);
        changePinLayout.setClickable(true);
        pinSwitch.setClickable(true);
    }

    private void disablePatternMode() {
        passwordSet = false;
        patternRadio.setChecked(false);
        patternEnabled = false;
        patternLayout.setAlpha(0.5f);
        changePatternLayout.setClickable(false);
        patternSwitch.setClickable(false);
    }

    /**
     * Maps is_password_set to a mode. For example, on a first run with no key, passwordSet is
     * false, so pinEnabled is true, the pattern radio is unchecked and enablePinMode runs. A
     * stored true instead checks the pattern radio and runs enablePatternMode.
     */
    private void restoreSelections() {
        passwordSet = prefs.getBoolean("is_password_set", false);
        if (passwordSet) {
            pinEnabled = false;
        } else
            pinEnabled = true;
        if (pinEnabled)
            patternRadio.setChecked(false);
        else
            patternRadio.setChecked(true);


        if (patternRadio.isChecked()) {
            enablePatternMode();
        } else {
            enablePinMode();
        }
    }

    public static boolean isLockEnabled;

    /**
     * Called after restoreSelections and restoreSwitchStates, so their setChecked calls fire no
     * handlers and write nothing back to preferences.
     */
    private void bindListeners() {
        changePatternLayout.setOnClickListener(this);
        changePinLayout.setOnClickListener(this);
        patternRadio.setOnClickListener(this);
        pinRadio.setOnClickListener(this);
        patternSwitch.setOnCheckedChangeListener(this);
        pinSwitch.setOnCheckedChangeListener(this);
    }

    private void findViews() {
        patternRadio = rootView.findViewById(R.id.rbPattern);
        pinRadio = rootView.findViewById(R.id.rbPin);
        changePatternLayout = rootView.findViewById(R.id.llChangepattern);
        changePinLayout = rootView.findViewById(R.id.llChangpin);
        patternSwitch = rootView.findViewById(R.id.sbPattern);
        pinSwitch = rootView.findViewById(R.id.sbPin);
        patternLayout = rootView.findViewById(R.id.llPattern);
        pinLayout = rootView.findViewById(R.id.llCheckpermission);
    }

    private void enablePatternMode() {
        disablePinMode();
        patternEnabled = true;
        patternLayout.setAlpha(1f);
        changePatternLayout.setClickable(true);
        patternSwitch.setClickable(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // getStringPref returns an empty string when the key is unset. Only the text "true", in
        // any letter case, disables the component.
        if (lockStore.getStringPref(getActivity(), "app_hide").equalsIgnoreCase("true")) {
            PackageManager pm = getActivity().getPackageManager();
            // Disables the SplashActivity component. DONT_KILL_APP keeps the process running after
            // the change.
            pm.setComponentEnabledSetting(
                    new ComponentName(getActivity(), SplashActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );

            synchronized (pm) {
                pm.notifyAll();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the onPause check, so the component is disabled again when the fragment stops.
        if (lockStore.getStringPref(getActivity(), "app_hide").equalsIgnoreCase("true")) {
            PackageManager pm = getActivity().getPackageManager();
            pm.setComponentEnabledSetting(
                    new ComponentName(getActivity(), SplashActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );

            synchronized (pm) {
                pm.notifyAll();
            }
        }
    }

    LockedAppStore lockStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_protected, container, false);
        // appContext is set in onCreate, which runs before onCreateView, so it is available here.
        lockStore = LockedAppStore.newInstance(appContext);

        // The same file LockedAppStore uses, so is_password_set, the pin and the visibility
        // strings are all kept in one store.
        prefs = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();


        findViews();

        restoreSelections();
        restoreSwitchStates();
        bindListeners();
        return rootView;
    }

    /**
     * Only unchecks. A stored "true" or a missing value leaves each switch as the layout inflated
     * it.
     */
    public void restoreSwitchStates() {
        if (lockStore.getStringPref(getActivity(), "pattern_visible").equalsIgnoreCase("false"))
            patternSwitch.setChecked(false);
        if (lockStore.getStringPref(getActivity(), "pin_visible").equalsIgnoreCase("false"))
            pinSwitch.setChecked(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Both switches share this handler; the key written depends on which switch changed.
        if (button == patternSwitch) {
            if (isChecked) {
                lockStore.setPatternVisible(getActivity(), "true");
            } else {
                lockStore.setPatternVisible(getActivity(), "false");
            }
        } else {
            if (isChecked) {
                lockStore.setPinVisible(getActivity(), "true");
            } else {
                lockStore.setPinVisible(getActivity(), "false");
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.llChangepattern:
                intent = new Intent(getActivity(), PasswordChange.class);
                startActivity(intent);
                break;

            case R.id.llChangpin:
                intent = new Intent(getActivity(), PinnumberSetActivity.class);
                startActivity(intent);
                break;

            case R.id.rbPattern:
                Log.e(tag, "radio_pattern clicked");
                enablePatternMode();
                // Both flags are written and committed together, so restoreSelections picks
                // pattern mode on the next visit.
                prefsEditor.putBoolean("is_pin_set", false);
                prefsEditor.putBoolean("is_password_set", true);
                prefsEditor.commit();
                break;

            case R.id.rbPin:
                String pin = prefs.getString("pin", "");
                Log.e("pin is", TextUtils.isEmpty(pin) ? "not set" : "set");
                // With no saved pin (empty-string default), the UI switches to PIN mode and opens
                // PinnumberSetActivity. This branch writes no flags, so the stored mode is not
                // changed here.
                if (TextUtils.isEmpty(pin)) {
                    Log.e(tag, "radio_pin clicked");
                    enablePinMode();
                    intent = new Intent(getActivity(), PinnumberSetActivity.class);
                    startActivity(intent);
                } else {
                    // With a pin already saved, PIN mode is selected and recorded at once, and
                    // is_password_set false makes restoreSelections choose PIN mode next time.
                    enablePinMode();
                    prefsEditor.putBoolean("is_pin_set", true);
                    prefsEditor.putBoolean("is_password_set", false);
                    prefsEditor.commit();
                }
                break;
        }
    }
}
