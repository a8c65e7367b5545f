/*
 * Lets the user choose which notification categories (news, cashback, deals) this device receives.
 * The switches start from the values saved in Preferences; a GET for this device's settings then
 * overwrites both the switches and the saved values. Only after that are the change listeners and
 * the save button wired. Each toggle compares all three switches with the saved values to enable
 * or gray out the button. Saving sends a PUT with the three flags and closes the screen with
 * RESULT_OK. Both requests report to this activity through APIAsyncTask callbacks, told apart by
 * request code.
 */
package it.ralsalor.cesenafc.profile.notifications;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPutRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class NotificationsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    // Request codes
    private static final int NOTIFICATIONS_GET_REQUEST_ID = 0;
    private static final int NOTIFICATIONS_PUT_REQUEST_ID = 1;

    // Preferences
    private SharedPreferences settings;

    // Async tasks
    private AsyncTask asyncTaskGetSettingsNotifications;
    /**
     * Kept only so onDestroy can cancel a request that is still running.
     */
    private AsyncTask asyncTaskPutSettingsNotifications;

    // View
    private GothamBoldButton bUpdate;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;
    private Switch sCashback;
    private Switch sDeals;
    private Switch sNews;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_notifications);

        // Passed to every request made from this screen.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bUpdate = findViewById(R.id.bUpdate);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);

        sCashback = findViewById(R.id.sCashback);
        sDeals = findViewById(R.id.sDeals);
        sNews = findViewById(R.id.sNews);

        // Inizialmente i toggle sono sulle impostazioni salvate nelle preference
        sCashback.setChecked(Preferences.getProfileNotificationsCashback(this));
        sDeals.setChecked(Preferences.getProfileNotificationsDeals(this));
        sNews.setChecked(Preferences.getProfileNotificationsNews(this));

        // API
        _apiGetNotifications();
    }



    @Override
    protected void onDestroy() {
        // onCreate does not run again on resume, so the requests are cancelled only here: a load
        // or a save still running while the screen is left ends in its callbacks.
        super.onDestroy();

        // We also cancel any pending requests
        if (asyncTaskGetSettingsNotifications != null) {
            asyncTaskGetSettingsNotifications.cancel(true);
        }

        if (asyncTaskPutSettingsNotifications != null) {
            asyncTaskPutSettingsNotifications.cancel(true);
        }
    }



    // API - GET NOTIFICATIONS SETTINGS
    private void _apiGetNotifications() {

        // Building the action
        Uri.Builder action = new Uri.Builder();
        // Uri.Builder encodes each segment and appends it in order. The device token is the last
        // segment, so the settings read and written belong to this device. The PUT builds the same
        // path.
        action.scheme("https").authority("api.football-club.example");
        action.appendPath("v2.1");
        action.appendPath("profiles");
        action.appendPath("Me");
        action.appendPath("Settings");
        action.appendPath("Notifications");
        action.appendPath(Preferences.getDeviceToken(this));

        // The body is parsed into NotificationsResponse and delivered to onSuccess under
        // NOTIFICATIONS_GET_REQUEST_ID.
        asyncTaskGetSettingsNotifications = APIAsyncTask.doRequest(this,
                new JsonGetRequest(action, null),
                NotificationsResponse.class, this, NOTIFICATIONS_GET_REQUEST_ID,
                true, settings, true);

    }

    // API - PUT NOTIFICATIONS SETTINGS
    private void _apiPutNotifications() {

        // Hidding saving button
        bUpdate.setVisibility(View.GONE);
        // The spinner takes the button's place until a callback runs. Success closes the screen,
        // and each failure callback swaps them back.
        pbLoading.setVisibility(View.VISIBLE);

        // Building the action
        Uri.Builder action = new Uri.Builder();
        action.scheme("https").authority("api.football-club.example");
        action.appendPath("v2.1");
        action.appendPath("profiles");
        action.appendPath("Me");
        action.appendPath("Settings");
        action.appendPath("Notifications");
        action.appendPath(Preferences.getDeviceToken(this));

        // Building the payload
        Map<String, Object> payload = new HashMap<>();
        // The deals switch is sent as subscribeForAdv, the same flag the GET returns through
        // getSubscribeForAdv.
        payload.put("subscribeForNews", sNews.isChecked());
        payload.put("subscribeForCashback", sCashback.isChecked());
        payload.put("subscribeForAdv", sDeals.isChecked());

        // Object.class because nothing in the PUT response body is read here; only which callback
        // runs matters.
        asyncTaskPutSettingsNotifications = APIAsyncTask.doRequest(this,
                new JsonPutRequest(action, payload),
                Object.class, this, NOTIFICATIONS_PUT_REQUEST_ID,
                true, settings, true);

    }



    // ASYNC TASK CALLBACK

    /**
     * Request result
     */
    @Override
    public <T> void onSuccess(Response<T> response, int requestCode) {

        // A null response does nothing: no toggle changes and no snackbar.
        if (response != null) {

            switch (requestCode) {
                case NOTIFICATIONS_GET_REQUEST_ID: {

                    // Putting getted notifications settings on preferences
                    NotificationsResponse notificationsResponse = (NotificationsResponse) response.getResponseItem();

                    // Setting toggles
                    sNews.setChecked(notificationsResponse.getSubscribeForNews());
                    // These setChecked calls run before any listener is attached below, so loading
                    // the server values triggers no enable check against the older saved values.
                    sCashback.setChecked(notificationsResponse.getSubscribeForCashback());
                    sDeals.setChecked(notificationsResponse.getSubscribeForAdv());

                    // Setting preferences
                    Preferences.setProfileNotificationsDeals(this, notificationsResponse.getSubscribeForAdv());
                    // The server values become the baseline that
                    // _enableDisableUpdateNotificationsSettings compares against, so right after
                    // loading nothing counts as changed.
                    Preferences.setProfileNotificationsNews(this, notificationsResponse.getSubscribeForNews());
                    Preferences.setProfileNotificationsCashback(this, notificationsResponse.getSubscribeForCashback());

                    // Listeners
                    sCashback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Every toggle, including switching back, re-runs the full
                                    // three-way comparison instead of tracking a changed flag.
                                    _enableDisableUpdateNotificationsSettings();
                                }
                            });

                    sDeals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    _enableDisableUpdateNotificationsSettings();
                                }
                            });

                    sNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    _enableDisableUpdateNotificationsSettings();
                                }
                            });

                    // The save action is attached only here, after a successful load, so a failed
                    // GET never wires this listener.
                    bUpdate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    _apiPutNotifications();
                                }
                            });

                    break;
                }
                case NOTIFICATIONS_PUT_REQUEST_ID: {
                    // Tells the calling screen that the settings were saved on the server.
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                // Only a request code other than the two sent here reaches this branch.
                default: {
                    Utilities.getSnackbarGenericError(this, rlPopupDialog);
                    break;
                }
            }
        }
    }

    /**
     * Failure request callback
     */
    @Override
    public <T> void onFailure(Response<T> response, int requestCode) {
        // Runs for a failed load or save alike. It shows the button again and hides the spinner so
        // the user can retry, then shows the generic error.
        Utilities.dismissProgressDialog(this);
        bUpdate.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    /**
     * Unauthorized request callback
     */
    @Override
    public <T> void onUnauthorized(Response<T> response, int requestCode) {
        // Handled the same way as onFailure, with no separate path for an unauthorized reply.
        Utilities.dismissProgressDialog(this);
        bUpdate.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    /**
     * Forbidden request callback
     */
    @Override
    public <T> void onForbidden(Response<T> response, int requestCode) {
        Utilities.dismissProgressDialog(this);
        bUpdate.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    /**
     * Connection unavailable callback
     */
    @Override
    public void onConnectionUnvailable() {
        // Restores the button like the other failure callbacks, but shows the connection-error
        // snackbar.
        Utilities.dismissProgressDialog(this);
        bUpdate.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }



    // Check if local preferences for notifications changed
    private void _enableDisableUpdateNotificationsSettings() {

        // Example: with saved news=true, cashback=false and deals=false, turning news off fails
        // the first test, so the button turns emerald and becomes clickable. Turning news back on
        // makes all three equal again, and the button goes gray and disabled.
        if (sNews.isChecked() == Preferences.getProfileNotificationsNews(this)
                                && sCashback.isChecked() == Preferences.getProfileNotificationsCashback(this)
                                && sDeals.isChecked() == Preferences.getProfileNotificationsDeals(this)) {

            // Nothing changed: the update button is disabled
            bUpdate.setBackgroundColor(ContextCompat.getColor(this, R.color.dove_gray));
            bUpdate.setClickable(false);
            bUpdate.setEnabled(false);

        } else {

            // Settings differ from the saved ones: the update button is enabled
            bUpdate.setBackgroundColor(ContextCompat.getColor(this, R.color.emerald));
            bUpdate.setClickable(true);
            bUpdate.setEnabled(true);
        }

    }
}
