/*
 * Lets the user choose a security question and an answer for later password recovery. The
 * spinner's first entry is a prompt that cannot be picked, so a real choice is any index from 1
 * up. Confirm saves the trimmed answer and the question's index as "question_number", marks the
 * password as set and the PIN as not set, and opens MainActivity. PasswordRecoveryActivity later
 * compares against these stored values.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kofigyan.stateprogressbar.StateProgressBar;
import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;

public class PasswordRecoverSetActivity extends BaseActivity implements View.OnClickListener {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    Spinner spQuestions;
    EditText edtAnswer;
    Button btnConfirm;
    StateProgressBar progressBar;
    ImageView appLogo;
    LinearLayout llCenter, llState;
    /**
     * Index into que_ans_array; 0 means the prompt row is still showing, that is, no question has
     * been chosen.
     */
    int posSelected = 0;
    private int height;

    private void adjustLayoutHeights() {
        RelativeLayout.LayoutParams stateParams = (RelativeLayout.LayoutParams) llState.getLayoutParams();
        // The three heights, 15%, 20% and 65%, add up to the full screen height; at 1600 px they
        // are 240, 320 and 1040 px.
        stateParams.height = 15 * height / 100;
        llState.setLayoutParams(stateParams);

        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) appLogo.getLayoutParams();
        logoParams.height = 20 * height / 100;
        appLogo.setLayoutParams(logoParams);

        RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) llCenter.getLayoutParams();
        centerParams.height = 65 * height / 100;
        llCenter.setLayoutParams(centerParams);
    }

    private void init() {
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        llState = findViewById(R.id.llState);
        llCenter = findViewById(R.id.llCenter);
        appLogo = findViewById(R.id.appLogo);

        btnConfirm = findViewById(R.id.btnConfirm);
        spQuestions = findViewById(R.id.spQuestions);
        edtAnswer = findViewById(R.id.edtAnswer);
        progressBar = findViewById(R.id.stateProgressbar);
        // Progress is shown on step THREE here.
        progressBar.setCurrentStateNumber(StateProgressBar.StateNumber.THREE);

        btnConfirm.setOnClickListener(this);


        String[] questinons = getResources().getStringArray(R.array.que_ans_array);

        ArrayAdapter spinneradapter = new ArrayAdapter<String>(this, R.layout.battery_spinner_item2,
                questinons) {
            @Override
            public boolean isEnabled(int position) {
                // Disabling row 0 means the prompt can be shown but never picked from the
                // dropdown, so posSelected stays 0 until the user makes a real choice.
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // super handles inflating and reusing rows; the cast requires each dropdown row to
                // be a TextView.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.BLUE);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };


        spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spQuestions.setAdapter(spinneradapter);

        spQuestions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Recolours the item shown in the collapsed spinner white and records its index; the
            // listener also fires for the initial position 0.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                posSelected = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            // The answer is trimmed, so a whitespace-only answer counts as empty. The question is
            // checked first, so only one toast appears per click.
            if (posSelected == 0 || edtAnswer.getText().toString().trim().isEmpty()) {
                if (posSelected == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_question),
                            Toast.LENGTH_SHORT).show();
                } else if (edtAnswer.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please Enter Answer",
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // Each apply queues the edits made so far for an asynchronous write; all three
                // values go to the same "MyPreferences" file.
                editor.putBoolean("is_password_set", true);
                editor.putBoolean("is_pin_set", false);
                editor.apply();
                // The answer is saved trimmed; recovery also trims its input, so surrounding
                // spaces never affect matching.
                editor.putString("answer", edtAnswer.getText().toString().trim());
                editor.apply();
                // The index is stored, not the question text, so matching depends on que_ans_array
                // keeping the same order.
                editor.putInt("question_number", posSelected);
                editor.apply();
                Log.e("Log", "passwordpassword recovery activity");
                startActivity(new Intent(PasswordRecoverSetActivity.this, MainActivity.class));
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recover_set);
        context = PasswordRecoverSetActivity.this;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PasswordRecoverSetActivity.this.getSystemService(Context.WINDOW_SERVICE);

        if (null != wm)
            wm.getDefaultDisplay().getMetrics(displaymetrics);


        height = displaymetrics.heightPixels;
        init();
        adjustLayoutHeights();


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
