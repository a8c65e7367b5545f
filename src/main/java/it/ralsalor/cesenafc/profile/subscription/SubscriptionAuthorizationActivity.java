/*
 * Shows a popup that lets the user accept or decline a subscription invitation. The club number,
 * invitation id and owner name arrive as intent extras under the keys clubNumber, invitationID and
 * subscriptionOwnerName. Either button sends a JSON PUT to the same invitation URL, and the two
 * calls differ only in the accept flag and the request id. The result comes back through the
 * APIAsyncTask.Callback methods below, where the request id tells the two calls apart and either
 * success closes the activity. The progress bar is shown when a request starts and hidden by every
 * callback except onSuccess, so the user can try again after an error.
 */
package it.ralsalor.cesenafc.profile.subscription;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPutRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionAuthorizationActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request ids passed to APIAsyncTask.doRequest and handed back to the callbacks; they must
     * stay distinct for onSuccess to branch on them.
     */
    private static final int INVITATION_AUTHORIZE_REQUEST_ID = 0;
    private static final int INVITATION_DENY_REQUEST_ID = 1;


    private Bundle bundle;
    /**
     * Holds only the latest request started by a button, so that onDestroy can cancel it.
     */
    private AsyncTask asyncTaskSubscription;
    private SharedPreferences settings;

    private GothamBoldButton bAuthorize, bDeny;
    private ImageView ivClose;
    private ProgressBar pbLoading;
    private GothamBoldTextView tvClubNumber, tvSubscriptionOwnerName;
    private RelativeLayout rlPopupDialog;

    private String clubNumber, invitationId, subscriptionOwnerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_authorization);

        // Extras are read once here; the three strings fill the labels, and invitationId also ends
        // the request path built later.
        bundle = getIntent().getExtras();
        clubNumber = bundle.getString("clubNumber");
        invitationId = bundle.getString("invitationID");
        subscriptionOwnerName = bundle.getString("subscriptionOwnerName");

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        bAuthorize = findViewById(R.id.bAuthorize);
        bDeny = findViewById(R.id.bDeny);
        ivClose = findViewById(R.id.ivClose);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        tvClubNumber = findViewById(R.id.tvSubscriptionCode);
        tvSubscriptionOwnerName = findViewById(R.id.tvSubscriptionOwner);

        // mutate() gives this view its own drawable state, so tinting the close icon white does
        // not recolour other users of the same drawable resource.
        ivClose.getDrawable().mutate().setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        tvClubNumber.setText(clubNumber);
        tvSubscriptionOwnerName.setText(subscriptionOwnerName);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bAuthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _apiAuthorizeSubscription();
            }
        });

        bDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _apiDenySubscription();
            }
        });

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops any request still in flight when the activity goes away; the null check covers the
        // case where neither button was tapped.
        if (asyncTaskSubscription != null) {
            asyncTaskSubscription.cancel(true);
        }
    }

    // region API CALLS
    public void _apiAuthorizeSubscription() {

        // The spinner goes visible before the call; the failure-side callbacks hide it again,
        // while success just finishes the activity.
        pbLoading.setVisibility(View.VISIBLE);
        // Builds the HTTPS path v2.1/profiles/Me/Subscriptions/Invitations/<invitationId>;
        // _apiDenySubscription builds the identical path, so the body flag alone decides the
        // outcome.
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath("Invitations")
                .appendPath(invitationId);

        Map<String, Object> params = new HashMap<>();
        // A body of {"accept": true} accepts the invitation.
        params.put("accept", true);

        // The result is typed as Object because only the success or failure branch matters here;
        // the returned task is stored for cancellation in onDestroy.
        asyncTaskSubscription = APIAsyncTask.doRequest(this, new JsonPutRequest(builder, params), Object.class, this, INVITATION_AUTHORIZE_REQUEST_ID, true, settings, false);

    }


    public void _apiDenySubscription() {

        pbLoading.setVisibility(View.VISIBLE);
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath("Invitations")
                .appendPath(invitationId);

        Map<String, Object> params = new HashMap<>();
        // Same request as the authorize path, but with accept set to false and tagged with the
        // deny request id.
        params.put("accept", false);

        asyncTaskSubscription = APIAsyncTask.doRequest(this, new JsonPutRequest(builder, params), Object.class, this, INVITATION_DENY_REQUEST_ID, true, settings, false);

    }

    // endregion

    // region callback
    @Override
    public <T> void onSuccess(Response<T> response, int requestID) {
        // Both known ids finish the activity, so any successful answer closes the popup; an id
        // matching neither case leaves it open.
        switch (requestID) {
            case INVITATION_AUTHORIZE_REQUEST_ID:
                finish();
                break;
            case INVITATION_DENY_REQUEST_ID:
                finish();
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {
        // 404 and 406 get their own messages. Any other status, and a null response, get the
        // generic error.
        pbLoading.setVisibility(View.GONE);
        if (response != null) {
            if (response.getHttpStatus() == 404) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_does_not_exists), 0).show();
            } else if (response.getHttpStatus() == 406) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_not_valid), 0).show();
            } else {
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
            }
        } else {
            Utilities.getSnackbarGenericError(this, rlPopupDialog);
        }
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {
        // Unauthorized handling is left to Utilities, which also gets the shared preferences; the
        // spinner is hidden afterwards.
        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // A missing connection gets its own snackbar on the popup root instead of the generic
        // error.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        pbLoading.setVisibility(View.GONE);
    }
    // endregion

}
