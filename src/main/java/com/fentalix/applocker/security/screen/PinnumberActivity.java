/*
 * Unlocks with a stored PIN. Each digit change is echoed in the title view, masked or plain
 * according to the "pin_visible" setting, and a complete entry is compared with the "pin"
 * preference. A match opens MainActivity and closes this screen; a miss shows a toast and clears
 * the pad. onCreate calls initViews first because the sizing reads the logo and line views and the
 * visibility check reads prefsHelper.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.PinLockView;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;

public class PinnumberActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private PinLockView pinLockView;
    private SharedPreferences prefs;
    private LockedAppStore prefsHelper;
    private Button forgotPinButton;
    private TextView titleView;

    private boolean isPinHidden;

    private View lineView;
    private ImageView logoView;
    private int screenHeight;
    private int screenWidth;
    private String logTag = PinnumberActivity.class.getSimpleName();

    /**
     * Only the text "false", in any letter case, hides the digits; any other stored value shows
     * them. onPinChange reads the resulting flag on every change.
     */
    private void checkPinVisibility() {
        if (prefsHelper.getStringPref(context, "pin_visible").equalsIgnoreCase("false")) {
            Log.w(this.logTag, "Pin Switch off :Convert number into dot");
            this.isPinHidden = true;
            return;
        }

        this.isPinHidden = false;
        Log.w(this.logTag, "Pin Switch ON :Number Set Already");
    }

    private void loadScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (manager != null) {
            manager.getDefaultDisplay().getMetrics(metrics);
        }

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Resizing happens here, so this call needs logoView and lineView to be already found by
        // initViews.
        adjustLayout();
    }

    private void adjustLayout() {
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logoView.getLayoutParams();
        // The logo's width and height are 35% of the screen's width and height; on a 1080 x 1920
        // screen that is 378 x 672 px.
        logoParams.width = screenWidth * 35 / 100;
        logoParams.height = screenHeight * 35 / 100;
        logoView.setLayoutParams(logoParams);

        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) lineView.getLayoutParams();
        lineParams.setMargins(screenWidth * 30 / 100, 0, screenWidth * 30 / 100, 0);
        lineView.setLayoutParams(lineParams);
    }

    private void setPinListener() {
        pinLockView.setPinLockListener(new com.andrognito.pinlockview.PinLockListener() {
            @Override
            public void onEmpty() {
                // When the pad is cleared, the title returns to plain text so that the prompt is
                // not masked.
                titleView.setInputType(InputType.TYPE_CLASS_TEXT);

                titleView.setText(getString(R.string.enterPin));
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                if (isPinHidden) {
                    // The password variation masks the digits; plain text shows them.
                    titleView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {
                    titleView.setInputType(InputType.TYPE_CLASS_TEXT);

                }
                titleView.setText(intermediatePin);
            }

            @Override
            public void onComplete(String pin) {
                // The stored PIN is read again on every attempt, so a PIN saved by the setup
                // screen applies without recreating this one.
                if (prefs.getString("pin", "").equals(pin)) {
                    titleView.setText(pin);
                    Toast.makeText(context, getString(R.string.pinSuccess), Toast.LENGTH_SHORT).show();
                    // finish follows the start, so back from MainActivity does not return to this
                    // lock screen.
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                } else {
                    Toast.makeText(context, getString(R.string.wrongPin), Toast.LENGTH_SHORT).show();
                    // A wrong PIN restores a plain "Enter Pin" title, and resetPinLockView then
                    // clears the digits for a new try.
                    titleView.setInputType(InputType.TYPE_CLASS_TEXT);
                    titleView.setText("Enter Pin");
                    pinLockView.resetPinLockView();
                }
            }
        });
    }

    private void setClickListeners() {
        forgotPinButton.setOnClickListener(this);

    }

    private void initViews() {
        context = this;
        titleView = findViewById(R.id.tvLock);

        forgotPinButton = findViewById(R.id.btnForgotpin);
        pinLockView = findViewById(R.id.pinLockview);
        logoView = findViewById(R.id.ivLogo);
        lineView = findViewById(R.id.lineView);
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        prefsHelper = LockedAppStore.newInstance(context);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnForgotpin) {
            // Recovery replaces this screen; finish keeps it off the back stack.
            startActivity(new Intent(PinnumberActivity.this, PasswordRecoveryActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinnumber);
        initViews();
        loadScreenMetrics();
        setClickListeners();
        checkPinVisibility();
        setPinListener();
    }
}
