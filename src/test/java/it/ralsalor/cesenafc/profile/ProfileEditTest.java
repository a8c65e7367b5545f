/*
 * Covers the screens the profile tab opens: profile edit with its date picker and IBAN check,
 * password change, and the device's push notification switches. Most tests log in through
 * ProfileFragmentTest.mainLoggedIn, tap a row of the profile tab and build the started screen from
 * its intent. They then check both what the screen shows and what the backend or the stored
 * preferences hold. When a screen returns a result, the test hands it to MainActivity itself, then
 * pauses and resumes it so the tab shows the outcome.
 */
package it.ralsalor.cesenafc.profile;

import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.GIULIA;
import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.GIULIA_PASSWORD;
import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.mainLoggedIn;
import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.openProfileTab;
import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.shows;
import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.cashback.CashbackSubscriberTest;
import it.ralsalor.cesenafc.profile.notifications.NotificationsActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screens the profile tab opens: edit, password, notifications. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void editProfileWithTheDatePickerSavesAndTheTabShowsIt() throws Exception {
        // a profile that has no birth date yet
        ActivityController<MainActivity> main = mainLoggedIn("elena.moretti@example.com", "Curva2024");
        View tab = openProfileTab(main.get());
        tab.findViewById(R.id.rlEditProfile).performClick();
        // The edit screen is started for a result, and the same intent is later handed back with
        // RESULT_OK.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();

        assertEquals("Elena", field(edit, R.id.etName));
        ((TextView) edit.findViewById(R.id.etName)).setText("Elena Sofia");
        ((TextView) edit.findViewById(R.id.etIBAN)).setText("IT60X0542811101000000123456");
        edit.findViewById(R.id.tvBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month 2 is March. This field shows day and month
        // with leading zeros.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.until(() -> "05/03/1990".equals(field(edit, R.id.tvBirthDate)), 5));
        edit.findViewById(R.id.bEdit).performClick();
        // the layout pass after the tap does not bring the button back while the request runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The save button stays hidden while the request runs, so it cannot be tapped a second
        // time.
        assertEquals(View.GONE, edit.findViewById(R.id.bEdit).getVisibility());

        assertTrue(AppRun.until(edit::isFinishing, 20));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is delivered first and then the activity resumes; the tab's message and the
        // reloaded full name depend on both.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
        main.pause().resume();
        assertTrue(AppRun.until(() -> shows(tab, main.get().getString(R.string.profile_updated)), 10));
        assertTrue(AppRun.until(() -> "Elena Sofia Moretti".equals(text(tab, R.id.tvCompleteName)), 20));
        // The birth date is stored in ISO form with a zero time, not in the form the field shows.
        assertEquals("1990-03-05T00:00:00", Preferences.getProfileBirthdate(main.get()));
        assertEquals("IT60X0542811101000000123456", Preferences.getProfileIBAN(main.get()));
    }

    @Test
    public void editProfileNeedsTheNamesAndAValidIban() throws Exception {
        ProfileEditActivity edit = open(ProfileEditActivity.class, R.id.rlEditProfile).get();
        TextView name = edit.findViewById(R.id.etName);
        TextView iban = edit.findViewById(R.id.etIBAN);

        // An empty name is refused with the mandatory-fields message.
        name.setText("");
        edit.findViewById(R.id.bEdit).performClick();
        assertTrue(AppRun.until(() -> shown(edit, edit.getString(R.string.all_fields_mandatory)), 5));

        AppRun.messageGone();
        name.setText("Giulia");
        // This IBAN differs from the accepted one above only in its last digit. It is refused, and
        // the screen stays open with its save button shown again.
        iban.setText("IT60X0542811101000000123457");
        edit.findViewById(R.id.bEdit).performClick();
        assertTrue(AppRun.until(() -> shown(edit, edit.getString(R.string.iban_not_acceptable)), 20));
        assertFalse(edit.isFinishing());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.bEdit).getVisibility());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        ActivityController<ChangePasswordActivity> screen = open(ChangePasswordActivity.class, R.id.rlChangePassword);
        ChangePasswordActivity change = screen.get();
        fill(change, GIULIA_PASSWORD, "Cesena2025", "Cesena2025");
        // the user leaves the screen for a moment while the change runs
        screen.pause().stop().restart().resume();

        assertTrue(AppRun.until(() -> shown(change, change.getString(R.string.password_successfully_mnodified)), 20));
        assertTrue(AppRun.until(change::isFinishing, 20));
        // After the change, the new password gets a token. The old one must fail, and the test
        // expects an IOException whose message carries status 400.
        assertTrue(token("Cesena2025").contains("access_token"));
        try {
            token(GIULIA_PASSWORD);
            fail("the old password still logs in");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("400"));
        }
    }

    @Test
    public void changePasswordRulesMismatchWrongCurrentAndUnsafe() throws Exception {
        ChangePasswordActivity change = open(ChangePasswordActivity.class, R.id.rlChangePassword).get();

        // A short all-lowercase password is refused with the mandatory-fields message.
        fill(change, GIULIA_PASSWORD, "cesena", "cesena");
        assertTrue(AppRun.until(() -> shown(change, change.getString(R.string.all_fields_mandatory)), 5));
        AppRun.messageGone();
        fill(change, GIULIA_PASSWORD, "Cesena2025", "Cesena2026");
        // The mismatch message is expected with a leading newline.
        assertTrue(AppRun.until(() -> shown(change, "\n" + change.getString(R.string.password_matching_failed)), 5));
        AppRun.messageGone();
        // A wrong current password gets the generic error.
        fill(change, "Wrong2024", "Cesena2025", "Cesena2025");
        assertTrue(AppRun.until(() -> shown(change, change.getString(R.string.error)), 20));
        AppRun.messageGone();
        // Reusing the current password as the new one is refused as unsafe. After all four
        // attempts the screen is still open, and the old password still logs in.
        fill(change, GIULIA_PASSWORD, GIULIA_PASSWORD, GIULIA_PASSWORD);
        assertTrue(AppRun.until(() -> shown(change, change.getString(R.string.password_not_safe)), 20));

        assertFalse(change.isFinishing());
        assertTrue(token(GIULIA_PASSWORD).contains("access_token"));
    }

    @Test
    public void notificationSwitchesOfTheDeviceAreLoadedChangedAndSaved() throws Exception {
        ActivityController<MainActivity> main = mainLoggedIn(GIULIA, GIULIA_PASSWORD);
        View tab = openProfileTab(main.get());
        tab.findViewById(R.id.rlConfigurePushNotifications).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup();
        NotificationsActivity settings = screen.get();
        Switch news = settings.findViewById(R.id.sNews);
        Switch cashback = settings.findViewById(R.id.sCashback);
        Switch deals = settings.findViewById(R.id.sDeals);
        View update = settings.findViewById(R.id.bUpdate);

        // the device push-1005 is stored with news only; leaving the screen while it loads, or saves, stops neither
        screen.pause().resume();
        // Only the news switch loads as on, and save stays disabled until a switch changes.
        assertTrue(AppRun.until(news::isChecked, 20));
        assertFalse(cashback.isChecked() || deals.isChecked());
        assertFalse(update.isEnabled());
        cashback.performClick();
        assertTrue(update.isEnabled());
        CashbackSubscriberTest.tapOffline(settings, R.id.bUpdate);
        update.performClick();
        screen.pause().resume();

        assertTrue(AppRun.until(settings::isFinishing, 20));
        // The screen's own result code is passed back, so the tab shows the updated message.
        shadowOf(main.get()).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        assertTrue(AppRun.until(() -> shows(tab, main.get().getString(R.string.notifications_updated)), 10));
        String stored = AppRun.backend("GET", "/v2.1/profiles/Me/Settings/Notifications/push-1005", null, "application/json",
                "Bearer " + Preferences.getAccessToken(main.get()));
        // Spaces are stripped before matching, so the check holds whatever spacing the JSON uses.
        // Cashback is now on and the third flag stays off.
        assertTrue(stored, stored.replace(" ", "").contains("{\"subscribeForNews\":true,\"subscribeForCashback\":true,\"subscribeForAdv\":false}"));
    }

    /** Giulia's profile tab, then the screen its row opens. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, int row) throws IOException {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        openProfileTab(main).findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the row opened a different screen from the one asked for.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void fill(ChangePasswordActivity change, String current, String password, String confirm) {
        ((TextView) change.findViewById(R.id.etCurrentPassword)).setText(current);
        ((TextView) change.findViewById(R.id.etNewPassword)).setText(password);
        ((TextView) change.findViewById(R.id.etConfirmPassword)).setText(confirm);
        // Every call taps continue at once, so each fill is one full attempt.
        change.findViewById(R.id.bContinue).performClick();
    }

    private static String token(String password) throws IOException {
        // Returns the raw token answer for the shared test user with the given password.
        return AppRun.backend("POST", "/connect/token", "grant_type=password&client_id=mobile&username=" + GIULIA + "&password=" + password,
                "application/x-www-form-urlencoded", null);
    }

    private static boolean shown(Activity activity, String message) {
        // Searches the whole window, so messages shown outside the content view count too.
        return ProfileFragmentTest.shows(activity.getWindow().getDecorView(), message);
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
