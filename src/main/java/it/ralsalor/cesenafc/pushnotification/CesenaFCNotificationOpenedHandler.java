/*
 * Routes taps on OneSignal push notifications into the app by reading the notification's
 * additional data. A newsID opens the news detail screen for that id. Otherwise an invitationID
 * opens subscription management, and anything else, including absent data, opens the main screen.
 * Each launch goes through the stored Application context.
 */
package it.ralsalor.cesenafc.pushnotification;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.news.NewsDetailActivity;
import it.ralsalor.cesenafc.profile.ManageSubscriptionsActivity;

import org.json.JSONObject;

public class CesenaFCNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * An Application context is kept because the handler starts activities from outside any
     * activity.
     */
    private Application application;
    private String invitationId;
    private String newsId;

    public CesenaFCNotificationOpenedHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        JSONObject data = result.notification.payload.additionalData;

        if (data != null) {

            // A JSONException from getString, or any exception while starting an activity, is
            // swallowed here, so such a tap may open nothing.
            try {
                // Absent keys become null so the checks below can pick a route; newsID wins when
                // both keys are present.
                invitationId = data.has("invitationID") ? data.getString("invitationID") : null;
                newsId = data.has("newsID") ? data.getString("newsID") : null;

                if (newsId != null) {
                    Intent intent = new Intent(application, NewsDetailActivity.class);
                    // The detail screen receives the id plus a flag marking that it was opened
                    // from a notification.
                    intent.putExtra("news_id", newsId);
                    intent.putExtra("news_from_notification", true);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-activity context, and FLAG_ACTIVITY_CLEAR_TASK empties the task before
                    // the new screen is shown.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    application.startActivity(intent);
                } else if (invitationId != null) {
                    // The invitation id only selects this route and is not passed on to the
                    // launched screen.
                    Intent intent = new Intent(application, ManageSubscriptionsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    application.startActivity(intent);
                } else {
                    Intent intent = new Intent(application, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    application.startActivity(intent);
                }
            } catch (Exception e) {
                // ignore
            }
        } else {
            Intent intent = new Intent(application, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(intent);
        }
    }
}
