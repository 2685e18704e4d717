/*
 * Shows a tutorial screen that animates a hand onto a switch, then the Got It button opens an
 * auto-start settings screen chosen by the caller. The caller passes a ComponentName in the
 * PACKAGE extra and a manufacturer string in MANUFACTURER. When the manufacturer matches oemName,
 * openAutoStartSettings tries a fixed chain of settings activities, ending at the app's details
 * page. After a successful launch, the HasAutoStartPermission preference is set and the activity
 * finishes.
 */
package com.fentalix.applocker.security.screen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.LockedAppStore;

public class CustomPermissionActivity extends AppCompatActivity {


    Button gotItButton;

    SwitchCompat tutorialSwitch;

    ImageView handImage;


    private TextView nameView;

    private AnimatorSet animations;

    /**
     * Filled from the PACKAGE extra when Got It is clicked, not in onCreate.
     */
    ComponentName targetComponent = null;

    /**
     * Filled from the MANUFACTURER extra at click time and compared to oemName ignoring case.
     */
    String manufacturer = null;

    private  final String oemName = "oppo";
    LockedAppStore prefs;

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75 a value
     * of 125 dp gives 2.75 × 125 + 0.5 = 344.25, which truncates to 344.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Tries each candidate activity in turn. launchComponent rethrows on failure, which falls into
     * the next catch, and the last resort is ACTION_APPLICATION_DETAILS_SETTINGS for this app's
     * own package.
     */
    private void openAutoStartSettings(Context context) {
        try {
            launchComponent(
                    context ,
                    "com.color.safecenter",
                    "com.color.safecenter.permission.startup.StartupAppListActivity"
            );
        } catch (Exception e) {
            e.printStackTrace();
            try {
                launchComponent(
                        context ,
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                );

            } catch (Exception ex) {
                ex.printStackTrace();
                try {

                    launchComponent(
                            context ,
                            "com.color.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"
                    );

                } catch (Exception exx) {
                    exx.printStackTrace();

                    try {

                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(localIntent);

                    } catch (Exception exxx) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Logs and then rethrows any launch failure, so the caller can move on to its next fallback.
     */
    private void launchComponent(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            context.startActivity(intent);
        } catch (Exception exxx) {
            exxx.printStackTrace();
            throw exxx;
        }
    }
    /**
     * Hides the hand, switch and name, then shifts the hand down by 125 dp and left by half that
     * (e.g. 344 px and −172 px). After a 700 ms delay the three views fade in over 250 ms while
     * the hand slides back over 600 ms. The listener unchecks the switch when the set starts and
     * checks it when the set ends.
     */
    private void startAnimations() {
        this.handImage.setAlpha(0.0f);
        this.tutorialSwitch.setAlpha(0.0f);
        this.nameView.setAlpha(0.0f);
        int offset = dpToPx(this, 125.0f);
        this.handImage.setTranslationY(offset);
        this.handImage.setTranslationX(-offset / 2);
        ObjectAnimator handFadeIn = ObjectAnimator.ofFloat(this.handImage, "alpha", 1.0f);
        ObjectAnimator nameFadeIn = ObjectAnimator.ofFloat(this.nameView, "alpha", 1.0f);
        ObjectAnimator switchFadeIn = ObjectAnimator.ofFloat(this.tutorialSwitch, "alpha", 1.0f);
        handFadeIn.setDuration(250);
        nameFadeIn.setDuration(250);
        switchFadeIn.setDuration(250);
        ObjectAnimator handSlideY = ObjectAnimator.ofFloat(this.handImage, "translationY", 0.0f);
        ObjectAnimator handSlideX = ObjectAnimator.ofFloat(this.handImage, "translationX", 0.0f);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(this, "rotationX", -60, 0.0f);
        handSlideY.setDuration(600);
        handSlideX.setDuration(600);
        rotation.setDuration(600);
        rotation.setInterpolator(new AccelerateInterpolator());
        this.animations = new AnimatorSet();
        this.animations.playTogether(switchFadeIn, nameFadeIn, handFadeIn, handSlideY, handSlideX);
        this.animations.setStartDelay(700);
        this.animations.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                CustomPermissionActivity.this.tutorialSwitch.setChecked(true);
            }

            public void onAnimationRepeat(Animator animator) {
                CustomPermissionActivity.this.tutorialSwitch.setChecked(false);
            }

            public void onAnimationStart(Animator animator) {
                CustomPermissionActivity.this.tutorialSwitch.setChecked(false);
            }
        });
        this.animations.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Back is ignored, so within the app the screen closes only through the button's finish().
     */
    @Override
    public void onBackPressed() {

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.d("OpenCustomPermission" ,"onCreate: ");

        // Translucent status and navigation bars let the layout draw behind the system bars; these
        // flags are available from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.tutorial_activity);
        // prefs is used by the click handler to record HasAutoStartPermission.
        prefs = LockedAppStore.newInstance(this);
        tutorialSwitch = findViewById(R.id.scSwitchTut);
        handImage = findViewById(R.id.ivImageHand);
        gotItButton = findViewById(R.id.btnGotIt);
        nameView = findViewById(R.id.tvName);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = getIntent();
                    // Extras are read when the button is clicked, so the intent must already carry
                    // PACKAGE and MANUFACTURER by then.
                    targetComponent = intent.getParcelableExtra("PACKAGE");
                    manufacturer = intent.getStringExtra("MANUFACTURER");
                    Log.d("Manufacturer" ,"onClick: "+manufacturer);
                    // This is set before the launch is attempted, so it stays true even if
                    // starting the target activity throws.
                    RuntimePermissionActivity.autoStartChecked = true;
                    if (targetComponent != null) {
                        // The matching manufacturer ignores targetComponent and uses the fixed
                        // activity chain in openAutoStartSettings instead.
                        if (manufacturer.equalsIgnoreCase(oemName)){
                            Log.d("Manufacturer" ,"onClick Auto Start OPPO: ");
                          openAutoStartSettings(CustomPermissionActivity.this);
                        }else {
                            Intent targetIntent = new Intent();
                            targetIntent.setComponent(targetComponent);
                            startActivity(targetIntent);
                        }

                    } else {
                        Log.d("Manufacturer" ,"onClick Component Null: ");
                    }
                    // Reached only when no exception was thrown above. An exception skips both
                    // this preference and finish(), and leaves the screen open.
                    prefs.setBooleanPref("HasAutoStartPermission",true);
                    finish();
                }catch (Exception e){
                    Log.d("AutoStartPermException" ,"onClick: "+e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        startAnimations();
    }


}
