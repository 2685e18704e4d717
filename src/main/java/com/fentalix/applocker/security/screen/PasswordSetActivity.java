/*
 * Runs a two-step pattern setup: the user draws a pattern, draws it again, and a matching pair is
 * saved before the screen moves on to recovery setup. onCreate reads the screen size first, then
 * initViews finds the views, scales them to that size and installs the pattern callback. The
 * callback tracks the current step in isFirstStep, isConfirming and firstPattern, and shows it on
 * the two-state progress bar.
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

import com.kofigyan.stateprogressbar.StateProgressBar;
import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;
import com.takwolf.android.lock9.Lock9View;

public class PasswordSetActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout progressContainer;

    private ImageView logoView;
    private int screenHeight;
    private int screenWidth;

    Lock9View lockView;
    StateProgressBar stateProgressBar;
    Context context;
    TextView statusText;
    String firstPattern = "";
    boolean isFirstStep = true;
    boolean isConfirming = false;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    /**
     * Reads the display size into screenHeight and screenWidth. If no WindowManager is returned,
     * the DisplayMetrics keep their zero defaults, and every size set later becomes zero.
     */
    private void loadScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    private void adjustLayoutHeights() {
        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progressContainer.getLayoutParams();
        // Each height is a percentage of the screen height, multiplied before the integer divide.
        // On a 1920 px high screen this gives 153 px here, then 384, 192 and 768 px.
        progressParams.height = screenHeight * 8 / 100;
        progressContainer.setLayoutParams(progressParams);

        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logoView.getLayoutParams();
        logoParams.height = screenHeight * 20 / 100;
        logoView.setLayoutParams(logoParams);

        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) statusText.getLayoutParams();
        statusParams.height = screenHeight * 10 / 100;
        statusText.setLayoutParams(statusParams);

        LinearLayout.LayoutParams patternParams = (LinearLayout.LayoutParams) lockView.getLayoutParams();
        patternParams.height = screenHeight * 40 / 100;
        // Each side margin is 10% of the width, the top margin 1% and the bottom margin 10% of the
        // height. On a 1080 x 1920 screen that is 108, 19, 108 and 192 px.
        patternParams.setMargins(screenWidth * 10 / 100, screenHeight / 100,
                screenWidth * 10 / 100, screenHeight * 10 / 100);
        lockView.setLayoutParams(patternParams);
    }

    private void initViews() {
        lockView = findViewById(R.id.lockView);
        statusText = findViewById(R.id.tvMail);
        logoView = findViewById(R.id.imgLogo);
        progressContainer = findViewById(R.id.llStateprogessbar);
        stateProgressBar = findViewById(R.id.stateProgressBar);

        // A failure while resizing, such as layout params that are not LinearLayout.LayoutParams,
        // is only logged. The preferences and the pattern callback below are still set up.
        try {
            adjustLayoutHeights();
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        lockView.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String patternCode) {
                if (patternCode.length() >= 4) {
                    if (isFirstStep) {
                        firstPattern = patternCode;
                        isFirstStep = false;
                        isConfirming = true;

                        statusText.setText(getResources().getString(R.string.redrawpattern));
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);

                    } else if (isConfirming) {
                        // In the confirm step, an exact match stores the pattern under "password"
                        // with apply, which writes in the background. The code then opens recovery
                        // setup and finishes, so back does not return here.
                        if (firstPattern.equals(patternCode)) {
                            editor.putString("password", firstPattern);
                            editor.apply();

                            Intent intent = new Intent(PasswordSetActivity.this, PasswordRecoverSetActivity.class);
                            startActivity(intent);
                            finish();
                        } else {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern), Toast.LENGTH_SHORT).show();
                            // A mismatch returns to the first step; firstPattern keeps its old
                            // value until the next valid draw overwrites it.
                            isFirstStep = true;
                            isConfirming = false;
                            stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                            statusText.setText(getResources().getString(R.string.drawpattern));
                        }
                    }
                } else {
                    // A draw of fewer than four characters only resets the bar and shows a toast.
                    // The step flags and firstPattern stay as they are, so during confirmation the
                    // next draw is still compared with firstPattern.
                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    Toast.makeText(context, getResources().getString(R.string.patternLength), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = PasswordSetActivity.this;
        setContentView(R.layout.activity_password_set);


        // This must run before initViews, because initViews resizes the views from screenHeight
        // and screenWidth.
        loadScreenMetrics();
        initViews();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
