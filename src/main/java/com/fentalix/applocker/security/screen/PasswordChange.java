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
    Lock9View d, e;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    LinearLayout llProgress;
    ImageView appLogo;
    TextView tvLock;
    LockedAppStore store;
    Context c;

    String check = "";
    boolean frstPtrn = true;
    boolean cnfrmPtrn = false;
    private int height;
    private int width;

    private void init() {
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        editor = prefs.edit();

        llProgress = (LinearLayout) findViewById(R.id.llStateprogress);
        appLogo = (ImageView) findViewById(R.id.imgLocks);
        tvLock = (TextView) findViewById(R.id.tvLockss);
        d = (Lock9View) findViewById(R.id.lockViews);
        e = (Lock9View) findViewById(R.id.lockInvisiblelines);
        stateProgressBar = (StateProgressBar) findViewById(R.id.stateProgressBar);
        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
        String visible = store.getStringPref(this, "pattern_visible");
        // show only the lock view that matches the line visibility setting
        Lock9View shown;
        if (visible.equalsIgnoreCase("false")) {
            d.setVisibility(View.GONE);
            shown = e;
        } else {
            e.setVisibility(View.GONE);
            shown = d;
        }
        shown.setVisibility(View.VISIBLE);


    }

    private void setWdth() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llProgress.getLayoutParams();
        layoutParams.height = 8 * height / 100;
        llProgress.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) appLogo.getLayoutParams();
        layoutParams2.height = 20 * height / 100;
        layoutParams2.setMargins(0, 1 * height / 100, 0, 1 * height / 100);
        appLogo.setLayoutParams(layoutParams2);


        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) tvLock.getLayoutParams();
        layoutParams3.height = 8 * height / 100;
        tvLock.setLayoutParams(layoutParams3);


        LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) d.getLayoutParams();
        layoutParams4.height = 40 * height / 100;
        layoutParams4.setMargins(10 * width / 100, 0, 10 * width / 100, 0);
        d.setLayoutParams(layoutParams4);

        LinearLayout.LayoutParams layoutParams5 = (LinearLayout.LayoutParams) e.getLayoutParams();
        layoutParams5.height = 40 * height / 100;
        layoutParams5.setMargins(10 * width / 100, 0, 10 * width / 100, 0);
        e.setLayoutParams(layoutParams5);

    }


    public void initialise() {

        d.setKeepScreenOn(true);
        e.setKeepScreenOn(true);

        d.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String s) {
                if (s.length() >= 4) {
                    if (frstPtrn) {
                        check = s;
                        frstPtrn = false;
                        cnfrmPtrn = true;
                        tvLock.setText(getResources().getString(R.string.redrawpattern));
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    } else {
                        if (cnfrmPtrn) {
                            if (check.equals(s)) {
                                editor.putBoolean("is_pin_set", false);
                                editor.putBoolean("is_password_set", true);
                                editor.putString("password", check);
                                editor.commit();
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                                startActivity(new Intent(PasswordChange.this, MainActivity.class));
                                Toast.makeText(c, "" + getResources().getString(R.string.changeSuccess),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern),
                                        Toast.LENGTH_SHORT).show();
                                frstPtrn = true;
                                cnfrmPtrn = false;
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                                tvLock.setText(getResources().getString(R.string.drawpattern));
                            }
                        }

                    }

                } else {
                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    Toast.makeText(c, getResources().getString(R.string.patternLength),
                            Toast.LENGTH_SHORT).show();
                    ;
                }
            }
        });

        e.setCallBack(new Lock9View.CallBack() {
            @Override
            public void onFinish(String s) {
                if (s.length() >= 4) {
                    if (frstPtrn) {
                        check = s;
                        frstPtrn = false;
                        cnfrmPtrn = true;
                        tvLock.setText(getResources().getString(R.string.redrawpattern));
                        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);
                    } else {
                        if (cnfrmPtrn) {
                            if (check.equals(s)) {
                                editor.putBoolean("is_pin_set", false);
                                editor.putBoolean("is_password_set", true);
                                editor.putString("password", check);
                                editor.commit();
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);
                                startActivity(new Intent(PasswordChange.this, MainActivity.class));
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpattern),
                                        Toast.LENGTH_SHORT).show();
                                frstPtrn = true;
                                cnfrmPtrn = false;
                                stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                                tvLock.setText(getResources().getString(R.string.drawpattern));
                            }
                        }

                    }

                } else {

                    stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.ONE);
                    Toast.makeText(c, getResources().getString(R.string.patternLength),
                            Toast.LENGTH_SHORT).show();
                    ;
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_content_password);
        c = this.getApplicationContext();
        store = LockedAppStore.newInstance(PasswordChange.this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PasswordChange.this.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(displaymetrics);


        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        init();
        setWdth();
        initialise();


    }
}
