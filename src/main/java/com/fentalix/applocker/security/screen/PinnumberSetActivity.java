/*
 * Sets a new PIN in two rounds, each confirmed with the Done button. The pad callbacks only record
 * digits: in the first round into firstPin and completedPin, and once isReentering is true into
 * reenterPin and confirmPin. isPinComplete records whether the pad last reported a full entry.
 * onClick on Done moves from the first round to the second. In the second round it saves the PIN
 * when savedPin equals confirmPin, or restarts the screen when they differ. Saving also sets the
 * static SecuritySettingsFragment.isLockEnabled flag that onBackPressed checks.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.PinLockView;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.fentalix.applocker.security.adapter.SecuritySettingsFragment;

public class PinnumberSetActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private PinLockView pinLockView;
    private SharedPreferences.Editor editor;
    private LockedAppStore prefsHelper;


    private TextView pinTextView;
    private boolean isPinHidden;
    private String logTag = PinnumberSetActivity.class.getSimpleName();
    private String firstPin = "";
    private String completedPin = "";
    /**
     * onComplete sets this flag and every onPinChange clears it, so it is true only while the pad
     * shows a finished PIN.
     */
    private boolean isPinComplete = false;
    private boolean isReentering = false;
    private String reenterPin = "";
    private String confirmPin = "";
    private String savedPin;

    private void checkPinVisibility() {
        if (prefsHelper.getStringPref(context, "pin_visible").equalsIgnoreCase("false")) {
            Log.w(this.logTag, "Pin Switch off :Convert number into dot");
            this.isPinHidden = true;
            return;
        }

        this.isPinHidden = false;
        Log.w(this.logTag, "Pin Switch ON :Number Set Already");
    }

    private void setPinListener() {
        pinLockView.setPinLockListener(new com.andrognito.pinlockview.PinLockListener() {
            @Override
            public void onEmpty() {
                Log.e(logTag, "onEmpty called");
                pinTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                // The prompt follows the round, so clearing the pad in the second round asks the
                // user to re-enter rather than to set up.
                pinTextView.setText(!isReentering ? getString(R.string.set_up_pin_text) : getString(R.string.re_enter_text));
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                if (isPinHidden) {
                    pinTextView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {
                    pinTextView.setInputType(InputType.TYPE_CLASS_TEXT);

                }
                isPinComplete = false;
                if (!isReentering) {
                    firstPin = intermediatePin;
                    pinTextView.setText(firstPin);
                } else {
                    reenterPin = intermediatePin;
                    pinTextView.setText(reenterPin);
                }
            }

            @Override
            public void onComplete(String pin) {
                isPinComplete = true;
                // In the first round the full PIN goes to completedPin, which Done copies into
                // savedPin.
                if (!isReentering) {
                    completedPin = pin;
                    Log.e(logTag, " completed_pin length : " + completedPin.length());
                    pinTextView.setText(completedPin);
                } else {
                    confirmPin = pin;
                    pinTextView.setText(confirmPin);
                }
            }
        });
    }

    private void initViews() {
        context = this;
        pinLockView = findViewById(R.id.pinLockview);
        pinTextView = findViewById(R.id.txtPinsetup);
        findViewById(R.id.ivDone).setOnClickListener(this);
        editor = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        prefsHelper = LockedAppStore.newInstance(context);
    }

    @Override
    public void onBackPressed() {
        // Back only works once isLockEnabled is true; this screen sets it when it saves a PIN.
        if (SecuritySettingsFragment.isLockEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.pin_set_activity);
        initViews();
        checkPinVisibility();
        setPinListener();
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.ivDone) {
            if (firstPin == null || firstPin.isEmpty()) {
                Toast.makeText(context, "Password can not be blank", Toast.LENGTH_SHORT).show();
            } else if (isPinComplete || firstPin.length() >= 4) {
                if (!isReentering) {
                    Toast.makeText(context, getString(R.string.reentr_pin), Toast.LENGTH_SHORT).show();
                    Log.e(logTag, "Completed Pin length : " + completedPin.length());
                    // savedPin is the value checked in the second round. The pad is then cleared
                    // and isReentering flips, so the next digits go to the confirm fields.
                    savedPin = completedPin;
                    try {
                        pinLockView.resetPinLockView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pinTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                    pinTextView.setText(getString(R.string.re_enter_text));
                    isReentering = true;
                    return;
                }
                // Example: 1234 entered in both rounds gives confirmPin "1234", which equals
                // savedPin. "pin" then becomes "1234", "is_pin_set" becomes true and
                // "is_password_set" becomes false. commit writes synchronously before finish.
                if (savedPin.equals(confirmPin)) {
                    SecuritySettingsFragment.isLockEnabled = true;
                    Toast.makeText(context, "PIN lock activated", Toast.LENGTH_SHORT).show();
                    editor.putString("pin", savedPin);
                    editor.putBoolean("is_pin_set", true);
                    editor.putBoolean("is_password_set", false);
                    editor.commit();
                    finish();
                    return;
                }
                pinTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                pinTextView.setText(getString(R.string.re_enter_text));
                pinLockView.resetPinLockView();
                // On a mismatch the activity finishes and starts again with its own intent. The
                // new instance starts with empty fields, so both rounds are repeated.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                Toast.makeText(context, "Pin don't match", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.set_select_pin), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
