/*
 * Exercises the subscriptions list of the logged-in profile: linked subscriptions and incoming
 * invitations. It covers making one subscription main, removing one or only its joined profiles,
 * answering invitations, and the not-exists message when an item changed on the backend meanwhile.
 * Lists are read as the joined row texts produced by binding every adapter position into a fresh
 * holder. Rows are found by text and tapped, and alert dialogs are confirmed. The actions screen's
 * result is handed back to the list, which is then paused and resumed to reload. getAs reads the
 * backend as another user to check effects across profiles.
 */
package it.ralsalor.cesenafc.profile;

import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonParser;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.profile.subscription.SubscriptionActionsActivity;
import it.ralsalor.cesenafc.profile.subscription.SubscriptionAuthorizationActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionsTest {
    /**
     * These are the credentials of the profile most tests here log in with; the row texts asserted
     * below are that profile's data.
     */
    static final String MARIO = "mario.rossi@example.com";
    static final String MARIO_PASSWORD = "Forza1940";

    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void listsAnswersInvitationsMakesMainAndRemoves() throws Exception {
        MainActivity main = ProfileFragmentTest.mainLoggedIn(MARIO, MARIO_PASSWORD).get();
        ProfileFragmentTest.openProfileTab(main).findViewById(R.id.rlManageSubscriptions).performClick();
        ActivityController<ManageSubscriptionsActivity> manage =
                Robolectric.buildActivity(ManageSubscriptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ManageSubscriptionsActivity m = manage.get();
        // The invitations are awaited first; once two rows are there, the linked list is read
        // without a further wait.
        assertTrue(AppRun.until(() -> rows(m, R.id.rvInvitations).size() == 2, 20));
        assertEquals(Arrays.asList("Principale Mario Rossi CL0001001", "Associato Mario Rossi CL0001011"), rows(m, R.id.rvLinkedSubscriptions));
        assertEquals(Arrays.asList("Richiesta di autorizzazione Paolo Conti CL0001011",
                "Richiesta di autorizzazione Anna Verdi CL0001001"), rows(m, R.id.rvInvitations));

        // CL0001011 becomes the main one, after its question
        SubscriptionActionsActivity actions = openActions(m, "CL0001011");
        // For a subscription that is not main, the button that removes joined profiles is hidden.
        assertEquals(View.GONE, actions.findViewById(R.id.bSubscriptionsJoinedRemove).getVisibility());
        actions.findViewById(R.id.bMakeSubscriptionMain).performClick();
        confirm(actions.getString(R.string.make_main_subscription_question));
        returnTo(manage, actions, R.string.subscription_linked_as_main);
        assertTrue(AppRun.until(() -> rows(m, R.id.rvLinkedSubscriptions).equals(
                Arrays.asList("Associato Mario Rossi CL0001001", "Principale Mario Rossi CL0001011")), 20));

        // Paolo's request is accepted, Anna's denied: both leave the list
        assertTrue(AppRun.until(answer(m, "Paolo Conti", R.id.bAuthorize)::isFinishing, 20));
        manage.pause().resume();
        assertTrue(AppRun.until(() -> rows(m, R.id.rvInvitations).size() == 1, 20));
        assertTrue(AppRun.until(answer(m, "Anna Verdi", R.id.bDeny)::isFinishing, 20));
        manage.pause().resume();
        // After both answers the invitations heading is hidden. The accepted invitation has linked
        // CL0001011 to the sender's profile, which is read as that user.
        assertTrue(AppRun.until(() -> m.findViewById(R.id.tvInvitations).getVisibility() == View.GONE, 20));
        assertTrue(getAs("paolo.conti@example.com", "Curva1940", "/v2.1/profiles/Me/Subscriptions").contains("CL0001011"));

        // CL0001001 is removed, after its question
        actions = openActions(m, "CL0001001");
        // The main subscription cannot be made main again, so that button is hidden.
        assertEquals(View.GONE, actions.findViewById(R.id.bMakeSubscriptionMain).getVisibility());
        actions.findViewById(R.id.bSubscriptionRemove).performClick();
        confirm(actions.getString(R.string.remove_subscription_question));
        returnTo(manage, actions, R.string.subscription_removed);
        assertTrue(AppRun.until(() -> rows(m, R.id.rvLinkedSubscriptions).equals(Arrays.asList("Principale Mario Rossi CL0001011")), 20));
    }

    @Test
    public void holderRemovesTheJoinedAndStaleAnswersAreRefused() throws Exception {
        AppRun.login(RuntimeEnvironment.getApplication(), MARIO, MARIO_PASSWORD);
        ActivityController<ManageSubscriptionsActivity> manage = Robolectric.buildActivity(ManageSubscriptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageSubscriptionsActivity.class)).setup();
        ManageSubscriptionsActivity m = manage.get();
        assertTrue(AppRun.until(() -> rows(m, R.id.rvInvitations).size() == 2, 20));

        // the main CL0001001 has Paolo joined: its holder removes the joined profiles only
        SubscriptionActionsActivity actions = openActions(m, "CL0001001");
        assertEquals(View.GONE, actions.findViewById(R.id.bMakeSubscriptionMain).getVisibility());
        // Removing the joined profiles takes CL0001001 away from the other profile while it stays
        // in this list as main.
        actions.findViewById(R.id.bSubscriptionsJoinedRemove).performClick();
        confirm(actions.getString(R.string.remove_subscription_joined_question));
        returnTo(manage, actions, R.string.subscription_joined_removed);
        assertFalse(getAs("paolo.conti@example.com", "Curva1940", "/v2.1/profiles/Me/Subscriptions").contains("CL0001001"));
        assertTrue(AppRun.until(() -> rows(m, R.id.rvLinkedSubscriptions).contains("Principale Mario Rossi CL0001001"), 20));

        AppRun.messageGone();
        // answered or removed elsewhere meanwhile: the screens still showing them get a 404
        String mario = "Bearer " + Preferences.getAccessToken(m);
        // Answering invitation 801 directly leaves the authorization screen opened below stale.
        // Its own answer gets the not-exists message, and the screen stays open.
        AppRun.backend("PUT", "/v2.1/profiles/Me/Subscriptions/Invitations/801", "{\"accept\":false}", "application/json", mario);
        SubscriptionAuthorizationActivity authorization = answer(m, "Paolo Conti", R.id.bAuthorize);
        assertTrue(AppRun.until(() -> shows(authorization.getWindow().getDecorView(), m.getString(R.string.subscription_does_not_exists)), 20));
        assertFalse(authorization.isFinishing());

        AppRun.messageGone();
        actions = openActions(m, "CL0001011");
        // The subscription is deleted directly before the screen's own remove, so that request
        // hits a missing item.
        AppRun.backend("DELETE", "/v2.1/profiles/Me/Subscriptions/1011", "{\"clubNumber\":\"CL0001011\"}", "application/json", mario);
        actions.findViewById(R.id.bSubscriptionRemove).performClick();
        confirm(actions.getString(R.string.remove_subscription_question));
        // A copy kept in an effectively final variable, since actions is reassigned above and the
        // lambda below cannot capture it.
        SubscriptionActionsActivity stale = actions;
        assertTrue(AppRun.until(() -> shows(stale.getWindow().getDecorView(), m.getString(R.string.subscription_does_not_exists)), 20));
        assertFalse(stale.isFinishing());
    }

    @Test
    public void answerWithoutItemsShowsNoSubscriptionsAndTheNextLoadListsThem() throws Exception {
        AppRun.login(RuntimeEnvironment.getApplication(), MARIO, MARIO_PASSWORD);
        // With this setting the subscriptions answer carries no items, so the empty-state text
        // shows. Turning it off and resuming then loads both linked rows.
        AppRun.backendSettings("{\"subscriptionsWithoutItems\": true}");
        ActivityController<ManageSubscriptionsActivity> manage = Robolectric.buildActivity(ManageSubscriptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageSubscriptionsActivity.class)).setup();
        ManageSubscriptionsActivity m = manage.get();
        // the invitations load once the subscriptions' answer is shown
        assertTrue(AppRun.until(() -> rows(m, R.id.rvInvitations).size() == 2, 20));
        assertEquals(View.VISIBLE, m.findViewById(R.id.tvNoSubscriptions).getVisibility());

        AppRun.backendSettings("{\"subscriptionsWithoutItems\": false}");
        manage.pause().resume();
        assertTrue(AppRun.until(() -> rows(m, R.id.rvLinkedSubscriptions).size() == 2, 20));
    }

    /** The subscription's row opens its actions, as the list starts them (for a result). */
    private static SubscriptionActionsActivity openActions(ManageSubscriptionsActivity m, String clubNumber) {
        row(m, R.id.rvLinkedSubscriptions, clubNumber).performClick();
        // The list starts the actions screen for a result, so the intent is read from the
        // for-result queue, not the plain one.
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SubscriptionActionsActivity.class, started.intent).setup().get();
    }

    /** The invitation's row opens its authorization screen, where the button is tapped. */
    private static SubscriptionAuthorizationActivity answer(ManageSubscriptionsActivity m, String sender, int button) {
        row(m, R.id.rvInvitations, sender).performClick();
        SubscriptionAuthorizationActivity a = Robolectric.buildActivity(SubscriptionAuthorizationActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        a.findViewById(button).performClick();
        return a;
    }

    private static void confirm(String question) {
        // Takes the latest alert dialog, checks that it asks the expected question and accepts it;
        // any other message fails the test here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The actions screen ends with its result, the list shows the message and reloads. */
    private static void returnTo(ActivityController<ManageSubscriptionsActivity> manage, Activity actions, int message) {
        // The result code and data are read from the finished actions screen.
        assertTrue(AppRun.until(actions::isFinishing, 20));
        ManageSubscriptionsActivity m = manage.get();
        // Robolectric matches the result to its request by the intent the list started, which the
        // actions screen still holds as its own intent.
        shadowOf(m).receiveResult(actions.getIntent(), shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        assertTrue(AppRun.until(() -> shows(m.getWindow().getDecorView(), m.getString(message)), 20));
        // The pause and resume trigger the list's reload once the message has been seen.
        manage.pause().resume();
    }

    private static View row(Activity a, int list, String text) {
        // The first row whose joined text contains the string wins. If nothing matches, the test
        // fails with that text in the message.
        for (View v : items(a, list)) {
            if (texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of each row the list shows. */
    public static List<String> rows(Activity a, int list) {
        List<String> out = new ArrayList<>();
        items(a, list).forEach(v -> out.add(texts(v)));
        return out;
    }

    /** Each row of the list as its adapter binds it (the short test screen lays out only the first ones). */
    private static List<View> items(Activity a, int list) {
        RecyclerView rv = a.findViewById(list);
        List<View> out = new ArrayList<>();
        // The condition is checked on every pass, so a hidden list or one with no adapter yields
        // no rows. View type 0 is passed for every holder.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            // A fresh holder for each position means rows that are off screen are read too, and no
            // binding reuses an earlier one.
            RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    private static String texts(View v) {
        // Buttons extend TextView, so their labels are read as well.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        List<String> out = new ArrayList<>();
        // Children are read depth first and joined with single spaces. A view that is neither a
        // TextView nor a group gives an empty string, so a row with text A, then an image, then
        // text B reads "A  B" with two spaces.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.add(texts(((ViewGroup) v).getChildAt(i)));
        }
        return String.join(" ", out);
    }

    /** GET path as another user, on the stand-in directly. */
    public static String getAs(String username, String password, String path) throws Exception {
        // Logs in with the password grant as the given user and takes access_token from the JSON
        // answer. That token is then sent as a bearer token on the GET.
        String token = JsonParser.parseString(AppRun.backend("POST", "/connect/token", "grant_type=password&client_id=mobile&username="
                + username + "&password=" + password, "application/x-www-form-urlencoded", null)).getAsJsonObject().get("access_token").getAsString();
        return AppRun.backend("GET", path, null, "application/json", "Bearer " + token);
    }
}
