/*
 * Signs a user in with either email and password or Facebook, then runs a fixed chain of API calls
 * before leaving for the home screen. Both sign-in paths post to the same token endpoint through
 * AuthAsyncTask. A successful token response either opens the privacy screen or starts the chain
 * devices, then tokens, then profile. Each step is started from the APIAsyncTask success callback,
 * chosen by its request id. The device id and push token read in onCreate, and updated later by
 * the subscription observer, feed the devices and tokens calls, while the progress bar and login
 * button swap visibility while work is running.
 */
package it.ralsalor.cesenafc.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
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
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity implements AuthAsyncTask.Callback, APIAsyncTask.Callback, OSSubscriptionObserver {

    private SharedPreferences settings;
    /**
     * Set from the token response in onSuccess(AuthResponse) and read again in onFailure, where it
     * decides between opening the privacy screen and registering the device again.
     */
    private Boolean privacyMustBeAccepted = false;

    private LoginButton bSignInFacebook;
    private GothamBoldButton bLogIn;
    private GothamBookEditText etEmail;
    private GothamBookEditText etPassword;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;
    private GothamBookTextView tvForgotPassword;

    private CallbackManager callbackManager;

    private String username;
    private String password;
    /**
     * Reset to true on every login click, so a previous invalid attempt does not block the next
     * one.
     */
    private Boolean formIsValid = true;
    private String deviceToken;
    private String deviceId;

    /**
     * These start empty so that a Graph response without an email leaves the email as "" rather
     * than null when it is stored and sent.
     */
    private String facebookProfileAccessToken = "";
    private String facebookProfileEmail = "";
    private String facebookProfileId = "";
    private String facebookProfileImage = "";
    private String facebookFirstName;
    private String facebookLastName;

    /**
     * The ids only tell the three APIAsyncTask responses apart in the shared callbacks, so they
     * just need to be distinct.
     */
    private static final int PROFILE_ME_REQUEST_ID = 0;
    private static final int DEVICES_REQUEST_ID = 1;
    private static final int TOKENS_REQUEST_ID = 2;

    /**
     * Handles of the chain requests, kept so that onPause can cancel whichever one is in flight.
     */
    private AsyncTask asyncTaskProfileMe;
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskTokens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The observer is registered before the current state is read, so a subscription that
        // completes later still reaches onOSSubscriptionChanged and replaces the token stored
        // below.
        OneSignal.addSubscriptionObserver(this);

        //Get Status Device
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        //Get Device ID
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // If the device is not subscribed yet, this value is replaced once onOSSubscriptionChanged
        // sees the switch to subscribed.
        deviceToken = status.getSubscriptionStatus().getUserId();

        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        bLogIn = (GothamBoldButton) findViewById(R.id.bLogIn);
        bSignInFacebook = (LoginButton) findViewById(R.id.bSignInFacebook);
        etPassword = (GothamBookEditText) findViewById(R.id.etPassword);
        etEmail = (GothamBookEditText) findViewById(R.id.etEmail);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        tvForgotPassword = (GothamBookTextView) findViewById(R.id.tvForgotPassword);

        Utilities.restoreDefaultStyleEditTextLogin(this, etEmail);
        Utilities.restoreDefaultStyleEditTextLogin(this, etPassword);

        bLogIn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email is trimmed but the password is not, so leading or trailing spaces
                    // in a password are sent as typed.
                    username = etEmail.getText().toString().trim();
                    password = etPassword.getText().toString();

                    formIsValid = true;

                    // Only both-empty marks both fields. Otherwise the first failing check wins:
                    // for "a@b" with an empty password only the password is marked, and the email
                    // format is never checked.
                    if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etEmail);
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etPassword);
                        formIsValid = false;
                    } else if (TextUtils.isEmpty(username)) {
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etEmail);
                        formIsValid = false;
                    } else if (TextUtils.isEmpty(password)) {
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etPassword);
                        formIsValid = false;
                    } else if(!Utilities.isValidEmail(username)){
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etEmail);
                        formIsValid = false;
                    }

                    // An invalid form shows a popup and sends nothing; the button stays visible
                    // because _apiLogIn is the only place that hides it.
                    if (!formIsValid) {
                        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.complete_login_information), 0).show();
                    } else {
                        _apiLogIn();
                    }
                }
            }
        );

        tvForgotPassword.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AuthActivity.this, ResetPasswordActivity.class);
                    startActivity(intent);
                }
            }
        );

        // The email permission lets the Graph request below return an email, but the callback
        // still checks has("email") because the field can be missing.
        bSignInFacebook.setReadPermissions("email");
        bSignInFacebook.setTypeface(Utilities.getGothamFontBold(this));

        callbackManager = CallbackManager.Factory.create();

        try {
            bSignInFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {

                    // The fields are set on the request before executeAsync; onCompleted runs once
                    // the Graph response arrives, and any parse error in it is swallowed, so the
                    // token call is then never made.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    facebookProfileAccessToken = loginResult.getAccessToken().getToken();
                                    facebookProfileId = object.getString("id");
                                    facebookFirstName = object.getString("first_name");
                                    facebookLastName = object.getString("last_name");

                                    if(object.has("email")){
                                        facebookProfileEmail = object.getString("email");
                                    }

                                    // The values go into preferences because _apiFacebookLogin
                                    // reads them back from settings, not from the fields. commit
                                    // writes synchronously, so they are in place before that call.
                                    SharedPreferences.Editor editor = settings.edit();

                                    editor.putString("facebook_profile_access_token", facebookProfileAccessToken);
                                    editor.putString("facebook_profile_id", facebookProfileId);
                                    editor.putString("facebook_profile_email", facebookProfileEmail);
                                    // The Facebook email also becomes the stored username.
                                    editor.putString("username", facebookProfileEmail);

                                    editor.putString("facebook_profile_image_url", String.format("https://graph.facebook.com/%1$s/picture?type=large", facebookProfileId));
                                    editor.putString("facebook_profile_first_name", facebookFirstName);
                                    editor.putString("facebook_profile_last_name", facebookLastName);

                                    editor.commit();

                                    _apiFacebookLogin();
                                } catch (Exception e) {
                                }
                            }
                        });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,email,first_name,last_name");
                    request.setParameters(parameters);
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
        } catch (Exception e) {
        }

        // When the activity starts without extras, getExtras returns null and the catch leaves the
        // screen without a popup.
        try {
            final Bundle extras = getIntent().getExtras();
            if (extras.containsKey("popupType") && extras.containsKey("popupMessage")) {
                Utilities.showSnackbarCustom(this, extras.getString("popupType"), extras.getString("popupMessage"), rlPopupDialog);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the three chain requests are tracked here; the token request started through
        // AuthAsyncTask keeps no handle and is not cancelled.
        if (asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }

        if (asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }

        if (asyncTaskProfileMe != null) {
            asyncTaskProfileMe.cancel(true);
        }

        // The chain stops here, so the login can be started again on return.
        pbLoading.setVisibility(View.GONE);
        bLogIn.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the button before sending so it cannot be tapped twice. Posts a form-encoded password
     * grant, and the outcome arrives in one of the four AuthAsyncTask.Callback methods below.
     */
    public void _apiLogIn() {

        pbLoading.setVisibility(View.VISIBLE);
        bLogIn.setVisibility(View.GONE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.calciocesena.com").appendPath("connect").appendPath("token");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", "password");
        params.put("client_id", "mobile");
        params.put("language", Utilities.getDeviceLanguage());
        params.put("timezone", Utilities.getTimeZone());

        AuthAsyncTask.doRequest(this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), this);
    }

    /**
     * Same endpoint as _apiLogIn, but with a facebook grant, its own client id, the Facebook
     * access token and the names. All values are read from settings, with "" for any missing key.
     */
    public void _apiFacebookLogin() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.calciocesena.com").appendPath("connect").appendPath("token");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", settings.getString("facebook_profile_email", ""));
        params.put("grant_type", "facebook");
        params.put("client_id", "mobile-facebook");
        params.put("access_token", settings.getString("facebook_profile_access_token", ""));
        params.put("name", settings.getString("facebook_profile_first_name", ""));
        params.put("surname", settings.getString("facebook_profile_last_name", ""));
        params.put("language", Utilities.getDeviceLanguage());
        params.put("timezone", Utilities.getTimeZone());

        AuthAsyncTask.doRequest(AuthActivity.this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), AuthActivity.this);
    }

    /**
     * Last step of the chain; the response is parsed into a Profile and handled in the
     * PROFILE_ME_REQUEST_ID case of onSuccess.
     */
    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.calciocesena.com").appendPath("v2.1").appendPath("profiles").appendPath("Me");

        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, false);
    }

    /**
     * First step after sign-in: registers the ANDROID_ID. Object.class is passed because the
     * response body is not used.
     */
    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.calciocesena.com").appendPath("v2.1").appendPath("profiles").appendPath("Me").appendPath("Devices");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", deviceId);

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, DEVICES_REQUEST_ID, true, settings, false);
    }

    /**
     * Second step: registers the current push token, which onOSSubscriptionChanged may have
     * replaced since onCreate.
     */
    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.calciocesena.com").appendPath("v2.1").appendPath("profiles").appendPath("Me").appendPath("Tokens");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceToken", deviceToken);

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, TOKENS_REQUEST_ID, true, settings, false);
    }

    @Override
    public void onSuccess(AuthResponse response) {
        // The tokens and credentials are saved first, before either branch, so the privacy screen
        // and the chain both start after the session is stored.
        Preferences.setAuthPreferences(this, response.getAccessToken(), response.getRefreshToken(), response.getTokenType(), username, password);

        // Parsed from a string without regard to case: "True" gives true, "yes" or a missing value
        // gives false.
        privacyMustBeAccepted = (response.getPrivacyMustAccepted() != null) ? response.getPrivacyMustAccepted().toLowerCase().equals("true") : false;

        if (privacyMustBeAccepted) {
            // For password logins the privacy screen receives the credentials and an empty
            // birthDate. finish() takes this screen off the back stack.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFacebookLogin", false);
            bundle.putString("username", username);
            bundle.putString("password", password);
            bundle.putString("birthDate", "");

            Intent intent = new Intent(AuthActivity.this, PrivacyActivity.class);
            intent.putExtras(bundle);
            finish();
            startActivity(intent);
        } else {
            _apiDevices();
        }
    }

    @Override
    public void onUnauthorized(AuthResponse response) {
        // AuthAsyncTask sends both 401 and 400 here, so the button is restored before the cause is
        // worked out.
        pbLoading.setVisibility(View.GONE);
        bLogIn.setVisibility(View.VISIBLE);

        // Only a 400 whose error description is exactly "privacy not accepted" takes the Facebook
        // confirmation route. A 400 with another or no error shows the wrong user or password
        // message, and a 401 or a null response shows the generic one.
        if (response != null && response.getHttpStatus() == 400) {
            if (response.getAuthError() != null) {
                if (response.getAuthError().getDescription().equals("privacy not accepted")) {
                    // Logs out of Facebook and hands the profile captured in the Graph callback to
                    // the confirmation screen, with an empty password and isFacebookLogin set.
                    Utilities._facebookLogout(AuthActivity.this);

                    Bundle bundle = new Bundle();
                    bundle.putString("username", facebookProfileEmail);
                    bundle.putString("password", "");
                    bundle.putString("firstName", facebookFirstName);
                    bundle.putString("lastName", facebookLastName);
                    bundle.putString("facebook_profile_access_token", facebookProfileAccessToken);
                    bundle.putString("facebook_profile_id", facebookProfileId);
                    bundle.putBoolean("isFacebookLogin", true);

                    Intent intent = new Intent(AuthActivity.this, FacebookConfirmationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    finish();
                } else {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.wrong_user_or_pass), 0).show();
                }
            } else {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.wrong_user_or_pass), 0).show();
            }
        } else {
            CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
        }
    }

    @Override
    public void onFailure() {
        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
        pbLoading.setVisibility(View.GONE);
        bLogIn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        pbLoading.setVisibility(View.GONE);
        bLogIn.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // The case order is not the call order: devices succeeds and starts tokens, tokens starts
        // profile, and profile ends the chain.
        switch (requestId) {
            case TOKENS_REQUEST_ID:
                _apiProfileMe();
                break;
            case DEVICES_REQUEST_ID:
                _apiTokens();
                break;
            case PROFILE_ME_REQUEST_ID:
                // A null response skips saving the profile, but navigation below still happens.
                if (response != null) {
                    Preferences.setProfile(this, (Profile) response.getResponseItem());
                }

                pbLoading.setVisibility(View.GONE);
                bLogIn.setVisibility(View.VISIBLE);

                // With POS_IS_ENABLED the cashback merchant screen opens instead of the main one.
                // The flags clear the task, so Back does not return to this login screen.
                if (Constants.POS_IS_ENABLED){
                    Intent intent = new Intent(AuthActivity.this, CashbackMerchantActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // A NOT-FOUND from a later step registers the device again; the devices call's own is an error.
        if (requestId != DEVICES_REQUEST_ID && response != null && response.getResponseError() != null && response.getResponseError().getCode().equals("NOT-FOUND")) {
            // Unlike onSuccess(AuthResponse), this route sends the extras one by one and passes no
            // isFacebookLogin flag.
            if (privacyMustBeAccepted) {
                Intent intent = new Intent(AuthActivity.this, PrivacyActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("birthDate", "");
                finish();
                startActivity(intent);
            } else {
                _apiDevices();
            }
        } else {
            Utilities.onFailureAction(this, response, rlPopupDialog);
        }

        bLogIn.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        // Handling of the 401 is left to Utilities, which also gets the preferences; this screen
        // only restores the button.
        Utilities.onUnauthorizedResponse(this, response, settings);
        bLogIn.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        // The 403 is handled entirely by Utilities; only the button state is restored here.
        Utilities.onForbiddenAction(this);
        bLogIn.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to the CallbackManager is what makes the Facebook login return into
        // the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Only a switch from unsubscribed to subscribed updates the token. Both the field and the
        // preference change, so a later _apiTokens sends the new value.
        if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()) {
            this.deviceToken = stateChanges.getTo().getUserId();
            Preferences.setDeviceToken(this, this.deviceToken);
        }
    }
}
