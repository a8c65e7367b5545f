/*
 * Shows the privacy consent step that follows a sign-up or a Facebook login, then sends the user's
 * choices to the server. The agree button reads the credentials and personal data from the
 * launching intent's extras. Without the isFacebookLogin extra it posts a new profile, and success
 * opens the sign-up confirmation screen. With it, a token login runs first, and its success starts
 * a chain in which each request is fired from the previous one's success callback: devices, then
 * tokens, then the profile, which finally opens the home or cashback screen. A spinner replaces
 * the agree button while requests run.
 */
package it.ralsalor.cesenafc.auth;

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

import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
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

@SuppressWarnings("unchecked")
public class PrivacyActivity extends AppCompatActivity implements AuthAsyncTask.Callback, APIAsyncTask.Callback {

    /**
     * Request ids handed to APIAsyncTask and returned in the callbacks; onSuccess switches on them
     * to pick the next step of the chain.
     */
    private static final int PROFILE_POST_REQUEST_ID = 0;
    private static final int PROFILE_ME_REQUEST_ID = 1;
    private static final int DEVICES_REQUEST_ID = 2;
    private static final int TOKENS_REQUEST_ID = 3;

    private SharedPreferences settings;

    /**
     * Kept so onPause can cancel the requests still running.
     */
    private AsyncTask asyncTaskPrivacy;
    private AsyncTask asyncTaskProfileMe;
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskTokens;

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String profileType = "";
    private String birthdate;

    private CheckBox cAgreeStepA;
    private CheckBox cAgreeStepB;

    private ImageView ivClose;

    private NestedScrollView nsvPrivacyContent;
    private RelativeLayout rlPopupDialog;
    private RelativeLayout rlAgreePrivacyButton;
    private ProgressBar pbLoading;
    private GothamBoldButton bAgreeTermsAndConditions;
    private GothamBookTextView tvFirstLoginFirstContent;
    private GothamBookTextView tvFirstLoginSecondContent;

    /**
     * Device identity sent by _apiDevices and _apiTokens: the Android ID and the OneSignal
     * subscription user id.
     */
    private String deviceId;
    private String deviceToken;

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_first_login);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        this.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        this.deviceToken = status.getSubscriptionStatus().getUserId();

        // Both values are stored in Preferences before any request is made.
        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        // The extras must be present, because the lines below and the agree handler read from this
        // bundle with no null check.
        bundle = getIntent().getExtras();

        bAgreeTermsAndConditions = findViewById(R.id.bAgreeTermsAndConditions);
        cAgreeStepA = findViewById(R.id.cAgreeStepA);
        cAgreeStepB = findViewById(R.id.cAgreeStepB);
        ivClose = findViewById(R.id.ivClose);
        nsvPrivacyContent = findViewById(R.id.nsvPrivacyContent);
        pbLoading = findViewById(R.id.pbLoading);
        rlAgreePrivacyButton = findViewById(R.id.rlAgreePrivacyButton);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        tvFirstLoginFirstContent = findViewById(R.id.tvFirstLoginFirstContent);
        tvFirstLoginSecondContent = findViewById(R.id.tvFirstLoginSecondContent);

        // Set font
        cAgreeStepA.setTypeface(Utilities.getGothamFontRegular(this));
        cAgreeStepB.setTypeface(Utilities.getGothamFontRegular(this));

        username = bundle.getString("username");
        password = bundle.getString("password");
        firstName = bundle.getString("firstName");
        lastName = bundle.getString("lastName");
        // The extra key is "birthDate". The raw string is converted only when sent, through
        // Utilities.formatToDateTimeGlobal.
        birthdate = bundle.getString("birthDate");

        // The handler ignores the url that was tapped and always opens the fixed privacy_link_1
        // resource, so every link in this text leads to the same page.
        tvFirstLoginFirstContent.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PrivacyActivity.this.getString(R.string.privacy_link_1)));
                startActivity(intent);
            }
        });

        tvFirstLoginSecondContent.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PrivacyActivity.this.getString(R.string.privacy_link_2)));
                startActivity(intent);
            }
        });

        // Only the first checkbox gates the request. The second is optional marketing consent and
        // is only sent as a flag.
        bAgreeTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cAgreeStepA.isChecked()) {
                    if (bundle.getBoolean("isFacebookLogin")) {
                        _apiFacebookLogin();
                    } else {
                        _apiPrivacy();
                    }
                } else {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.need_agree_terms_and_conditions), CesenaSnackbar.LENGTH_LONG).show();
                    // On refusal the button is set back to the grey "disabled" look.
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                    bAgreeTermsAndConditions.setTextColor(ContextCompat.getColor(PrivacyActivity.this, R.color.white));
                }
            }
        });

        // The button colour follows the checkbox: black when checked, grey when not.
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

        // Fires on every scroll and overrides the checkbox colour. The button turns black only
        // within 50 px of the end and with the box checked. Example: child bottom 2000, padding 0,
        // height 800, scrollY 1160 gives diff 40, so it turns black. This is visual only, because
        // the click handler does not check the scroll position.
        nsvPrivacyContent.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (nsvPrivacyContent != null) {
                    // The last child is taken as the scrolled content, and its bottom marks the
                    // end of the text.
                    View view = nsvPrivacyContent.getChildAt(nsvPrivacyContent.getChildCount() - 1);
                    int diff = (view.getBottom() + nsvPrivacyContent.getPaddingBottom() - (nsvPrivacyContent.getHeight() + nsvPrivacyContent.getScrollY()));

                    if (diff < 50 && cAgreeStepA.isChecked()) {
                        bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.black));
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

    /**
     * Leaving the screen cancels every stored request and shows the button again, so a chain cut
     * short here has to be restarted with another tap.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (asyncTaskPrivacy != null) {
            asyncTaskPrivacy.cancel(true);
        }
        if (asyncTaskProfileMe != null) {
            asyncTaskProfileMe.cancel(true);
        }
        if (asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }
        if (asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Plain sign-up: POST to v2.1/profiles with the form data and both consent flags. The boolean
     * after the request id is false here and true for the /Me requests, which only run once tokens
     * are stored.
     */
    private void _apiPrivacy() {
        pbLoading.setVisibility(View.VISIBLE);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles");

        Map<String, Object> params = new HashMap<>();
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("username", username);
        params.put("password", password);
        params.put("birthDate", Utilities.formatToDateTimeGlobal(birthdate));
        params.put("privacyAccepted", cAgreeStepA.isChecked());
        params.put("marketingAccepted", cAgreeStepB.isChecked());

        // The body is parsed as a plain Object because only success or failure matters.
        asyncTaskPrivacy = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, PROFILE_POST_REQUEST_ID, false, settings, false);
    }

    /**
     * Last step of the Facebook chain: GET profiles/Me, parsed into a Profile.
     */
    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me");

        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, false);
    }

    /**
     * Facebook login: a form-urlencoded POST to connect/token with grant_type facebook. It goes
     * through AuthAsyncTask, so its results arrive in the callbacks that take an AuthResponse and
     * no request id.
     */
    public void _apiFacebookLogin() {
        pbLoading.setVisibility(View.VISIBLE);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("grant_type", "facebook");
        params.put("client_id", "mobile-facebook");
        // Falls back to an empty string when the extra is missing.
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
     * Second step of the chain, started after the auth tokens are saved. It registers the device
     * id.
     */
    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Devices");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceID", this.deviceId);

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, DEVICES_REQUEST_ID, true, settings, false);
    }

    /**
     * Third step, started after the devices call succeeds. It registers the OneSignal push token.
     */
    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Tokens");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceToken", this.deviceToken);

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, TOKENS_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        switch (requestId) {
            // Only reached from the plain sign-up path. The screen finishes so that going back
            // does not return to the consent form.
            case PROFILE_POST_REQUEST_ID: {
                startActivity(new Intent(this, SignUpConfirmationActivity.class));
                finish();
            }
            break;
            case PROFILE_ME_REQUEST_ID: {
                // The profile is saved only when a response exists, but navigation below happens
                // either way.
                if (response != null) {
                    Profile profile = (Profile) response.getResponseItem();
                    Preferences.setProfile(this, profile);
                }

                // Constants.POS_IS_ENABLED decides between the cashback merchant screen and the
                // main screen.
                if (Constants.POS_IS_ENABLED) {
                    Intent intent = new Intent(this, CashbackMerchantActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the back stack, so this screen and the
                    // login screens behind it are gone.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                }
            }
            break;
            case DEVICES_REQUEST_ID: {
                _apiTokens();
            }
            break;
            case TOKENS_REQUEST_ID: {
                _apiProfileMe();
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Shows the error and gives the button back, so the user can retry.
        Utilities.onFailureAction(this, response, rlPopupDialog);

        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        // Unlike onFailure, the agree button stays hidden after an unauthorized response.
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(AuthResponse response) {
        // Stores the token data together with the username and password from the extras, then
        // starts the devices → tokens → profile chain.
        Preferences.setAuthPreferences(this, response.getAccessToken(), response.getRefreshToken(), response.getTokenType(), username, password);

        _apiDevices();
    }

    @Override
    public void onUnauthorized(AuthResponse response) {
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
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
