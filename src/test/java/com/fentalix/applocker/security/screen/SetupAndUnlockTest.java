/*
 * Robolectric tests that drive the lock screens through their own views, drawing patterns, typing
 * on the PIN keypad, picking recovery questions and clicking buttons, then checking the toast,
 * label, next started screen and saved preferences. Preferences start empty in each test, so a
 * test seeds the keys a screen reads before starting it. A drawn pattern is saved as its dot
 * numbers 1 to 9 in drawing order, so dots 1, 2, 3, 6 become "1236".
 */
package com.fentalix.applocker.security.screen;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentalix.applocker.security.R;
import com.fentalix.applocker.security.Ui;
import com.takwolf.android.lock9.Lock9View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pattern setup, recovery setup, pattern unlock, PIN unlock, PIN setup, recovery, change pattern. */
@RunWith(RobolectricTestRunner.class)
public class SetupAndUnlockTest {

    /**
     * Reads a view's current text; the cast means the id must name a TextView or a subclass of it.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void patternSetupSavesAMatchingSecondDrawingAndOpensRecoverySetup() {
        PasswordSetActivity setup = Ui.start(PasswordSetActivity.class);
        Lock9View pattern = setup.findViewById(R.id.lockView);
        // Three dots give the patternLength toast while four are accepted, so a pattern needs at
        // least four dots.
        Ui.draw(pattern, 1, 2, 3);
        assertEquals(setup.getString(R.string.patternLength), ShadowToast.getTextOfLatestToast());
        Ui.draw(pattern, 1, 2, 3, 6);
        assertEquals(setup.getString(R.string.redrawpattern), text(setup, R.id.tvMail));
        // A differing second drawing (1239 against 1236) gives the wrongpattern toast and resets
        // the label to drawpattern, dropping the first drawing, so two fresh drawings follow.
        Ui.draw(pattern, 1, 2, 3, 9);
        assertEquals(setup.getString(R.string.wrongpattern), ShadowToast.getTextOfLatestToast());
        assertEquals(setup.getString(R.string.drawpattern), text(setup, R.id.tvMail));
        assertNull(Ui.next(setup));

        Ui.draw(pattern, 1, 2, 3, 6);
        Ui.draw(pattern, 1, 2, 3, 6);
        assertEquals("1236", Ui.prefs().getString("password", ""));
        assertEquals(PasswordRecoverSetActivity.class.getName(), Ui.next(setup));
    }

    @Test
    public void recoverySetupNeedsAQuestionAndAnAnswer() {
        PasswordRecoverSetActivity setup = Ui.start(PasswordRecoverSetActivity.class);
        EditText answer = setup.findViewById(R.id.edtAnswer);
        answer.setText("blue");
        // No question was picked, so confirm gives select_question even though an answer is filled
        // in.
        setup.findViewById(R.id.btnConfirm).performClick();
        assertEquals(setup.getString(R.string.select_question), ShadowToast.getTextOfLatestToast());

        ((Spinner) setup.findViewById(R.id.spQuestions)).setSelection(2);
        // Ui.idle() follows each setSelection before a click, so the screen has the new question
        // when confirm runs.
        Ui.idle();
        answer.setText("");
        setup.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please Enter Answer", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.next(setup));

        answer.setText("blue");
        setup.findViewById(R.id.btnConfirm).performClick();
        assertEquals(MainActivity.class.getName(), Ui.next(setup));
        assertEquals("blue", Ui.prefs().getString("answer", ""));
        // The spinner position is what gets stored: selection 2 is saved as question_number 2.
        assertEquals(2, Ui.prefs().getInt("question_number", 0));
        assertTrue(Ui.prefs().getBoolean("is_password_set", false));
        // Reading with a default of true proves that false was written, not left unset; the later
        // false-flag checks work the same way.
        assertFalse(Ui.prefs().getBoolean("is_pin_set", true));
    }

    @Test
    public void patternUnlockOpensMainScreenOnlyForTheSavedPattern() {
        Ui.prefs().edit().putString("password", "1236").commit();
        PasswordActivity unlock = Ui.start(PasswordActivity.class);
        // With no pattern_visible key saved, lvLine is hidden and input comes from lockView.
        assertEquals(View.GONE, unlock.findViewById(R.id.lvLine).getVisibility());
        Lock9View pattern = unlock.findViewById(R.id.lockView);
        Ui.draw(pattern, 1, 2);
        assertEquals(unlock.getString(R.string.patternLength), ShadowToast.getTextOfLatestToast());
        // Four dots pass the length check but 1235 is not the saved 1236, so no screen starts.
        Ui.draw(pattern, 1, 2, 3, 5);
        assertEquals(unlock.getString(R.string.wrongpattern), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.next(unlock));
        Ui.draw(pattern, 1, 2, 3, 6);
        assertEquals(MainActivity.class.getName(), Ui.next(unlock));

        // pattern_visible is a string, not a boolean; "false" makes the screen hide lockView and
        // read lvLine instead.
        Ui.prefs().edit().putString("pattern_visible", "false").commit();
        unlock = Ui.start(PasswordActivity.class);
        assertEquals(View.GONE, unlock.findViewById(R.id.lockView).getVisibility());
        Ui.draw(unlock.findViewById(R.id.lvLine), 1, 2, 3, 6);
        assertEquals(MainActivity.class.getName(), Ui.next(unlock));

        unlock = Ui.start(PasswordActivity.class);
        unlock.findViewById(R.id.btnPassword).performClick();
        assertEquals(PasswordRecoveryActivity.class.getName(), Ui.next(unlock));
    }

    @Test
    public void pinUnlockResetsOnAWrongPinAndOpensMainScreenOnTheRightOne() {
        Ui.prefs().edit().putString("pin", "1234").putString("pin_visible", "false").commit();
        PinnumberActivity unlock = Ui.start(PinnumberActivity.class);
        View keypad = unlock.findViewById(R.id.pinLockview);
        Ui.type(keypad, "1");
        // After one digit the field uses a password input type, so digits are masked when
        // pin_visible is "false".
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((TextView) unlock.findViewById(R.id.tvLock)).getInputType());
        // Digits 2, 3, 5 complete 1235, not 1234, so wrongPin shows and the field returns to its
        // prompt.
        Ui.type(keypad, "235");
        assertEquals(unlock.getString(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
        assertEquals("Enter Pin", text(unlock, R.id.tvLock));
        assertNull(Ui.next(unlock));

        // The keypad ignores digits once it holds four, so this entry counts only because the
        // screen cleared it after the wrong PIN.
        Ui.type(keypad, "1234");
        assertEquals(unlock.getString(R.string.pinSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), Ui.next(unlock));

        unlock = Ui.start(PinnumberActivity.class);
        unlock.findViewById(R.id.btnForgotpin).performClick();
        assertEquals(PasswordRecoveryActivity.class.getName(), Ui.next(unlock));
    }

    @Test
    public void pinSetupSavesOnlyTwoMatchingEntries() {
        PinnumberSetActivity setup = Ui.start(PinnumberSetActivity.class);
        View keypad = setup.findViewById(R.id.pinLockview);
        View done = setup.findViewById(R.id.ivDone);
        done.performClick();
        assertEquals("Password can not be blank", ShadowToast.getTextOfLatestToast());

        Ui.type(keypad, "1234");
        done.performClick();
        // The first entry is held, and both a toast and the label ask for it again.
        assertEquals(setup.getString(R.string.reentr_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(setup.getString(R.string.re_enter_text), text(setup, R.id.txtPinsetup));
        Ui.type(keypad, "4321");
        done.performClick();
        assertEquals("Pin don't match", ShadowToast.getTextOfLatestToast());
        // A mismatch restarts the setup screen itself and saves nothing.
        assertEquals(PinnumberSetActivity.class.getName(), Ui.next(setup));
        assertEquals("", Ui.prefs().getString("pin", ""));

        setup = Ui.start(PinnumberSetActivity.class);
        keypad = setup.findViewById(R.id.pinLockview);
        Ui.type(keypad, "1234");
        setup.findViewById(R.id.ivDone).performClick();
        Ui.type(keypad, "1234");
        setup.findViewById(R.id.ivDone).performClick();
        assertEquals("1234", Ui.prefs().getString("pin", ""));
        assertTrue(Ui.prefs().getBoolean("is_pin_set", false));
        assertFalse(Ui.prefs().getBoolean("is_password_set", true));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void recoveryClearsTheSavedCodeAndOpensItsSetup() {
        // PIN mode with question 2 and answer blue is seeded, so this run resets the PIN.
        Ui.prefs().edit().putInt("question_number", 2).putString("answer", "blue")
                .putBoolean("is_pin_set", true).putString("pin", "1234").commit();
        PasswordRecoveryActivity recovery = Ui.start(PasswordRecoveryActivity.class);
        Spinner questions = recovery.findViewById(R.id.spQuestions);
        EditText answer = recovery.findViewById(R.id.edtAnswer);
        View confirm = recovery.findViewById(R.id.btnConfirm);
        questions.setSelection(2);
        Ui.idle();
        confirm.performClick();
        assertEquals("Please Enter Answer", ShadowToast.getTextOfLatestToast());
        answer.setText("red");
        confirm.performClick();
        // A wrong answer, and below a wrong question, give the same select_question_not_match
        // toast.
        assertEquals(recovery.getString(R.string.select_question_not_match), ShadowToast.getTextOfLatestToast());
        questions.setSelection(1);
        Ui.idle();
        answer.setText("blue");
        // Clearing toasts first makes this check prove a new toast was shown, since the earlier
        // one had the same text.
        ShadowToast.reset();
        confirm.performClick();
        assertEquals(recovery.getString(R.string.select_question_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.next(recovery));

        questions.setSelection(2);
        Ui.idle();
        confirm.performClick();
        // In PIN mode a match sets pin to an empty string and the PIN flag to false, then opens
        // PIN setup; the default "x" shows the key was written, not removed.
        assertEquals(PinnumberSetActivity.class.getName(), Ui.next(recovery));
        assertEquals("", Ui.prefs().getString("pin", "x"));
        assertFalse(Ui.prefs().getBoolean("is_pin_set", true));

        // The step above left is_pin_set false, so with a saved password this run resets the
        // pattern.
        Ui.prefs().edit().putString("password", "1236").commit();
        recovery = Ui.start(PasswordRecoveryActivity.class);
        ((Spinner) recovery.findViewById(R.id.spQuestions)).setSelection(2);
        Ui.idle();
        ((EditText) recovery.findViewById(R.id.edtAnswer)).setText("blue ");
        recovery.findViewById(R.id.btnConfirm).performClick();
        assertEquals(PasswordSetActivity.class.getName(), Ui.next(recovery));
        assertEquals("", Ui.prefs().getString("password", "x"));

        recovery = Ui.start(PasswordRecoveryActivity.class);
        recovery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(recovery.isFinishing());
        recovery = Ui.start(PasswordRecoveryActivity.class);
        recovery.findViewById(R.id.btnCancel).performClick();
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void changePatternSavesTheNewPatternAndPatternMode() {
        // PIN mode is seeded so the test shows that saving a change switches to pattern mode.
        Ui.prefs().edit().putBoolean("is_pin_set", true).commit();
        PasswordChange change = Ui.start(PasswordChange.class);
        Lock9View pattern = change.findViewById(R.id.lockViews);
        Ui.draw(pattern, 7, 8, 9, 6);
        assertEquals(change.getString(R.string.redrawpattern), text(change, R.id.tvLockss));
        Ui.draw(pattern, 7, 8, 9);
        assertEquals(change.getString(R.string.patternLength), ShadowToast.getTextOfLatestToast());
        Ui.draw(pattern, 7, 8, 9, 5);
        assertEquals(change.getString(R.string.wrongpattern), ShadowToast.getTextOfLatestToast());
        // As in setup, a mismatch drops the first drawing, so two new matching drawings follow.
        assertNull(Ui.next(change));

        Ui.draw(pattern, 7, 8, 9, 6);
        Ui.draw(pattern, 7, 8, 9, 6);
        assertEquals("7896", Ui.prefs().getString("password", ""));
        assertTrue(Ui.prefs().getBoolean("is_password_set", false));
        assertFalse(Ui.prefs().getBoolean("is_pin_set", true));
        assertEquals(change.getString(R.string.changeSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), Ui.next(change));
    }
}
