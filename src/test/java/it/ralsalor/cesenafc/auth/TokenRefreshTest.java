/*
 * Tests of what the app does once its stored access token has expired. mainWithAnExpiredToken logs
 * in while the backend issues 2-second tokens, restores a one-hour lifetime, and then sleeps past
 * the expiry. openProfile makes the profile tab load the user with that stale token. In one test
 * the refresh succeeds and the call is repeated with a new token pair. In the other the refresh
 * token is revoked first, so the app logs out; then an account whose service has ended logs in and
 * ends on the splash screen with trial_expired.
 */
package it.ralsalor.cesenafc.auth;

import static it.ralsalor.cesenafc.auth.AuthActivityTest.MARIO;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.MARIO_PASSWORD;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.follow;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.logIn;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    @Before
    public void setUp() {
        AppRun.start();
        AuthActivityTest.onDevice();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        MainActivity main = mainWithAnExpiredToken();
        String expired = Preferences.getAccessToken(main);
        String refresh = Preferences.getRefreshToken(main);

        View tab = openProfile(main);
        // The tab's container only becomes visible once the user has loaded, which needs both the
        // refresh and the repeated call.
        assertTrue(AppRun.until(() -> tab.findViewById(R.id.svContainer).getVisibility() == View.VISIBLE, 30));
        assertEquals("Mario Rossi", ((TextView) tab.findViewById(R.id.tvCompleteName)).getText().toString());
        // Both tokens differ from the stored ones, so the refresh returned a new pair and the app
        // kept it.
        assertNotEquals(expired, Preferences.getAccessToken(main));
        assertNotEquals(refresh, Preferences.getRefreshToken(main));
    }

    @Test
    public void aRefusedRefreshLogsOutAndAnEndedServiceEndsInTrialExpired() throws Exception {
        MainActivity main = mainWithAnExpiredToken();
        // Revokes the stored refresh token at the backend with a form-encoded body, so the app's
        // next refresh attempt is refused.
        AppRun.backend("POST", "/connect/revocation", "token_type_hint=refresh_token&client_id=mobile&token=" + Preferences.getRefreshToken(main),
                "application/x-www-form-urlencoded", null);

        openProfile(main);
        // The refused refresh sends the user to AuthActivity, finishes MainActivity, shows
        // unauthorized, removes the access token and sets the profile id to 0.
        AuthActivity auth = follow(main, AuthActivity.class);
        assertTrue(main.isFinishing());
        assertTrue(AppRun.until(() -> shows(auth, auth.getString(R.string.unauthorized)), 10));
        assertNull(Preferences.getAccessToken(auth));
        assertEquals(0, Preferences.getProfileId(auth));

        // the stand-in's data says this account may no longer use the service: its first call is refused
        AppRun.messageGone();
        SplashActivity splash = logIn(auth, "marco.galli@example.com", "Manuzzi1940", SplashActivity.class);
        assertTrue(auth.isFinishing());
        assertTrue(AppRun.until(() -> shows(splash, splash.getString(R.string.trial_expired)), 10));
        // After the trial_expired path the access token is an empty string, not null as after the
        // logout above.
        assertEquals("", Preferences.getAccessToken(splash));
    }

    /** Mario logged in (as the login screen leaves him) with an access token that has since expired. */
    private static MainActivity mainWithAnExpiredToken() throws Exception {
        // The login below receives a 2-second access token.
        AppRun.backendSettings("{\"accessTokenSeconds\":2}");
        Activity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        AppRun.login(squads, MARIO, MARIO_PASSWORD);
        // Set back before any refresh, so the tokens issued by the refresh stay valid for the rest
        // of the test.
        AppRun.backendSettings("{\"accessTokenSeconds\":3600}");
        MainActivity main = follow(squads, MainActivity.class);
        // 2100 ms is just past the 2-second lifetime, so the stored token has expired by the time
        // the profile loads.
        Thread.sleep(2100);
        return main;
    }

    /** The drawer's profile entry: the profile tab loads the user with the stored token. */
    private static View openProfile(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation (false), so the click takes effect at once; idling
        // then runs the fragment change, so flContent holds the profile tab's view.
        main.findViewById(R.id.llProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
    }
}
