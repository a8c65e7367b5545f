/*
 * Shows the signed-in user's linked subscriptions and pending subscription invitations as two
 * lists, and lets the user add a subscription by barcode scan or open actions on one. Each resume
 * fetches subscriptions, and only a successful subscriptions response starts the invitations
 * fetch, so both results arrive in that order through the shared onSuccess callback, told apart by
 * request id. The running tasks are kept in fields so onPause can cancel them. The add button goes
 * through a camera permission check before opening the scanner. Picking a subscription opens the
 * actions screen, and an OK result from it shows a confirmation snackbar.
 */
package it.ralsalor.cesenafc.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.profile.invitation.Invitation;
import it.ralsalor.cesenafc.profile.invitation.InvitationsAdapter;
import it.ralsalor.cesenafc.profile.subscription.BarCodeScanActivity;
import it.ralsalor.cesenafc.profile.subscription.SubscriptionActionsActivity;
import it.ralsalor.cesenafc.profile.subscription.SubscriptionsAdapter;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.ArrayList;

public class ManageSubscriptionsActivity extends AppCompatActivity implements
        APIAsyncTask.Callback,
        SubscriptionsAdapter.SubscriptionListener {

    /**
     * Permission request code, matched in onRequestPermissionsResult; it is a separate channel
     * from the API request ids below, so the numbers may overlap without clashing.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    //Constants
    private static final int SUBSCRIPTIONS_REQUEST_ID = 0;
    /**
     * Both API ids are passed to APIAsyncTask.doRequest and come back as the id argument of the
     * callbacks, where onSuccess switches on them.
     */
    private static final int INVITATIONS_REQUEST_ID = 1;
    /**
     * Request code for startActivityForResult, checked in onActivityResult.
     */
    private static final int SUBSCRIPTION_ACTIONS_REQUEST_ID = 1000;
    //User interface
    private ImageView ivAdd;
    private RecyclerView rvInvitations;
    private RecyclerView rvSubscriptions;
    private GothamBookTextView tvInvitations;
    private GothamBookTextView tvNoSubscriptions;
    private LinearLayoutManager lLayoutManagerInvitations;
    private LinearLayoutManager lLayoutManagerSubscriptions;
    //Settings
    private SharedPreferences settings;
    //Data
    private ArrayList<Invitation> invitations = new ArrayList<>();
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    //Others
    private AsyncTask asyncTaskInvitations;
    private AsyncTask asyncTaskSubscriptions;
    private InvitationsAdapter invitationsAdapter;
    private SubscriptionsAdapter subscriptionsAdapter;
    //Layouts
    private RelativeLayout rlPopupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_subscriptions);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        //Layouts
        ivAdd = findViewById(R.id.ivAdd);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        rvInvitations = findViewById(R.id.rvInvitations);
        rvSubscriptions = findViewById(R.id.rvLinkedSubscriptions);
        tvInvitations = findViewById(R.id.tvInvitations);
        tvNoSubscriptions = findViewById(R.id.tvNoSubscriptions);

        // If the camera permission is already granted the scanner opens at once; otherwise the
        // system prompt is shown and the decision arrives in onRequestPermissionsResult.
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ManageSubscriptionsActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ManageSubscriptionsActivity.this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                } else {
                    _openSubscriptionActivity();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Running the fetch here rather than in onCreate reloads the lists every time the screen
        // comes back, including after the scanner or the actions screen closes.
        super.onResume();

        //Api call subscriptions async
        _apiSubscriptions();
    }

    @Override
    protected void onPause() {
        // Cancelling stops a response from reaching onSuccess and touching views while the
        // activity is not in the foreground.
        super.onPause();
        //Cancel the API async task if in pause mode
        if (asyncTaskInvitations != null) {
            asyncTaskInvitations.cancel(true);
        }
        if (asyncTaskSubscriptions != null) {
            asyncTaskSubscriptions.cancel(true);
        }
    }

    //Loading subscriptions
    private void _apiSubscriptions() {
        //Request subscriptions
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.footballclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions");

        // Replaces the stored task on every resume, so onPause always cancels the most recent
        // request.
        asyncTaskSubscriptions = APIAsyncTask.doRequest(
                this,
                new JsonGetRequest(builder, null),
                Subscription.class,
                ManageSubscriptionsActivity.this,
                SUBSCRIPTIONS_REQUEST_ID,
                true,
                settings,
                true);
    }

    //Loading invitations
    private void _apiInvitations() {
        //Request invitations
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.footballclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath("Invitations");

        // Called only from the subscriptions branch of onSuccess, never directly from the
        // lifecycle.
        asyncTaskInvitations = APIAsyncTask.doRequest(
                this,
                new JsonGetRequest(builder, null),
                Invitation.class,
                ManageSubscriptionsActivity.this,
                INVITATIONS_REQUEST_ID,
                true,
                settings,
                true);
    }

    //Clear invitations data before showing the new results
    private void clearInvitations() {
        // The field can be null here because onSuccess assigns the raw response list, which may
        // itself be null.
        if (invitations != null) {
            invitations.clear();
        }
        // Detaching the adapter empties the visible list until a new adapter is set, so an empty
        // response leaves nothing stale on screen.
        rvInvitations.setAdapter(null);
    }

    private void clearSubscriptions() {
        // The field can be null after an earlier response without items, as for invitations.
        if (subscriptions != null) {
            subscriptions.clear();
        }
        rvSubscriptions.setAdapter(null);
    }

    //APICalls implementation
    @Override
    public <T> void onSuccess(Response<T> response, int id) {
        // A null response is ignored entirely, and in the subscriptions case this also means the
        // invitations request is never made.
        if (response != null) {
            switch (id) {
                //Subscriptions
                case SUBSCRIPTIONS_REQUEST_ID:
                    clearSubscriptions();
                    //Cast response subscriptions
                    ArrayList<T> subscriptionsArray = response.getResponseItems();
                    // Unchecked cast, correct only because this id was requested with
                    // Subscription.class; the field and the adapter then share the same list
                    // object.
                    subscriptions = (ArrayList<Subscription>) subscriptionsArray;
                    //Show data if there are
                    if (subscriptionsArray != null && subscriptionsArray.size() > 0) {
                        subscriptionsAdapter = new SubscriptionsAdapter(
                                this,
                                subscriptions,
                                this);
                        rvSubscriptions.setVisibility(View.VISIBLE);
                        rvSubscriptions.setHasFixedSize(true);
                        lLayoutManagerSubscriptions = new LinearLayoutManager(this) {
                            @Override
                            public boolean canScrollVertically() {
                                return true;
                            }
                        };
                        rvSubscriptions.setLayoutManager(lLayoutManagerSubscriptions);
                        rvSubscriptions.setAdapter(subscriptionsAdapter);

                        tvNoSubscriptions.setVisibility(View.GONE);
                    } else {
                        tvNoSubscriptions.setVisibility(View.VISIBLE);
                    }

                    //Subscriptions finished to load request invitations
                    _apiInvitations();
                    break;
                //Invitations
                case INVITATIONS_REQUEST_ID:
                    clearInvitations();
                    //Cast response invitations
                    ArrayList<T> invitationsArray = response.getResponseItems();
                    // Same unchecked cast as above, valid because this id was requested with
                    // Invitation.class.
                    invitations = (ArrayList<Invitation>) invitationsArray;
                    //Show data if there are
                    if (invitationsArray != null && invitationsArray.size() > 0) {
                        invitationsAdapter = new InvitationsAdapter(
                                this,
                                invitations);
                        rvInvitations.setVisibility(View.VISIBLE);
                        rvInvitations.setHasFixedSize(true);
                        lLayoutManagerInvitations = new LinearLayoutManager(this) {
                            @Override
                            public boolean canScrollVertically() {
                                return true;
                            }
                        };
                        rvInvitations.setLayoutManager(lLayoutManagerInvitations);
                        rvInvitations.setAdapter(invitationsAdapter);

                        rvInvitations.setVisibility(View.VISIBLE);
                        tvInvitations.setVisibility(View.VISIBLE);
                    } else {
                        rvInvitations.setVisibility(View.GONE);
                        tvInvitations.setVisibility(View.GONE);
                    }
                    break;
                default:
                    // Reached only if a callback carries an id this activity never issued.
                    Utilities.getSnackbarGenericError(this, rlPopupDialog);
                    break;
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int id) {
        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int id) {
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int id) {
        Utilities.onForbiddenAction(this);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An interrupted permission request can deliver an empty grantResults array, which the
            // length check covers; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _openSubscriptionActivity();
            }
        }
    }

    private void _openSubscriptionActivity() {
        Intent i = new Intent(this, BarCodeScanActivity.class);
        startActivity(i);
    }

    @Override
    public void subscriptionsActions(Subscription subscription) {
        Bundle bundle = new Bundle();
        bundle.putString("clubNumber", subscription.getClubNumber());
        // The subscription id is passed as a String, so the receiving screen gets text rather than
        // the original id type.
        bundle.putString("subscriptionId", subscription.getSubscriptionID().toString());
        bundle.putString("subscriptionOwnerName", subscription.getClubName());
        bundle.putString("subscriptionLinkedDateHuman", subscription.getCreatedDateForHuman());
        bundle.putBoolean("subscriptionJoined", subscription.getJoined());
        bundle.putBoolean("subscriptionMain", subscription.getMain());

        Intent i = new Intent(this, SubscriptionActionsActivity.class);
        i.putExtras(bundle);
        // Started for a result so the outcome of the chosen action comes back to onActivityResult
        // with SUBSCRIPTION_ACTIONS_REQUEST_ID.
        this.startActivityForResult(i, SUBSCRIPTION_ACTIONS_REQUEST_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results and other request codes are ignored without any message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SUBSCRIPTION_ACTIONS_REQUEST_ID) {
                // The snackbar is shown 300 ms later through a Handler rather than immediately.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The action name extra selects the message: the two delete names get
                        // their own removal texts, and any other value falls through to the
                        // "linked as main" text.
                        if (data.getStringExtra("subscriptionActionName").equals("subscriptionActionNameDelete")) {
                            CesenaSnackbar.make(
                                    rlPopupDialog,
                                    "popupType_SUCCESS",
                                    getString(R.string.info),
                                    getString(R.string.subscription_removed),
                                    0).show();
                        } else if (data.getStringExtra("subscriptionActionName").equals("subscriptionActionNameDeleteJoined")) {
                            CesenaSnackbar.make(
                                    rlPopupDialog,
                                    "popupType_SUCCESS",
                                    getString(R.string.info),
                                    getString(R.string.subscription_joined_removed),
                                    0).show();
                        } else {
                            CesenaSnackbar.make(
                                    rlPopupDialog,
                                    "popupType_SUCCESS",
                                    getString(R.string.info),
                                    getString(R.string.subscription_linked_as_main),
                                    0).show();
                        }
                    }
                }, 300);
            }
        }
    }
}
