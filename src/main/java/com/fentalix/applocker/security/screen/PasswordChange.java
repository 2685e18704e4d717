/*
 * Changes the unlock pattern in two steps: the user draws a new pattern, then draws it again to
 * confirm. The two callbacks, one per pattern view, share firstPattern, isFirstStep and
 * isConfirming, so the step reached carries over whichever view the user draws on. A confirmed
 * match writes the new password, sets "is_password_set" to true and "is_pin_set" to false,
 * commits, and opens MainActivity. onCreate measures the screen first, because init needs store
 * and layout sizing needs the views init finds, and callbacks are attached last.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kofigyan.stateprogressbar.StateProgressBar;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;
import com.takwolf.android.lock9.Lock9View;

public class PasswordChange extends AppCompatActivity {
    StateProgressBar stateProgressBar;
    /**
     * The lined and the line-less pattern views; init hides one of them according to
     * "pattern_visible".
     */
    Lock9View lockView, lineLessLockView;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    LinearLayout llProgress;
    ImageView appLogo;
    TextView tvLock;
    LockedAppStore store;
    Context context;

    /**
     * Holds the first valid drawing until the confirming draw compares against it; it is
     * overwritten on the next first step after a mismatch.
     */
    String firstPattern = "";
    /**
     * The two flags always change together in the callbacks: true/false while waiting for the
     * first draw, false/true while waiting for the confirmation.
     */
    boolean isFirstStep = true;
    boolean isConfirming = false;
    private int height;
    private int width;

    private void init() {
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        editor = prefs.edit();

        llProgress = findViewById(R.id.llStateprogress);
        appLogo = findViewById(R.id.imgLocks);
        tvLock = findViewById(R.id.tvLockss);
        lockView = findViewById(R.id.lockViews);
        lineLessLockView = findViewById(R.id.lockInvisiblelines);
        stateProgressBar = findViewById(R.id.stateProgressBar);
        // The progress bar starts on step ONE, which matches isFirstStep being true.
        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
        String visible = store.getStringPref(this, "pattern_visible");
        // show only the lock view that matches the line visibility setting
        Lock9View shown;
        if (visible.equalsIgnoreCase("false")) {
            lockView.setVisibility(View.GONE);
            shown = lineLessLockView;
        } else {
            lineLessLockView.setVisibility(View.GONE);
            shown = lockView;
        }
        shown.setVisibility(View.VISIBLE);


    }

    /**
     * Both pattern views are sized even though one is GONE. On a 2000 px tall screen the sizes are
     * 160 px for the progress bar, 400 px for the logo, 160 px for the status text and 800 px for
     * each pattern view.
     */
    private void adjustLayoutHeights() {
        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) llProgress.getLayoutParams();
        progressParams.height = 8 * height / 100;
        llProgress.setLayoutParams(progressParams);

        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) appLogo.getLayoutParams();
        logoParams.height = 20 * height / 100;
        logoParams.setMargins(0, 1 * height / 100, 0, 1 * height / 100);
        appLogo.setLayoutParams(logoParams);


        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) tvLock.getLayoutParams();
        statusParams.height = 8 * height / 100;
        tvLock.setLayoutParams(statusParams);


        LinearLayout.LayoutParams patternParams = (LinearLayout.LayoutParams) lockView.getLayoutParams();
        patternParams.height = 40 * height / 100;
        // Side margins are 10% of the width each, so the pattern view spans about 80% of the
        // screen width.
        patternParams.setMargins(10 * width / 100, 0, 10 * width / 100, 0);
        lockView.setLayoutParams(patternParams);

        LinearLayout.LayoutParams lineLessParams = (LinearLayout.LayoutParams) lineLessLockView.getLayoutParams();
        lineLessParams.height = 40 * height / 100;
        lineLessParams.setMargins(10 * width / 100, 0, 10 * width / 100, 0);
        lineLessLockView.setLayoutParams(lineLessParams);

    }


    /**
     * Must run after init, because it dereferences both pattern views, tvLock and
     * stateProgressBar.
     */
    public void initialise() {

        lockView.setKeepScreenOn(true);
        lineLessLockView.setKeepScreenOn(true);

        lockView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String patternCode) {
                // A too-short code resets only the progress bar. The flags and firstPattern stay
                // as they were, so during confirmation the stored first pattern is still the one
                // awaiting a match.
                if (patternCode.length() >= 4) {
                    if (isFirstStep) {
                        // The first valid draw is stored, and the prompt and progress bar advance
                        // to step TWO.
                        firstPattern = patternCode;
                        isFirstStep = false;
                        isConfirming = true;
                        tvLock.setText(getResources().getString(R.string.redrawpattern));
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    } else {
                        if (isConfirming) {
                            if (firstPattern.equals(patternCode)) {
                                // commit writes the three values synchronously before the activity
                                // navigates away and finishes.
                                editor.putBoolean("is_pin_set", false);
                                editor.putBoolean("is_password_set", true);
                                editor.putString("password", firstPattern);
                                editor.commit();
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                                startActivity(new Intent(PasswordChange.this, MainActivity.class));
                                Toast.makeText(context, "" + getResources().getString(R.string.changeSuccess),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern),
                                        Toast.LENGTH_SHORT).show();
                                // A mismatch discards the confirmation and returns to step ONE;
                                // the next valid draw replaces firstPattern.
                                isFirstStep = true;
                                isConfirming = false;
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                                tvLock.setText(getResources().getString(R.string.drawpattern));
                            }
                        }

                    }

                } else {
                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    Toast.makeText(context, getResources().getString(R.string.patternLength),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same state machine as the lined view's callback, except that a successful change shows
        // no toast.
        lineLessLockView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String patternCode) {
                if (patternCode.length() >= 4) {
                    if (isFirstStep) {
                        firstPattern = patternCode;
                        isFirstStep = false;
                        isConfirming = true;
                        tvLock.setText(getResources().getString(R.string.redrawpattern));
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    } else {
                        if (isConfirming) {
                            if (firstPattern.equals(patternCode)) {
                                editor.putBoolean("is_pin_set", false);
                                editor.putBoolean("is_password_set", true);
                                editor.putString("password", firstPattern);
                                editor.commit();
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                                startActivity(new Intent(PasswordChange.this, MainActivity.class));
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern),
                                        Toast.LENGTH_SHORT).show();
                                isFirstStep = true;
                                isConfirming = false;
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                                tvLock.setText(getResources().getString(R.string.drawpattern));
                            }
                        }

                    }

                } else {

                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    Toast.makeText(context, getResources().getString(R.string.patternLength),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Leaving here saves nothing; preferences change only after a confirmed match.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_content_password);
        context = this.getApplicationContext();
        store = LockedAppStore.newInstance(PasswordChange.this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PasswordChange.this.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(displaymetrics);


        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        // init must run before adjustLayoutHeights and initialise, since both use the views and
        // store that init sets up.
        init();
        adjustLayoutHeights();
        initialise();


    }
}
