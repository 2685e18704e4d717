/*
 * Runs the entry screen and routes the user onward from it. onResume picks the layout from
 * AppPreferences.isSplashFirstRun. On a false result it shows the start layout, whose debounced
 * button goes straight to RuntimePermissionActivity. On a true result it shows a loading layout,
 * reveals progress after 2500 ms and checks permissions 4000 ms later. If the overlay or
 * usage-access check fails, the flow goes to RuntimePermissionActivity. Otherwise it opens the
 * PIN, password or password-setup screen according to flags in SharedPreferences. All delayed
 * steps share one Handler, which onPause clears. The agreement text gets a clickable, coloured
 * span that opens the policy document when connectivity is available.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Utils.AppConstants;
import com.fentalix.applocker.security.Utils.AppPreferences;
import com.fentalix.applocker.security.Utils.ApplicationClass;

/*
 This class is used for showing Splash screen on app opening.
 */
public class SplashActivity extends BaseActivity{
  Context context;
  RelativeLayout mainLayout;
  LinearLayout mainLayoutTwo;
  TextView lockNameText;
  private TextView policyText;
  SharedPreferences prefs;
  Button startButton;
  /**
   * Time of the last accepted start-button tap on the elapsedRealtime clock; it starts at 0, so
   * the first tap is always accepted.
   */
  private long lastClickTime;
  private RelativeLayout progressLayout;
  /**
   * passwordSet and pinSet are written only by openNextScreen; onActivityResult reads the stored
   * values and does not reread preferences.
   */
  private boolean passwordSet = false;
  private boolean pinSet;
  /**
   * A single handler lets onPause cancel both pending stages with one
   * removeCallbacksAndMessages(null).
   */
  private final Handler handler = new Handler();

  /**
   * The second stage fires 4000 ms after the progress appears, which is 6500 ms after onResume in
   * total.
   */
  private void scheduleSplashEnd() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        checkOverlayPermission();
        progressLayout.setVisibility(View.GONE);
      }
    }, 4000);
  }

  private void checkOverlayPermission() {
    // On API levels below 23 the overlay check is skipped, and the flow moves straight on to the
    // usage-access check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
      openRuntimePermission();
    } else {
      checkUsageAccess();
    }
  }
  private void checkUsageAccess() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppConstants.hasUsageStatsPermission(context)) {
      openRuntimePermission();
    } else {
      openNextScreen();
    }
  }
  private void openRuntimePermission() {
    // Sets the SPLASH_FIRST flag before leaving the screen.
    AppPreferences.getInstance(context).setFlag("SPLASH_FIRST", true);
    Intent intent = new Intent(SplashActivity.this, RuntimePermissionActivity.class);
    // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the permission
    // screen cannot return here.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }
  private void openNextScreen() {
    prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    passwordSet = prefs.getBoolean("is_password_set", false);

    pinSet = prefs.getBoolean("is_pin_set", false);
    Intent targetScreen;
    // PIN takes precedence: if both flags are true the PIN screen opens, and if neither is set the
    // password-setup screen opens.
    if (pinSet) {
      targetScreen = new Intent(context, PinnumberActivity.class);
    } else if (passwordSet) {
      targetScreen = new Intent(context, PasswordActivity.class);
    } else {
      targetScreen = new Intent(context, PasswordSetActivity.class);
    }
    startActivity(targetScreen);
    finish();
  }
  private void setupPolicyText() {
    // Puts the policy title in place of the IDS_PRIVACY_POLICY placeholder, so the span search
    // below can find it in the sentence.
    String agreementText = getString(R.string.privacy_policy_agree)
            .replace("IDS_PRIVACY_POLICY", getResources().getString(R.string.menu_two));
    SpannableString ss = new SpannableString(agreementText);

    String text = getString(R.string.menu_two);

    ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        // Without connectivity a toast is shown instead of starting the browser intent.
        if (isInternetAvailable(context)) {
          Uri uri = Uri.parse(
                  "https://docs.google.com/document/d/e/DOCUMENT_ID/pub");
          Intent i = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(i);
        } else {
          Toast.makeText(
                  SplashActivity.this, "" + getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
      }
    };
    // The start index comes from a case-insensitive search; if the title starts at index 15 and is
    // 14 characters long, the span covers indices 15 to 29.
    ss.setSpan(clickableSpan, agreementText.toLowerCase().indexOf(text.toLowerCase()),
            agreementText.toLowerCase().indexOf(text.toLowerCase()) + text.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(
            new ForegroundColorSpan(ContextCompat.getColor(context, R.color.md_yellow_600)),
            agreementText.toLowerCase().indexOf(text.toLowerCase()),
            agreementText.toLowerCase().indexOf(text.toLowerCase()) + text.length(),
            0);

    ss.setSpan(new UnderlineSpan(), agreementText.indexOf(text), agreementText.indexOf(text) + text.length(), 0);
    // LinkMovementMethod is required for taps to reach the ClickableSpan.
    policyText.setMovementMethod(LinkMovementMethod.getInstance());
    policyText.setText(ss);
  }
  public void bindViews() {
    mainLayout = findViewById(R.id.llMain);
    mainLayoutTwo = findViewById(R.id.llMaintwo);
    progressLayout = findViewById(R.id.progress_lay);
    lockNameText = findViewById(R.id.txtLockname);
    policyText = findViewById(R.id.tvAgreepolicy);
    startButton = findViewById(R.id.btnStart);
  }
  public void setupStartButton() {

    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before the debounce check, so even ignored taps set it.
        ApplicationClass.lockEnabled = true;
        // Taps within 3000 ms of the last accepted tap are dropped: a tap at 10000 ms followed by
        // one at 11500 ms gives 1500 < 3000, so the second is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
          return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        openRuntimePermission();
      }
    });
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // On API 23 and above the screen finishes for this request code whether or not the
      // permission was granted; on lower levels nothing happens.
      case 1011:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!Settings.canDrawOverlays(context)) {
            // SYSTEM_ALERT_WINDOW permission not granted
          } else {
            Intent intentNext;
            if (pinSet) {
              intentNext = new Intent(context, PinnumberActivity.class);
            } else if (passwordSet) {
              intentNext = new Intent(context, PasswordActivity.class);
            } else {
              intentNext = new Intent(context, PasswordSetActivity.class);
            }
            startActivity(intentNext);
          }
          finish();
        }
        break;
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splashscreen);
    context=this;
    // Initialize the views
    bindViews();

    setupPolicyText();
    // Setup the start button's click listener
    setupStartButton();
  }
  @Override
  protected void onResume(){
    super.onResume();
    // A false result shows the start-button layout; a true result runs the timed loading flow.
    if(!AppPreferences.getInstance(context).isSplashFirstRun(context)) {
      mainLayout.setVisibility(View.VISIBLE);
      mainLayoutTwo.setVisibility(View.GONE);
    }else{
      // Cleared while the loading flow runs; only the start button sets it back to true.
      ApplicationClass.lockEnabled = false;
      mainLayout.setVisibility(View.GONE);
      mainLayoutTwo.setVisibility(View.VISIBLE);
      /*
      Show the loading progress, then continue to the next screen
       */
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Progress appears 2500 ms after onResume, and scheduleSplashEnd then queues the
          // permission check.
          progressLayout.setVisibility(View.VISIBLE);
          scheduleSplashEnd();
        }
      }, 2500);
    }
  }
  @Override
  protected void onPause(){
    super.onPause();
    // Drops the pending loading flow; the next onResume posts it again.
    handler.removeCallbacksAndMessages(null);
  }
}
