/*
 * Shows the pattern lock screen and unlocks to MainActivity when the drawn code equals the
 * "password" value in the "MyPreferences" preferences. The layout holds two pattern views, and the
 * "pattern_visible" setting picks which one is shown and wired up. onCreate must create store
 * before initViews reads that setting. initViews must run before the sizing code, because that
 * code resizes the fields it fills in, each to a percentage of the screen's pixel height or width.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.takwolf.android.lock9.Lock9View;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ends up pointing at whichever of the two layout pattern views is left visible, so the sizing
     * in onCreate applies only to that view.
     */
    Lock9View lockView;
    Button button;
    LockedAppStore store;
    Context context;
    SharedPreferences prefs;
    ImageView appLogo;
    TextView tvLock;
    private int height;
    private int width;

    private void initViews() {
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        button = findViewById(R.id.btnPassword);
        appLogo = findViewById(R.id.ivLock);
        tvLock = findViewById(R.id.tvLock);
        // Only the text "false", in any case, selects the line-less view; any other value keeps
        // the lined one.
        String visible = store.getStringPref(this, "pattern_visible");
        if (visible.equalsIgnoreCase("false")) {
            lockView = findViewById(R.id.lockView);
            // The unused view is hidden before the field is reassigned, so exactly one pattern
            // view is visible.
            lockView.setVisibility(View.GONE);
            lockView = findViewById(R.id.lvLine);
        } else {
            lockView = findViewById(R.id.lvLine);
            lockView.setVisibility(View.GONE);
            lockView = findViewById(R.id.lockView);
        }
        lockView.setVisibility(View.VISIBLE);
        lockView.setKeepScreenOn(true);
        button.setOnClickListener(this);
        lockView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String patternCode) {
                // Codes shorter than four characters are rejected before any comparison is made.
                if (patternCode.length() >= 4) {
                    // With no stored password the default is "", which never equals a code of four
                    // or more characters, so unlocking cannot succeed then.
                    if (prefs.getString("password", "").equals(patternCode)) {
                        startActivity(new Intent(PasswordActivity.this, MainActivity.class));
                        Log.e("Log Time", "Password activity");
                        // Finishing removes the lock screen, so Back from MainActivity does not
                        // return to it.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.patternLength),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPassword) {
            startActivity(new Intent(PasswordActivity.this, PasswordRecoveryActivity.class));
            // The lock screen is closed, so leaving recovery does not come back to this screen.
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();
        store = LockedAppStore.newInstance(PasswordActivity.this);
        setContentView(R.layout.activity_password);
        initViews();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PasswordActivity.this.getSystemService(Context.WINDOW_SERVICE);

        // If the window service is null, the metrics keep their zero defaults and every computed
        // size below becomes 0.
        if (null != wm)
            wm.getDefaultDisplay().getMetrics(displaymetrics);


        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        // The cast requires the logo's parent to be a LinearLayout; any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appLogo.getLayoutParams();
        // Multiplying before dividing keeps integer precision; on a 1920 px tall screen, 22 * 1920
        // / 100 = 422 px.
        layoutParams.height = 22 * height / 100;
        layoutParams.setMargins(2 * width / 100, 2 * height / 100, 2 * width / 100, 1 * height /
                100);
        appLogo.setLayoutParams(layoutParams);


        LinearLayout.LayoutParams lockTextParams = (LinearLayout.LayoutParams) tvLock.getLayoutParams();
        lockTextParams.height = 6 * height / 100;
        tvLock.setLayoutParams(lockTextParams);


        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        buttonParams.height = 8 * height / 100;
        button.setLayoutParams(buttonParams);


        // Only the visible pattern view chosen in initViews is sized: 42% of the height, with side
        // margins of 10% of the width (108 px on a 1080 px wide screen).
        LinearLayout.LayoutParams patternParams = (LinearLayout.LayoutParams) lockView.getLayoutParams();
        patternParams.height = 42 * height / 100;
        patternParams.setMargins(10 * width / 100, 1 * height / 100, 10 * width / 100, 5 * height /
                100);
        lockView.setLayoutParams(patternParams);

    }


}
