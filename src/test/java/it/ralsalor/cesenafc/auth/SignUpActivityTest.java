/*
 * Tests of plain sign-up. One test takes valid fields through the date picker and the privacy
 * consent to the confirmation screen, then logs in with the new account and checks the profile in
 * preferences. The other test first breaks one field rule per attempt, checking that each is
 * refused on the screen with no activity started, and then tries an email that is already
 * registered, which the backend refuses at consent. fill and pickDate are shared with
 * FacebookLoginTest.
 */
package it.ralsalor.cesenafc.auth;

import static it.ralsalor.cesenafc.auth.AuthActivityTest.follow;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void signUpGoesThroughConsentToTheConfirmationAndTheAccountLogsIn() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fill(signUp, "Luca", "Bassi", "luca.bassi@example.com", "Bianconero7", "Bianconero7");
        // Month 4 is May, since months count from 0, so the field shows 20/05/1995 and the profile
        // stores 1995-05-20T00:00:00.
        pickDate(signUp, 1995, 4, 20);
        assertEquals("20/05/1995", ((TextView) signUp.findViewById(R.id.tvBirthDate)).getText().toString());
        signUp.findViewById(R.id.bContinueRegistration).performClick();

        PrivacyActivity privacy = follow(signUp, PrivacyActivity.class);
        ((CheckBox) privacy.findViewById(R.id.cAgreeStepA)).setChecked(true);
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        // Reaching SignUpConfirmationActivity after consent means the account was created, so the
        // login below can use it.
        follow(privacy, SignUpConfirmationActivity.class);

        // The login fills preferences with the new profile, and the assertions read that profile
        // back.
        AppRun.login(privacy, "luca.bassi@example.com", "Bianconero7");
        assertEquals("Luca", Preferences.getProfileFirstName(privacy));
        assertEquals("Bassi", Preferences.getProfileLastName(privacy));
        assertEquals("1995-05-20T00:00:00", Preferences.getProfileBirthdate(privacy));
    }

    @Test
    public void theFieldRulesComeFirstAndAnEmailAlreadyUsedIsRefused() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Each attempt breaks one rule in turn: all fields empty, a missing surname, a password
        // with no capital letter, a password with number and capital but only 3 characters,
        // passwords that differ, and an email with no top-level part.
        continueWith(signUp, "", "", "", "", "", R.string.all_fields_mandatory);
        continueWith(signUp, "Luca", "", "luca.bassi@example.com", "Bianconero7", "Bianconero7", R.string.all_fields_mandatory);
        continueWith(signUp, "Luca", "Bassi", "luca.bassi@example.com", "bianconero7", "bianconero7", R.string.password_need_number_and_capitalletter);
        continueWith(signUp, "Luca", "Bassi", "luca.bassi@example.com", "Bc7", "Bc7", R.string.password_too_short);
        continueWith(signUp, "Luca", "Bassi", "luca.bassi@example.com", "Bianconero7", "Bianconero8", R.string.password_matching_failed);
        continueWith(signUp, "Luca", "Bassi", "luca.bassi@example", "Bianconero7", "Bianconero7", R.string.email_mandatory);
        // None of the refused attempts started another screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());

        AppRun.messageGone();
        // This email passes every local rule, but the account already exists, so the refusal only
        // comes at consent.
        fill(signUp, "Mario", "Rossi", "mario.rossi@example.com", "Bianconero7", "Bianconero7");
        signUp.findViewById(R.id.bContinueRegistration).performClick();
        PrivacyActivity privacy = follow(signUp, PrivacyActivity.class);
        ((CheckBox) privacy.findViewById(R.id.cAgreeStepA)).setChecked(true);
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        // The backend's refusal shows the error message, keeps the agree button visible and starts
        // no screen.
        assertTrue(AppRun.until(() -> shows(privacy, privacy.getString(R.string.error)), 30));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.rlAgreePrivacyButton).getVisibility());
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }

    private static void continueWith(SignUpActivity signUp, String name, String surname, String email, String password, String repeat, int message) {
        // The popup container is looked up before the tap, and its texts are searched for the
        // expected message.
        ViewGroup popups = signUp.findViewById(R.id.rlPopupDialog);
        AppRun.messageGone();
        fill(signUp, name, surname, email, password, repeat);
        signUp.findViewById(R.id.bContinueRegistration).performClick();
        // the message alone: an earlier attempt's message is not kept
        assertTrue(signUp.getString(message), AppRun.until(() -> AppRun.texts(popups).contains(signUp.getString(message)), 5));
    }

    static void fill(SignUpActivity signUp, String name, String surname, String email, String password, String repeat) {
        ((TextView) signUp.findViewById(R.id.etName)).setText(name);
        ((TextView) signUp.findViewById(R.id.etSurname)).setText(surname);
        ((TextView) signUp.findViewById(R.id.etEmail)).setText(email);
        ((TextView) signUp.findViewById(R.id.etPassword)).setText(password);
        ((TextView) signUp.findViewById(R.id.etRepeatPassword)).setText(repeat);
    }

    /** Taps the birth date and picks a day in the date picker it opens (month from 0). */
    static void pickDate(Activity activity, int year, int month, int day) {
        // Tapping the birth date opens a DatePickerDialog, which is taken as the latest dialog
        // shown.
        activity.findViewById(R.id.tvBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button applies the date; idling the main looper then runs any posted work,
        // so the field holds the date before the caller reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
