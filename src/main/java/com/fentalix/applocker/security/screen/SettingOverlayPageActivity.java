/*
 * Shows a hint page that demonstrates, with an animated finger image, how to grant a permission on
 * the screen beneath it. onCreate inflates the layout, fixes portrait orientation, binds the
 * views, builds the hint and then attaches the dismiss handlers. showPermissionHint picks one of
 * two presentations from AppListAdapter.isMiuiDevice(). The first shows the POP_UP_TEXT extra with
 * a close icon and a vertical finger motion. The second shows the PERM_TEXT extra with a switch
 * that turns itself on and a horizontal finger slide. The screen size is read into fields once,
 * and both delayed animations read those fields 1.5 seconds later.
 */
package com.fentalix.applocker.security.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.adapter.AppListAdapter;

public class SettingOverlayPageActivity extends Activity {

    /**
     * Set in onCreate before showPermissionHint runs, because readScreenSize dereferences it.
     */
    private Context context;
    /**
     * Pixel size of the default display, filled by readScreenSize; if the window service is null
     * both stay 0 and the finger animations move by 0 pixels.
     */
    private int screenHeight,screenWidth;
    TextView logoText;
    ImageView closeIcon;
    SwitchCompat permissionSwitch;
    ImageView fingerImage;

    /**
     * Must run before showPermissionHint, which dereferences all four fields.
     */
    private void bindViews() {
        logoText = findViewById(R.id.txtLogo);
        closeIcon = findViewById(R.id.ivCloseicon);
        permissionSwitch = findViewById(R.id.sbTogglepermission);
        fingerImage = findViewById(R.id.imgFinger);
    }

    private void bindClickListeners() {
          // Tapping anywhere on the root layout dismisses the page with the same slide-down exit
          // that onBackPressed uses.
          findViewById(R.id.llParent).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  finish();
                  overridePendingTransition(R.anim.noanimation, R.anim.slidedown);
              }
          });

        // This button finishes without overridePendingTransition, so the platform's default exit
        // transition plays.
        findViewById(R.id.btnPermissionclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void readScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    public void showPermissionHint() {
        fingerImage.setVisibility(View.GONE);
        readScreenSize();

        if (AppListAdapter.isMiuiDevice()) {
            String type = getIntent().getStringExtra("POP_UP_TEXT");
            TextView tvPerm = findViewById(R.id.tvPerm);
            // The empty-string concatenation turns a missing extra into the text null instead of
            // passing null to setText.
            tvPerm.setText("" + type);
            // Removes every compound drawable from the logo text, because this variant shows the
            // close icon instead.
            logoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            logoText.setText(getString(R.string.display_popup));
            permissionSwitch.setVisibility(View.GONE);
            closeIcon.setVisibility(View.VISIBLE);

            // The finger is hidden first and appears only after 1500 ms, so the user sees the page
            // before the gesture starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerImage.setVisibility(View.VISIBLE);
                    // The motion runs from 3% of the screen height above the start position to 3%
                    // below it; with a height of 2000 px it goes from -60 to +60 px.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, -screenHeight * 3 / 100, screenHeight * 3 / 100);

                    animation.setDuration(500);
                    // Keeps the finger at its end position after the 500 ms run instead of letting
                    // it snap back.
                    animation.setFillAfter(true);

                    fingerImage.startAnimation(animation);
                }
            }, 1500);

        } else {

            String type = getIntent().getStringExtra("PERM_TEXT");
            TextView tvPerm = findViewById(R.id.tvPerm);
            tvPerm.setText("" + type);
            closeIcon.setVisibility(View.GONE);
            permissionSwitch.setVisibility(View.VISIBLE);
            permissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
            // The switch ignores touch and focus, so the delayed setChecked(true) is the only way
            // it flips.
            permissionSwitch.setClickable(false);
            permissionSwitch.setFocusable(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The switch turns on at the moment the finger appears, which demonstrates the
                    // state the user should set.
                    permissionSwitch.setChecked(true);
                    fingerImage.setVisibility(View.VISIBLE);
                    // The slide starts 8% of the width to the left and stays 3% of the height
                    // down; with 1080x2000 px it moves x from -86 to 0 at y = 60.
                    TranslateAnimation animation = new TranslateAnimation(-screenWidth * 8 / 100, 0, screenHeight * 3 / 100, screenHeight * 3 / 100);

                    animation.setDuration(500);
                    animation.setFillAfter(true);

                    fingerImage.startAnimation(animation);
                }
            }, 1500);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.noanimation, R.anim.slidedown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_overlaypage);
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        bindViews();

        showPermissionHint();

        bindClickListeners();
    }

}
