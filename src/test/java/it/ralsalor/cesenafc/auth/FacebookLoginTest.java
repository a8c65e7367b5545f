/*
 * Robolectric tests of Facebook sign-in that start from the club's login screen or from sign-up,
 * without reaching Facebook's servers. setUp swaps the SDK's executor for one that only collects
 * tasks in facebookWork, so the app's Graph requests are queued but never sent. answer taps the
 * Facebook button, checks that the SDK's FacebookActivity was started, and returns a token result
 * built for that same login request. graphRequest then finds the queued "me" request, and answer
 * completes its callback with the given JSON. tearDown clears the current token and restores the
 * executor, so these steps must run in this order within one test.
 */
package it.ralsalor.cesenafc.auth;

import static it.ralsalor.cesenafc.auth.AuthActivityTest.follow;
import static it.ralsalor.cesenafc.auth.AuthActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.Preferences;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Facebook's own sign-in service is not rebuilt: the test checks that the button hands on to the
 * SDK's login screen, then answers as Facebook would: the login result for that request, and the
 * Graph API's answer to the app's own "me" request (its work is held back, not sent).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /**
     * Every Runnable the SDK hands to its executor during a test lands here, and no test code runs
     * them, so graphRequest can look inside them for the held Graph request.
     */
    private final List<Runnable> facebookWork = new ArrayList<>();
    private Executor executor;

    @Before
    public void setUp() {
        AppRun.start();
        AuthActivityTest.onDevice();
        // The SDK's real executor is kept so tearDown can put it back; otherwise later tests in
        // the same process would go on queuing into this test's list.
        executor = FacebookSdk.getExecutor();
        // The method reference acts as the Executor: each execute(r) call only appends r to
        // facebookWork.
        FacebookSdk.setExecutor(facebookWork::add);
    }

    @After
    public void tearDown() throws Exception {
        // Drops any current Facebook access token left by the login result, so the next test does
        // not begin signed in.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setExecutor(executor);
        AppRun.backendReset();
    }

    @Test
    public void aClubUserSignsInWithFacebookStraightToTheDrawer() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        answer(auth, "fb-token-mario", "{\"id\":\"501\",\"first_name\":\"Mario\",\"last_name\":\"Rossi\",\"email\":\"mario.rossi@example.com\"}");

        // A known club user goes from the Facebook result straight to MainActivity, whose header
        // joins first and last name with a space, and the Facebook token is kept in preferences.
        MainActivity main = follow(auth, MainActivity.class);
        assertEquals("Mario Rossi", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        assertEquals("fb-token-mario", Preferences.getFacebookAccessToken(main));
    }

    @Test
    public void aNewFacebookUserCompletesTheFormAndConsentsFromSignUp() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Starting from sign-up, a user the backend does not know lands on
        // FacebookConfirmationActivity, prefilled from the Graph answer.
        answer(signUp, "fb-token-elena", "{\"id\":\"502\",\"first_name\":\"Elena\",\"last_name\":\"Fabbri\",\"email\":\"elena.fabbri@example.com\"}");

        FacebookConfirmationActivity form = follow(signUp, FacebookConfirmationActivity.class);
        TextView name = form.findViewById(R.id.etName);
        TextView surname = form.findViewById(R.id.etSurname);
        assertEquals("Elena", name.getText().toString());
        assertEquals("Fabbri", surname.getText().toString());
        // The first tap has no birth date yet, so it is refused with the all-fields message even
        // though both name fields are filled.
        form.findViewById(R.id.bContinueRegistration).performClick();
        assertTrue(AppRun.until(() -> shows(form, form.getString(R.string.all_fields_mandatory)), 5));

        // The edited surname, not the one from Graph, is what MainActivity shows at the end.
        surname.setText("Fabbri Neri");
        // Months count from 0, so 0 is January and the stored birth date becomes
        // 1992-01-31T00:00:00.
        SignUpActivityTest.pickDate(form, 1992, 0, 31);
        form.findViewById(R.id.bContinueRegistration).performClick();
        PrivacyActivity privacy = follow(form, PrivacyActivity.class);
        ((CheckBox) privacy.findViewById(R.id.cAgreeStepA)).setChecked(true);
        // a failed token request lets the user agree again
        AppRun.backendSettings("{\"tokenUnavailable\":true}");
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();
        // With the token request refused, the privacy screen shows the oops message and keeps its
        // agree button visible, so the same screen can be tapped again.
        assertTrue(AppRun.until(() -> shows(privacy, privacy.getString(R.string.oops)), 30));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.rlAgreePrivacyButton).getVisibility());
        // The setting is switched back before the second tap, so the retry gets a token and goes
        // on to MainActivity.
        AppRun.backendSettings("{\"tokenUnavailable\":false}");
        privacy.findViewById(R.id.bAgreeTermsAndConditions).performClick();

        MainActivity main = follow(privacy, MainActivity.class);
        assertEquals("Elena Fabbri Neri", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        assertEquals("1992-01-31T00:00:00", Preferences.getProfileBirthdate(main));
    }

    /**
     * Taps the screen's Facebook button, answers the login screen it starts with a token, and the
     * app's Graph "me" request with `me`.
     */
    private void answer(Activity screen, String token, String me) throws Exception {
        screen.findViewById(R.id.bSignInFacebook).performClick();
        // The intent the click started; getNextStartedActivity also takes it off the shadow's
        // queue.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // The SDK puts its own login request in this bundle, and the result must be built for that
        // same object for the login screen to accept it.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // createTokenResult is not public, so it is reached through reflection; the Result it
        // returns is Parcelable and can travel as the intent extra.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken));
        // Delivers RESULT_OK with the result to the screen, as if FacebookActivity had finished.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, result);

        // The app's "me" request must ask for exactly this fields string; any other spelling or
        // order makes graphRequest throw.
        GraphRequest graph = graphRequest("id,email,first_name,last_name");
        // Checks that the Graph request carries the token just handed back, not some other token.
        assertEquals(token, graph.getAccessToken().getToken());
        // The callback is called directly with a response whose raw text and JSON object are both
        // `me` and whose error is null.
        graph.getCallback().onCompleted(new GraphResponse(graph, null, me, new JSONObject(me)));
    }

    /** The Graph request held back whose "fields" are these. */
    private GraphRequest graphRequest(String fields) throws Exception {
        // getRequests is not public on GraphRequestAsyncTask, so reflection opens it.
        Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        // Each queued task is searched through its declared fields for one holding a
        // GraphRequestAsyncTask, and then through that task's batch.
        for (Runnable work : facebookWork) {
            for (Field f : work.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.get(work) instanceof GraphRequestAsyncTask) {
                    for (GraphRequest r : (GraphRequestBatch) requests.invoke(f.get(work))) {
                        // The first request whose "fields" parameter matches exactly is returned.
                        if (fields.equals(r.getParameters().getString("fields"))) {
                            return r;
                        }
                    }
                }
            }
        }
        // Reached when nothing matched, including when the SDK queued no work at all.
        throw new AssertionError("the app sent no Graph request for " + fields);
    }
}
