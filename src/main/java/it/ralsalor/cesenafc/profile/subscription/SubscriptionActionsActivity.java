/*
 * Shows the actions available for one linked subscription, whose identifier, club number, owner
 * name, linked date and main/joined flags arrive as intent extras, and sends the chosen change to
 * a REST endpoint. onCreate fills the labels and picks the buttons to show from the two flags.
 * Each button opens a confirmation dialog, and its OK button calls one of three request methods.
 * Each request method shows the spinner, builds the same subscription URI and starts an
 * APIAsyncTask, storing the task in a shared field that onDestroy cancels. The activity is its own
 * callback: success returns a result naming the action and closes the screen, while each failure
 * path hides the spinner and reports the problem.
 */
package it.ralsalor.cesenafc.profile.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonDeleteRequest;
import it.ralsalor.cesenafc.api.JsonPutRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements APIAsyncTask.Callback so that each request method can pass this as the callback, and
 * all outcomes of the three requests come back to the methods at the bottom of this class.
 */
public class SubscriptionActionsActivity extends AppCompatActivity implements APIAsyncTask.Callback {
    /**
     * Request ids passed to doRequest and handed back as requestResultId. They must stay distinct,
     * because onSuccess uses them alone to decide which action name goes into the result intent.
     */
    private static final int SUBSCRIPTION_PUT_REQUEST_ID = 0;
    private static final int SUBSCRIPTION_DELETE_REQUEST_ID = 1;
    private static final int SUBSCRIPTION_DELETE_JOINED_REQUEST_ID = 2;

    private GothamBoldTextView tvClubNumber;
    private GothamBoldTextView tvSubscriptionOwnerName;
    private GothamBoldTextView tvSubscriptionLinkedCreatedDate;
    private ImageView ivClose;
    private GothamBoldButton bSubscriptionMakeMain;
    private GothamBoldButton bSubscriptionRemove;
    private GothamBoldButton bSubscriptionsJoinedRemove;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;

    /**
     * Extras of the launching intent, read once in onCreate. Every later use goes through the
     * fields copied from it.
     */
    private Bundle bundle;
    /**
     * Default shared preferences, passed to every doRequest call and to the unauthorized handler.
     */
    private SharedPreferences settings;
    /**
     * Appended as the last path segment of every request URI, so the three requests always target
     * the subscription this screen was opened for.
     */
    private String subscriptionId;
    private String subscriptionOwnerName;
    private String subscriptionLinkedDateHuman;
    /**
     * Shown in the header and also sent as the clubNumber value in every request body.
     */
    private String clubNumber;
    /**
     * Boxed from Bundle.getBoolean, which yields false for a missing key, so these two fields are
     * never null when the if/else in onCreate unboxes them.
     */
    private Boolean main;
    private Boolean joined;
    /**
     * Handle of the most recently started request, kept only so onDestroy can cancel it. Each
     * request method overwrites it.
     */
    private AsyncTask asyncTaskSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be set before the findViewById calls below, or they would find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_actions);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Extras are read by fixed key names, so the launching screen must put values under
        // exactly these keys.
        bundle = getIntent().getExtras();
        clubNumber = bundle.getString("clubNumber");
        subscriptionId = bundle.getString("subscriptionId");
        joined = bundle.getBoolean("subscriptionJoined");
        main = bundle.getBoolean("subscriptionMain");
        subscriptionLinkedDateHuman = bundle.getString("subscriptionLinkedDateHuman");
        subscriptionOwnerName = bundle.getString("subscriptionOwnerName");

        bSubscriptionMakeMain = (GothamBoldButton) findViewById(R.id.bMakeSubscriptionMain);
        bSubscriptionRemove = (GothamBoldButton) findViewById(R.id.bSubscriptionRemove);
        bSubscriptionsJoinedRemove = (GothamBoldButton) findViewById(R.id.bSubscriptionsJoinedRemove);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        tvClubNumber = (GothamBoldTextView) findViewById(R.id.tvSubscriptionCode);
        tvSubscriptionOwnerName = (GothamBoldTextView) findViewById(R.id.tvSubscriptionOwner);
        tvSubscriptionLinkedCreatedDate = (GothamBoldTextView) findViewById(R.id.tvSubscriptionLinkedDate);

        // mutate() gives this ImageView its own drawable state, so the white tint does not spread
        // to other users of the same drawable resource.
        ivClose.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        tvClubNumber.setText(clubNumber);
        tvSubscriptionOwnerName.setText(subscriptionOwnerName);
        tvSubscriptionLinkedCreatedDate.setText(subscriptionLinkedDateHuman);

        // Closing sets no result, so the caller receives the default cancelled result and learns
        // of no action.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Case table: a subscription that is neither main nor joined gets the make-main button,
        // one that is both main and joined gets the joined-remove button, and either mixed
        // combination makes neither of these two buttons visible here.
        if (!main && !joined) {
            bSubscriptionMakeMain.setVisibility(View.VISIBLE);

            bSubscriptionMakeMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The title is a hand-built TextView passed as a custom title so its size,
                    // colour and bold font can be set. Its margins are applied only after the
                    // dialog is shown, once it sits inside the dialog's layout.
                    TextView tvTitle = new TextView(SubscriptionActionsActivity.this);
                    tvTitle.setText(getString(R.string.alert));
                    tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvTitle.setTextColor(ContextCompat.getColor(SubscriptionActionsActivity.this, R.color.black));
                    tvTitle.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActionsActivity.this, R.style.CesenaAlertDialog);
                    builder.setCustomTitle(tvTitle);
                    builder.setMessage(getString(R.string.make_main_subscription_question));
                    builder.setCancelable(true);
                    // OK starts the PUT request, and AlertDialog closes itself on the button
                    // press. Cancel just cancels the dialog, and nothing is sent.
                    builder.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    _apiPutSubscription();
                                }
                            });
                    builder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    // show() must come before the resizing and the lookups below: the window
                    // attributes, the message view and the buttons are only reliably available
                    // once the dialog has been shown.
                    alert.show();

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(alert.getWindow().getAttributes());
                    // Integer division runs first, so the width drops the remainder before
                    // scaling. For example, a 1080 px wide screen gives 1080 / 100 = 10, then 10 *
                    // 95 = 950 px.
                    lp.width = (displaymetrics.widthPixels / 100) * 95;
                    alert.getWindow().setAttributes(lp);

                    // The message view is looked up by the platform id, and it is styled only when
                    // found, so a null lookup leaves the default style in place.
                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                        textView.setTypeface(Utilities.getGothamFontRegular(SubscriptionActionsActivity.this));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    LinearLayout.LayoutParams postDescParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    postDescParams.setMargins(20, 40, 20, 0);
                    tvTitle.setLayoutParams(postDescParams);

                    // Width 0 with weight 1.0 makes the positive and negative buttons share the
                    // row equally once both get the same parameters.
                    Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.setMargins(20, 0, 20, 0);
                        layoutParams.gravity = Gravity.CENTER;
                        positive.setLayoutParams(layoutParams);
                        positive.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                        positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        // Centres the button row and hides its child at index 1, so only the two
                        // weighted buttons share the space. The cast requires the button's parent
                        // to be a LinearLayout.
                        LinearLayout parent = (LinearLayout) positive.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View spacer = parent.getChildAt(1);
                        spacer.setVisibility(View.GONE);
                    }

                    // Same treatment as the positive button. Both buttons normally share one
                    // parent row, so these settings are applied to it again with the same values.
                    Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (negative != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.setMargins(20, 0, 20, 0);
                        layoutParams.gravity = Gravity.CENTER;
                        negative.setLayoutParams(layoutParams);
                        negative.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                        negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        LinearLayout parent = (LinearLayout) negative.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View spacer = parent.getChildAt(1);
                        spacer.setVisibility(View.GONE);
                    }
                }
            });
        } else if (main && joined) {
            // Reached only when the subscription is both main and joined. It offers removing the
            // joined link instead of making it main.
            bSubscriptionsJoinedRemove.setVisibility(View.VISIBLE);

            bSubscriptionsJoinedRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Builds the same styled dialog as the make-main branch. Only the message text
                    // and the action run by OK differ.
                    TextView tvTitle = new TextView(SubscriptionActionsActivity.this);
                    tvTitle.setText(getString(R.string.alert));
                    tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvTitle.setTextColor(ContextCompat.getColor(SubscriptionActionsActivity.this, R.color.black));
                    tvTitle.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActionsActivity.this, R.style.CesenaAlertDialog);
                    builder.setCustomTitle(tvTitle);
                    builder.setMessage(getString(R.string.remove_subscription_joined_question));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Sends the DELETE request with OnlyJoined set, which carries
                                    // the request id whose result name marks a joined removal.
                                    _apiDeleteJoinedSubscription();
                                }
                            });
                    builder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(alert.getWindow().getAttributes());
                    lp.width = (displaymetrics.widthPixels / 100) * 95;
                    alert.getWindow().setAttributes(lp);

                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                        textView.setTypeface(Utilities.getGothamFontRegular(SubscriptionActionsActivity.this));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    LinearLayout.LayoutParams postDescParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    postDescParams.setMargins(20, 40, 20, 0);
                    tvTitle.setLayoutParams(postDescParams);

                    Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.setMargins(20, 0, 20, 0);
                        layoutParams.gravity = Gravity.CENTER;
                        positive.setLayoutParams(layoutParams);
                        positive.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                        positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        LinearLayout parent = (LinearLayout) positive.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View spacer = parent.getChildAt(1);
                        spacer.setVisibility(View.GONE);
                    }

                    Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (negative != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.setMargins(20, 0, 20, 0);
                        layoutParams.gravity = Gravity.CENTER;
                        negative.setLayoutParams(layoutParams);
                        negative.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                        negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        LinearLayout parent = (LinearLayout) negative.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View spacer = parent.getChildAt(1);
                        spacer.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The plain remove listener is attached whatever the main and joined flags are. Whether
        // the button shows at all depends on the layout, since its visibility is not changed here.
        bSubscriptionRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView tvTitle = new TextView(SubscriptionActionsActivity.this);
                tvTitle.setText(getString(R.string.alert));
                tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvTitle.setTextColor(ContextCompat.getColor(SubscriptionActionsActivity.this, R.color.black));
                tvTitle.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);

                AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActionsActivity.this, R.style.CesenaAlertDialog);
                builder.setCustomTitle(tvTitle);
                builder.setMessage(getString(R.string.remove_subscription_question));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs the plain DELETE request, which has no OnlyJoined value in
                                // its body.
                                _apiDeleteSubscription();
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alert.getWindow().getAttributes());
                // Same 95% width rule as in the other dialogs, with the remainder of widthPixels /
                // 100 dropped first.
                lp.width = (displaymetrics.widthPixels / 100) * 95;
                alert.getWindow().setAttributes(lp);

                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(Utilities.getGothamFontRegular(SubscriptionActionsActivity.this));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

                LinearLayout.LayoutParams postDescParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                postDescParams.setMargins(20, 40, 20, 0);
                tvTitle.setLayoutParams(postDescParams);

                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams.setMargins(20, 0, 20, 0);
                    layoutParams.gravity = Gravity.CENTER;
                    positive.setLayoutParams(layoutParams);
                    positive.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                    positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    LinearLayout parent = (LinearLayout) positive.getParent();
                    parent.setGravity(Gravity.CENTER);
                    View spacer = parent.getChildAt(1);
                    spacer.setVisibility(View.GONE);
                }

                Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negative != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams.setMargins(20, 0, 20, 0);
                    layoutParams.gravity = Gravity.CENTER;
                    negative.setLayoutParams(layoutParams);
                    negative.setTypeface(Utilities.getGothamFontBold(SubscriptionActionsActivity.this), Typeface.BOLD);
                    negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    LinearLayout parent = (LinearLayout) negative.getParent();
                    parent.setGravity(Gravity.CENTER);
                    View spacer = parent.getChildAt(1);
                    spacer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels the stored request with interruption allowed when the screen goes away. The null
        // check covers the case where no dialog was ever confirmed.
        super.onDestroy();

        if (asyncTaskSubscription != null) {
            asyncTaskSubscription.cancel(true);
        }
    }

    /**
     * Shows the spinner, then sends a PUT with the club number to the subscription path. The
     * spinner stays visible on success, since onSuccess finishes the activity, and the failure
     * callbacks hide it.
     */
    public void _apiPutSubscription() {
        pbLoading.setVisibility(View.VISIBLE);

        // Path segments are profiles, Me, Subscriptions, then subscriptionId. appendPath encodes
        // each segment, so characters in the identifier cannot split it into extra path levels.
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("api.footballclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath(subscriptionId);

        // Request body for the JSON request: only the club number is sent alongside the identifier
        // in the path.
        Map<String, Object> values = new HashMap<>();
        values.put("clubNumber", clubNumber);

        // The result type is Object, so the response body is not read by this screen. The request
        // id is what onSuccess uses to tell this PUT apart from the two deletes.
        asyncTaskSubscription = APIAsyncTask.doRequest(this, new JsonPutRequest(uriBuilder, values), Object.class, this, SUBSCRIPTION_PUT_REQUEST_ID, true, settings, false);
    }

    /**
     * Same URI and club number as the other requests, sent as a DELETE with an extra body value
     * that limits the removal to the joined link.
     */
    public void _apiDeleteJoinedSubscription() {
        pbLoading.setVisibility(View.VISIBLE);

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("api.footballclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath(subscriptionId);

        Map<String, Object> values = new HashMap<>();
        values.put("clubNumber", clubNumber);
        // OnlyJoined is put as the string "true", not a boolean, so it is serialised as text in
        // the request body.
        values.put("OnlyJoined", "true");

        asyncTaskSubscription = APIAsyncTask.doRequest(this, new JsonDeleteRequest(uriBuilder, values), Object.class, this, SUBSCRIPTION_DELETE_JOINED_REQUEST_ID, true, settings, false);
    }

    /**
     * DELETE on the same subscription path with only the club number in the body. Its success is
     * reported under the plain delete action name.
     */
    public void _apiDeleteSubscription() {
        pbLoading.setVisibility(View.VISIBLE);

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("api.footballclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath(subscriptionId);

        Map<String, Object> values = new HashMap<>();
        values.put("clubNumber", clubNumber);

        asyncTaskSubscription = APIAsyncTask.doRequest(this, new JsonDeleteRequest(uriBuilder, values), Object.class, this, SUBSCRIPTION_DELETE_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestResultId) {
        switch (requestResultId) {
            case SUBSCRIPTION_PUT_REQUEST_ID: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("subscriptionActionName", "subscriptionActionNamePut");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            }
            case SUBSCRIPTION_DELETE_REQUEST_ID: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("subscriptionActionName", "subscriptionActionNameDelete");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            }
            case SUBSCRIPTION_DELETE_JOINED_REQUEST_ID: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("subscriptionActionName", "subscriptionActionNameDeleteJoined");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestResultId) {
        // The spinner is hidden first so that every failure branch below returns the screen to an
        // idle state.
        pbLoading.setVisibility(View.GONE);

        // HTTP 404 shows the does-not-exist message, 406 shows the not-valid message, and any
        // other status or a null response falls back to the generic error snackbar. All messages
        // are anchored to the popup layout.
        if (response != null) {
            if (response.getHttpStatus() == 404) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_does_not_exists), Snackbar.LENGTH_LONG).show();
            } else if (response.getHttpStatus() == 406) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_not_valid), Snackbar.LENGTH_LONG).show();
            } else {
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
            }
        } else {
            Utilities.getSnackbarGenericError(this, rlPopupDialog);
        }
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestResultId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestResultId) {
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        pbLoading.setVisibility(View.GONE);
    }
}
