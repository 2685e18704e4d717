/*
 * Recovers access by checking a security question and answer against the values saved in
 * "MyPreferences". The lock type is read once in init. On a match, only the credential of that
 * type, PIN or pattern password, is cleared, and the user is sent to the matching setup screen.
 * Cancel and the toolbar's home button leave the screen, and the email link opens a mail app when
 * one exists.
 */
package com.fentalix.applocker.security.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fentalix.applocker.security.BaseActivity;
import com.fentalix.applocker.security.R;

public class PasswordRecoveryActivity extends BaseActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    Spinner spQuestions;
    EditText edtAnswer;
    Button btnConfirm, btnCancel;
    TextView txtEmail;
    int posSelected = 0;
    /**
     * A snapshot of "is_pin_set" taken in init; later preference changes made elsewhere are not
     * reflected here.
     */
    private boolean isPinSet;

    private void init() {
        txtEmail = findViewById(R.id.txtEmail);
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        btnConfirm = findViewById(R.id.btnConfirm);
        spQuestions = findViewById(R.id.spQuestions);
        edtAnswer = findViewById(R.id.edtAnswer);
        btnCancel = findViewById(R.id.btnCancel);

        isPinSet = prefs.getBoolean("is_pin_set", false);
    }

    /**
     * Uses the same array and the same disabled prompt row as the setup screen, so spinner indices
     * line up with the stored "question_number".
     */
    public void setupQuestionSpinner() {
        String[] questinons = getResources().getStringArray(R.array.que_ans_array);

        ArrayAdapter spinneradapter = new ArrayAdapter<String>(this, R.layout.battery_spinner_item2,
                questinons) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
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
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Only the index is recorded; unlike the setup screen, the collapsed spinner's
                // text colour is not changed.
                posSelected = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    public void setupClickListeners() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This emptiness check is not trimmed, so a whitespace-only answer passes. It then
                // trims to "", which cannot equal the saved answer because the setup screen never
                // saves an empty one.
                if (posSelected == 0 || edtAnswer.getText().toString().isEmpty()) {
                    if (posSelected == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_question),
                                Toast.LENGTH_SHORT).show();
                    } else if (edtAnswer.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please Enter Answer",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The default of 0 means that, when no question was saved, no choice can
                    // match, since posSelected is non-zero at this point.
                    if (prefs.getInt("question_number", 0) == posSelected) {
                        // Exact, case-sensitive comparison with the trimmed input.
                        if (prefs.getString("answer", "")
                                .equals(edtAnswer.getText().toString().trim())) {
                            Intent intent;
                            // For example, with is_pin_set true the PIN is blanked and the user
                            // goes to PinnumberSetActivity; otherwise the password is blanked and
                            // the user goes to PasswordSetActivity.
                            if (isPinSet) {
                                editor.putBoolean("is_pin_set", false);
                                editor.putString("pin", "");
                                // commit writes synchronously, so the cleared values are on disk
                                // before the next screen starts.
                                editor.commit();
                                intent = new Intent(PasswordRecoveryActivity.this, PinnumberSetActivity.class);
                            } else {
                                editor.putBoolean("is_password_set", false);
                                editor.putString("password", "");
                                editor.commit();
                                intent = new Intent(PasswordRecoveryActivity.this, PasswordSetActivity.class);
                            }
                            startActivity(intent);
                            // Finishing removes recovery from the back stack once the credential
                            // has been reset.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_question_not_match),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_question_not_match),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves like the system Back press, closing the screen without changing
                // preferences.
                onBackPressed();
            }
        });

        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the
                // resolveActivity check skips startActivity when none is installed, avoiding
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@mail.example")); // only email app should handle this

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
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
        context = this.getApplicationContext();
        setContentView(R.layout.activity_password_recovery);
        Toolbar toolbarPasswordRecover = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarPasswordRecover);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        init();
        setupQuestionSpinner();
        setupClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
