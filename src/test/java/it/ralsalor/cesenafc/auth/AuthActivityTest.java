package it.ralsalor.cesenafc.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    static final String MARIO = "mario.rossi@example.com";
    static final String MARIO_PASSWORD = "Forza1940";
    static final String DEVICE = "android-test-4";

    @Before
    public void setUp() {
        AppRun.start();
        onDevice();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void logInRegistersTheDeviceLoadsTheProfileAndShowsTheUserInTheDrawer() throws Exception {
        Activity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        MainActivity main = follow(squads, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlLogin).getVisibility());
        main.findViewById(R.id.tvLogIn).performClick();

        MainActivity home = logIn(follow(main, AuthActivity.class), MARIO, MARIO_PASSWORD, MainActivity.class);
        assertEquals(1001, Preferences.getProfileId(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlProfile).getVisibility());
        assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.tvName)).getText().toString());
        assertEquals("CL0001001", ((TextView) home.findViewById(R.id.tvSubscriptionNumber)).getText().toString());
        // the tokens are kept, the password is not
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("password", null));
        // the device was registered for this user with the token the login stored
        assertTrue(AppRun.backend("DELETE", "/v2.1/profiles/Me/Devices", "{\"deviceID\":\"" + DEVICE + "\"}", "application/json",
                "Bearer " + Preferences.getAccessToken(home)).contains("\"removed\":1"));
    }

    @Test
    public void missingFieldsAndAWrongPasswordKeepTheUserOnTheLoginScreen() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.bLogIn).performClick();
        assertTrue(AppRun.until(() -> shows(auth, auth.getString(R.string.complete_login_information)), 5));

        AppRun.messageGone();
        type(auth, "mario.rossi@", MARIO_PASSWORD);
        auth.findViewById(R.id.bLogIn).performClick();
        assertTrue(AppRun.until(() -> shows(auth, auth.getString(R.string.complete_login_information)), 5));

        AppRun.messageGone();
        type(auth, MARIO, "Forza1941");
        auth.findViewById(R.id.bLogIn).performClick();
        assertTrue(AppRun.until(() -> shows(auth, auth.getString(R.string.wrong_user_or_pass)), 30));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.bLogIn).getVisibility());
        assertNull(Preferences.getAccessToken(auth));
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenWhileTheLoginGoesOnLetsTheUserLogInOnReturn() {
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity auth = screen.get();
        type(auth, MARIO, MARIO_PASSWORD);
        auth.findViewById(R.id.bLogIn).performClick();
        // the token is in, the device is being registered
        assertTrue(AppRun.until(() -> Preferences.getAccessToken(auth) != null, 30));
        screen.pause().resume();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.bLogIn).getVisibility());
        assertEquals(View.GONE, auth.findViewById(R.id.pbLoading).getVisibility());
        logIn(auth, MARIO, MARIO_PASSWORD, MainActivity.class);
    }

    @Test
    public void aDeviceTheBackendDoesNotFindEndsTheLoginWithItsMessage() throws Exception {
        AppRun.backendSettings("{\"devicesNotFound\":true}");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, MARIO, MARIO_PASSWORD);
        auth.findViewById(R.id.bLogIn).performClick();
        assertTrue(AppRun.until(() -> shows(auth, auth.getString(R.string.error)), 30));
        AppRun.settle();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.bLogIn).getVisibility());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void aFirstLoginAsksForConsentOnceThenTheUserGoesOnLoggedIn() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        PrivacyActivity privacy = logIn(auth, "sara.ricci@example.com", "Savio1940", PrivacyActivity.class);

        // without the required box nothing is sent
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        assertTrue(AppRun.until(() -> shows(privacy, privacy.getString(R.string.need_agree_terms_and_conditions)), 5));
        ((CheckBox) privacy.findViewById(R.id.cAgreeStepA)).setChecked(true);

        // offline: the consent can be sent again once the connection is back
        ConnectivityManager cm = (ConnectivityManager) privacy.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRun.messageGone();
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        assertTrue(AppRun.until(() -> shows(privacy, privacy.getString(R.string.no_internet_connection)), 5));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.rlAgreePrivacyButton).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        follow(privacy, SignUpConfirmationActivity.class);

        // the consent is recorded: the next login goes straight in
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        MainActivity main = logIn(again, "sara.ricci@example.com", "Savio1940", MainActivity.class);
        assertEquals("Sara Ricci", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
    }

    /** The ANDROID_ID the login screens register as this device. */
    static void onDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    static void type(AuthActivity auth, String email, String password) {
        ((TextView) auth.findViewById(R.id.etEmail)).setText(email);
        ((TextView) auth.findViewById(R.id.etPassword)).setText(password);
    }

    /** Logs in on the login screen; the screen it opens next, built from the intent it started. */
    static <T extends Activity> T logIn(AuthActivity auth, String email, String password, Class<T> next) {
        type(auth, email, password);
        auth.findViewById(R.id.bLogIn).performClick();
        return follow(auth, next);
    }

    /** The activity `from` started next, of class `cls`, built from that very intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        assertTrue(AppRun.until(() -> shadowOf(from).peekNextStartedActivity() != null, 30));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Whether a snackbar in the activity's rlPopupDialog shows a text that contains `message`. */
    static boolean shows(Activity activity, String message) {
        return AppRun.texts(activity.findViewById(R.id.rlPopupDialog)).stream().anyMatch(text -> text.contains(message));
    }
}
