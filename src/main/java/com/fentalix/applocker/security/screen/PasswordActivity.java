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

    Lock9View d;
    Button button;
    LockedAppStore store;
    Context c;
    SharedPreferences prefs;
    ImageView appLogo;
    TextView tvLock;
    private int height;
    private int width;

    private void initW() {
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        button = (Button) findViewById(R.id.btnPassword);
        appLogo = (ImageView) findViewById(R.id.ivLock);
        tvLock = (TextView) findViewById(R.id.tvLock);
        String visible = store.getStringPref(this, "pattern_visible");
        if (visible.equalsIgnoreCase("false")) {
            d = (Lock9View) findViewById(R.id.lockView);
            d.setVisibility(View.GONE);
            d = (Lock9View) findViewById(R.id.lvLine);
        } else {
            d = (Lock9View) findViewById(R.id.lvLine);
            d.setVisibility(View.GONE);
            d = (Lock9View) findViewById(R.id.lockView);
        }
        d.setVisibility(View.VISIBLE);
        d.setKeepScreenOn(true);
        button.setOnClickListener(this);
        d.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String s) {
                if (s.length() >= 4) {
                    if (prefs.getString("password", "").equals(s)) {
                        startActivity(new Intent(PasswordActivity.this, MainActivity.class));
                        Log.e("Log Time", "Password activity");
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
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this.getApplicationContext();
        store = LockedAppStore.newInstance(PasswordActivity.this);
        setContentView(R.layout.activity_password);
        initW();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PasswordActivity.this.getSystemService(Context.WINDOW_SERVICE);

        if (null != wm)
            wm.getDefaultDisplay().getMetrics(displaymetrics);


        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appLogo.getLayoutParams();
        layoutParams.height = 22 * height / 100;
        layoutParams.setMargins(2 * width / 100, 2 * height / 100, 2 * width / 100, 1 * height /
                100);
        appLogo.setLayoutParams(layoutParams);


        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tvLock.getLayoutParams();
        layoutParams1.height = 6 * height / 100;
        tvLock.setLayoutParams(layoutParams1);


        RelativeLayout.LayoutParams layoutParams101 = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams101.height = 8 * height / 100;
        button.setLayoutParams(layoutParams101);


        LinearLayout.LayoutParams layoutParams10 = (LinearLayout.LayoutParams) d.getLayoutParams();
        layoutParams10.height = 42 * height / 100;
        layoutParams10.setMargins(10 * width / 100, 1 * height / 100, 10 * width / 100, 5 * height /
                100);
        d.setLayoutParams(layoutParams10);

    }


}
