/*
 * Runs one password-reset flow end to end. The forgot-password link opens the reset screen, which
 * refuses an unknown email and moves a known one on to the confirmation screen. The mailed code is
 * read from the backend, a wrong code is tried before the right one, and login then checks that
 * the new password works and the old one fails.
 */
package it.ralsalor.cesenafc.auth;

import static it.ralsalor.cesenafc.auth.AuthActivityTest.MARIO;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.MARIO_PASSWORD;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.follow;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;
import com.google.gson.JsonParser;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.Preferences;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void theMailedCodeSetsANewPasswordAndAWrongCodeDoesNot() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.tvForgotPassword).performClick();
        ResetPasswordActivity reset = follow(auth, ResetPasswordActivity.class);

        ((TextView) reset.findViewById(R.id.etEmail)).setText("nessuno@example.com");
        reset.findViewById(R.id.bContinue).performClick();
        // An unknown email shows email_not_found and stays on the reset screen.
        assertTrue(AppRun.until(() -> shows(reset, reset.getString(R.string.email_not_found)), 30));

        // Each step's message is cleared first, so the next wait can only pass on the message that
        // step produces.
        AppRun.messageGone();
        ((TextView) reset.findViewById(R.id.etEmail)).setText(MARIO);
        reset.findViewById(R.id.bContinue).performClick();
        assertTrue(AppRun.until(() -> shows(reset, reset.getString(R.string.please_check_your_email)), 30));
        PasswordResetConfirmationActivity confirm = follow(reset, PasswordResetConfirmationActivity.class);
        // Moving to the confirmation screen also finishes the reset screen.
        assertTrue(reset.isFinishing());

        // The code is read through the backend's /_stub/resetCode endpoint, which answers JSON
        // with the code under item.code.
        String code = JsonParser.parseString(AppRun.backend("GET", "/_stub/resetCode?email=" + MARIO, null, "application/json", null))
                .getAsJsonObject().getAsJsonObject("item").get("code").getAsString();
        AppRun.messageGone();
        // The wrong code is chosen so that it always differs from the real one: 111111 when the
        // real code is 000000, and 000000 otherwise.
        enter(confirm, code.equals("000000") ? "111111" : "000000", "Cesena1940");
        assertTrue(AppRun.until(() -> shows(confirm, confirm.getString(R.string.validation_code_not_valid)), 30));
        // After a wrong code the continue button is still shown, so the user can try again.
        assertTrue(confirm.findViewById(R.id.bContinue).isShown());

        AppRun.messageGone();
        enter(confirm, code, "Cesena1940");
        assertTrue(AppRun.until(() -> shows(confirm, confirm.getString(R.string.password_successfully_mnodified)), 30));
        // After success the confirmation screen closes itself.
        assertTrue(AppRun.until(confirm::isFinishing, 10));

        AppRun.login(confirm, MARIO, "Cesena1940");
        // The new password logs in as the same account, whose profile id is 1001.
        assertEquals(1001, Preferences.getProfileId(confirm));
        try {
            // AppRun.login throws an IOException on a refused login, and its message carries the
            // HTTP status 400.
            AppRun.login(confirm, MARIO, MARIO_PASSWORD);
            fail("the old password still logs in");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("400"));
        }
    }

    /**
     * Both password fields get the same value, so only the code decides whether the step passes.
     */
    private static void enter(PasswordResetConfirmationActivity confirm, String code, String password) {
        ((TextView) confirm.findViewById(R.id.etValidationCode)).setText(code);
        ((TextView) confirm.findViewById(R.id.etPassword)).setText(password);
        ((TextView) confirm.findViewById(R.id.etRepeatPassword)).setText(password);
        confirm.findViewById(R.id.bContinue).performClick();
    }
}
