/*
 * Collects privacy consent when an account is first created and finishes the sign-up through one
 * of two request paths. A plain sign-up posts the new profile and opens the confirmation screen. A
 * Facebook login asks the auth endpoint for a token, then chains four steps: register the device
 * id, register the push token, load the own profile, then open the merchant or main screen. Each
 * chained request carries an id that onSuccess switches on to start the next step, and the tasks
 * are kept in fields so onPause can cancel them. While a request runs, the progress bar replaces
 * the agree button, and the failure callbacks swap them back.
 */
package it.ralsalor.cesenafc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.auth.AuthAsyncTask;
import it.ralsalor.cesenafc.auth.AuthResponse;
import it.ralsalor.cesenafc.auth.SignUpConfirmationActivity;
import it.ralsalor.cesenafc.cashback.CashbackMerchantActivity;
import it.ralsalor.cesenafc.profile.Profile;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.Constants;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.TextViewLinkHandler;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class PrivacyActivity extends AppCompatActivity implements AuthAsyncTask.Callback, APIAsyncTask.Callback {
    /**
     * Request ids passed to APIAsyncTask and handed back to the callbacks, where onSuccess uses
     * them to pick the next step.
     */
    private final static int PROFILE_POST_REQUEST_ID = 0;
    private final static int PROFILE_ME_REQUEST_ID = 1;
    private final static int DEVICES_REQUEST_ID = 2;
    private final static int TOKENS_REQUEST_ID = 3;
    private String profileType = "";
    private String username, password, firstName, lastName, birthdate;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog, rlAgreePrivacyButton;
    private CheckBox cAgreeStepA, cAgreeStepB;
    private GothamBoldButton bAgreeTermsAndConditions;
    /**
     * The launching intent's extras. They are read without a null check, so this screen must be
     * started with extras holding the sign-up fields.
     */
    private Bundle bundle;
    private GothamBookTextView tvFirstLoginFirstContent, tvFirstLoginSecondContent;
    private AsyncTask asyncTaskPrivacy;
    private AsyncTask asyncTaskProfileMe;
    private NestedScrollView nsvPrivacyContent;
    private ImageView ivClose;
    private SharedPreferences settings;

    //OneSignal
    private String deviceId;
    /**
     * Push subscription user id from OneSignal, posted by _apiTokens.
     */
    private String deviceToken;
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskTokens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_first_login);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceToken = status.getSubscriptionStatus().getUserId();

        // Both ids are saved to Preferences before any request runs.
        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        bundle = getIntent().getExtras();

        bAgreeTermsAndConditions = (GothamBoldButton) findViewById(R.id.bAgreeTermsAndConditions);
        cAgreeStepA = (CheckBox) findViewById(R.id.cAgreeStepA);
        cAgreeStepB = (CheckBox) findViewById(R.id.cAgreeStepB);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        nsvPrivacyContent = (NestedScrollView) findViewById(R.id.nsvPrivacyContent);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rlAgreePrivacyButton = (RelativeLayout) findViewById(R.id.rlAgreePrivacyButton);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        tvFirstLoginFirstContent = (GothamBookTextView) findViewById(R.id.tvFirstLoginFirstContent);
        tvFirstLoginSecondContent = (GothamBookTextView) findViewById(R.id.tvFirstLoginSecondContent);

        cAgreeStepA.setTypeface(Utilities.getGothamFontRegular(this));
        cAgreeStepB.setTypeface(Utilities.getGothamFontRegular(this));

        username = bundle.getString("username");
        password = bundle.getString("password");
        firstName = bundle.getString("firstName");
        lastName = bundle.getString("lastName");
        birthdate = bundle.getString("birthDate");

        // The handler ignores the tapped url and always opens the privacy_link_1 resource, so
        // every link in this text leads to the same page.
        tvFirstLoginFirstContent.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_link_1)));
                startActivity(intent);
            }
        });

        // Likewise opens privacy_link_2 for any link in the second text.
        tvFirstLoginSecondContent.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_link_2)));
                startActivity(intent);
            }
        });

        bAgreeTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first checkbox is required. The second is the optional marketing
                // consent and is sent only as a flag.
                if (cAgreeStepA.isChecked()) {
                    // The isFacebookLogin extra picks the token path; without it the plain profile
                    // post runs.
                    if (bundle.getBoolean("isFacebookLogin")) {
                        _apiFacebookLogin();
                    } else {
                        _apiPrivacy();
                    }
                } else {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR",
                            getString(R.string.info), getString(R.string.need_agree_terms_and_conditions),
                            0).show();
                    // Greys the button again to show it cannot proceed.
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                    bAgreeTermsAndConditions.setTextColor(ContextCompat.getColor(PrivacyActivity.this, R.color.white));
                }
            }
        });

        cAgreeStepA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.black));
                } else {
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                }
            }
        });

        // Highlight the button only when scrolled near the bottom with terms accepted
        nsvPrivacyContent.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (nsvPrivacyContent != null) {
                    // The last child of the scroll view holds the content whose bottom edge is
                    // measured.
                    View view = nsvPrivacyContent.getChildAt(nsvPrivacyContent.getChildCount() - 1);
                    // The gap in pixels between the content's bottom and the visible bottom edge.
                    // Example: content bottom 2000, padding 0, height 800, scrollY 1160 gives 2000
                    // − (800 + 1160) = 40, which is below 50, so the view counts as scrolled to
                    // the end.
                    int diff = (view.getBottom() + nsvPrivacyContent.getPaddingBottom() - (nsvPrivacyContent.getHeight() + nsvPrivacyContent.getScrollY()));
                    if (diff < 50) {
                        if (cAgreeStepA.isChecked()) {
                            bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.black));
                        } else {
                            bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                        }
                    } else {
                        bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                    }

                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every stored request is cancelled when the screen leaves the foreground, so the chain
        // stops there; the agree button shows again to start it anew.
        if(asyncTaskPrivacy != null) {
            asyncTaskPrivacy.cancel(true);
        }
        if(asyncTaskProfileMe != null) {
            asyncTaskProfileMe.cancel(true);
        }
        if(asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }
        if(asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Hides the button and shows progress, then posts the new account with both consent flags.
     * Success goes to onSuccess with PROFILE_POST_REQUEST_ID.
     */
    private void _apiPrivacy() {
        pbLoading.setVisibility(View.VISIBLE);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles");

        Map<String, Object> params = new HashMap<>();
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("username", username);
        params.put("password", password);
        // The birth date extra is reformatted by Utilities.formatToDateTimeGlobal before sending.
        params.put("birthDate", Utilities.formatToDateTimeGlobal(birthdate));
        params.put("privacyAccepted", cAgreeStepA.isChecked());
        params.put("marketingAccepted", cAgreeStepB.isChecked());

        // Object.class is used because the response body is not read: success only moves on to the
        // confirmation screen.
        asyncTaskPrivacy = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, PROFILE_POST_REQUEST_ID, false, settings, false);
    }

    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me");
        // Parsed as Profile.class, so onSuccess can cast the response item to Profile.
        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, false);
    }

    /**
     * Trades the Facebook access token for this app's tokens as a form-encoded post. The result
     * arrives in onSuccess(AuthResponse) and not through a request id. This task is not stored in
     * a field, so onPause does not cancel it.
     */
    public void _apiFacebookLogin() {
        pbLoading.setVisibility(View.VISIBLE);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.football-club.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("grant_type", "facebook");
        params.put("client_id", "mobile-facebook");
        // A missing Facebook token extra is sent as an empty string.
        params.put("access_token", bundle.getString("facebook_profile_access_token", ""));
        params.put("name", firstName);
        params.put("surname", lastName);
        params.put("birth_date", Utilities.formatToDateTimeGlobal(birthdate));
        params.put("language", Utilities.getDeviceLanguage());
        params.put("timezone", Utilities.getTimeZone());
        params.put("privacy", cAgreeStepA.isChecked());
        params.put("marketing", cAgreeStepB.isChecked());

        AuthAsyncTask.doRequest(this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), this);
    }

    /**
     * First step after the token arrives: registers this device's Android id on the signed-in
     * profile. Success starts _apiTokens.
     */
    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Devices");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceID", deviceId);

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, DEVICES_REQUEST_ID, true, settings, false);
    }

    /**
     * Second step: registers the push subscription id. Success starts _apiProfileMe.
     */
    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Tokens");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceToken", deviceToken);

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, TOKENS_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // The progress bar stays visible across the whole chain, because only the failure paths
        // and onPause restore the button.
        switch (requestId) {
            case PROFILE_POST_REQUEST_ID:
                startActivity(new Intent(this, SignUpConfirmationActivity.class));
                finish();
                break;
            case PROFILE_ME_REQUEST_ID:
                // A null response skips saving the profile, but navigation still goes ahead.
                if(response != null) {
                    Profile profile = (Profile) response.getResponseItem();
                    Preferences.setProfile(this, profile);
                }
                // The POS_IS_ENABLED constant picks the cashback merchant screen over MainActivity
                // as the landing screen. Both intents clear the task, so Back cannot return to
                // sign-up.
                if (Constants.POS_IS_ENABLED) {
                    Intent intent = new Intent(this, CashbackMerchantActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    finish();
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    finish();
                    startActivity(intent);
                }
                break;
            case DEVICES_REQUEST_ID:
                _apiTokens();
                break;
            case TOKENS_REQUEST_ID:
                _apiProfileMe();
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Any failed API step lands here, and the chain stops. The button shows again so the user
        // can retry from the start of the chosen path.
        Utilities.onFailureAction(this, response, rlPopupDialog);
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        // Leaves the agree button hidden and does not hide the progress bar. What follows depends
        // on Utilities.onUnauthorizedResponse.
        Utilities.onUnauthorizedResponse(this, response, settings);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        // Hides both the button and the progress bar, so no retry is offered from this screen.
        Utilities.onForbiddenAction(this);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(AuthResponse authToken) {
        // The returned tokens and the username are saved before the chain starts. The device,
        // token and profile calls that follow all address the signed-in profile (Me).
        Preferences.setAuthPreferences(this, authToken.getAccessToken(), authToken.getRefreshToken(), authToken.getTokenType(), username, password);
        _apiDevices();
    }

    @Override
    public void onUnauthorized(AuthResponse authToken) {
        // The token request was refused. No response object exists on this path, so null is
        // passed, and the button returns for another try.
        Utilities.onFailureAction(this, null, rlPopupDialog);
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onFailure() {
        Utilities.onFailureAction(this, null, rlPopupDialog);
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // Shows the connection error snackbar instead of the general failure message, then
        // restores the button.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
