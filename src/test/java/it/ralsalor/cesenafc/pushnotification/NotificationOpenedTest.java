/*
 * Checks how the app routes a tapped OneSignal notification. The test builds open results with
 * chosen additional data, hands them to the handler the app registered at start, and asserts which
 * activity gets started. First it runs SquadsActivity until that screen starts its next one, then
 * logs in, so a squad is stored and a session exists before any tap. Each routing check consumes
 * the next started intent, so the taps and their checks must stay in this order.
 */
package it.ralsalor.cesenafc.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.news.NewsDetailActivity;
import it.ralsalor.cesenafc.profile.ManageSubscriptionsActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationOpenedTest {
    @After
    public void tearDown() {
        AppRun.settle();
    }

    @Before
    public void setUp() {
        AppRun.start();
    }

    /** A tapped notification as OneSignal hands it over, with the given custom data (or none). */
    private static OSNotificationOpenResult tapped(String additionalData) throws Exception {
        // The objects are filled field by field so that the case of a missing additionalData can
        // be modelled while the notification and payload around it still exist; a null argument
        // leaves additionalData null.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData == null ? null : new JSONObject(additionalData);
        return result;
    }

    /** The handler the application registered with OneSignal when it started. */
    private static OneSignal.NotificationOpenedHandler registeredHandler() throws Exception {
        // Reads the handler from a private field of the builder that OneSignal returns, because
        // that is the instance the app passed in at start; the lookup is by name, so a renamed
        // field fails with NoSuchFieldException.
        Field field = OneSignal.Builder.class.getDeclaredField("mNotificationOpenedHandler");
        field.setAccessible(true);
        return (OneSignal.NotificationOpenedHandler) field.get(OneSignal.getCurrentOrNewInitBuilder());
    }

    /**
     * Pops the next started activity, so each call uses up one intent. It asserts the target class
     * and FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs. If nothing was
     * started, the intent is null and getComponent throws.
     */
    private static Intent opened(Application app, Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void tapOpensNewsSubscriptionsOrMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fan who has used the app: a squad is stored and the account is logged in.
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        // Waits until SquadsActivity has started its next screen, meaning the squads were loaded
        // and stored; the queue is then cleared so that this start is not read as the result of a
        // tap.
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        shadowOf(app).clearNextStartedActivities();
        AppRun.login(app, "mario.rossi@example.com", "Forza1940");
        OneSignal.NotificationOpenedHandler handler = registeredHandler();

        // newsID wins over invitationID; the news opens, and Back leads into the app.
        handler.notificationOpened(tapped("{\"newsID\":\"101\",\"invitationID\":\"7\"}"));
        Intent news = opened(app, NewsDetailActivity.class);
        assertEquals("101", news.getStringExtra("news_id"));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, news).setup().get();
        TextView title = detail.findViewById(R.id.tvTitle);
        assertTrue(AppRun.until(() -> title.getText().toString().equals("Vittoria in rimonta contro l'Atletico Nord"), 30));
        // Back from a news detail opened by a notification must start MainActivity, so the user
        // lands inside the app rather than leaving it.
        detail.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // With only invitationID the subscriptions screen opens; its invitations list becoming
        // visible shows that the logged-in session is used.
        handler.notificationOpened(tapped("{\"invitationID\":\"7\"}"));
        ManageSubscriptionsActivity manage = Robolectric.buildActivity(ManageSubscriptionsActivity.class,
                opened(app, ManageSubscriptionsActivity.class)).setup().get();
        assertTrue(AppRun.until(() -> manage.findViewById(R.id.rvInvitations).getVisibility() == View.VISIBLE, 30));

        // Custom data with neither known key falls back to MainActivity, and its news list must
        // fill.
        handler.notificationOpened(tapped("{\"campaign\":\"x\"}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened(app, MainActivity.class)).setup().get();
        assertTrue(AppRun.until(() -> {
            RecyclerView list = main.findViewById(R.id.rvNews);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 30));
        // No additional data at all also routes to MainActivity, so the handler must cope with
        // null payload data.
        handler.notificationOpened(tapped(null));
        opened(app, MainActivity.class);
    }
}
