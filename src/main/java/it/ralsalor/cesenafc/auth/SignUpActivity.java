/*
 * Runs account creation two ways. In the manual path, the form is checked field by field and the
 * entered data is forwarded to PrivacyActivity. In the Facebook path, a Graph request reads the
 * user's profile, the fields are saved in the default shared preferences, and the Facebook access
 * token is exchanged for app tokens. After that exchange succeeds, onSuccess drives a fixed chain
 * keyed by request ID: device registration, then push token registration, then the profile fetch,
 * then navigation to the cashback or main screen. Failure callbacks swap the progress bar back for
 * the Continue button, which a layout listener also hides while the keyboard is open.
 */
package it.ralsalor.cesenafc.auth;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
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
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;
import it.ralsalor.cesenafc.utils.Validation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives results from two request helpers: AuthAsyncTask for the token exchange, through the
 * AuthResponse overloads, and APIAsyncTask for the profile calls, through the generic Response
 * overloads that carry a request ID.
 */
public class SignUpActivity extends AppCompatActivity implements AuthAsyncTask.Callback, APIAsyncTask.Callback {
    /**
     * Request IDs passed to APIAsyncTask.doRequest and handed back to onSuccess, where the switch
     * uses them to choose the next step of the chain; they must stay distinct from each other.
     */
    private static final int PROFILE_ME_REQUEST_ID = 0;
    private static final int DEVICES_REQUEST_ID = 1;
    private static final int TOKENS_REQUEST_ID = 2;

    private RelativeLayout rlPopupDialog;
    private GothamBoldButton bContinueRegtistration;
    private DatePickerDialog datePicker;
    private SharedPreferences settings;
    private GothamBookEditText etEmail;
    private GothamBookEditText etName;
    private GothamBookEditText etSurname;
    private GothamBookEditText etPassword;
    private GothamBookEditText etRepeatPassword;
    private GothamBookTextView tvBirthDate;
    private ProgressBar pbLoading;
    private RelativeLayout rlRootView;

    /**
     * Starting date for the picker, refilled on each tap of the birth date field; month is
     * zero-based, as Calendar returns it.
     */
    int year = 0, month = 0, day = 0;
    /**
     * Last date picked; selectedMonth is already one-based because it is written into the field
     * text directly.
     */
    private int selectedDay, selectedMonth, selectedYear;
    private Calendar currentDate;

    private CallbackManager callbackManager;
    private LoginButton bSignInFacebook;

    /**
     * Set back to true at the start of every Continue click and cleared by whichever validation
     * branch fails.
     */
    private Boolean formIsValid = true;
    /**
     * Holds the message shown for the last failed validation: the first rule that fails.
     */
    private String signUpValidationMsg = "";

    /**
     * Read once in onCreate; deviceId is sent by _apiDevices and deviceToken by _apiTokens.
     */
    private String deviceId;
    private String deviceToken;
    /**
     * References to the running profile requests, kept so that onPause can cancel them.
     */
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskTokens;
    private AsyncTask asyncTaskProfileMe;
    /**
     * Filled by the Graph callback and read again in onUnauthorized for the privacy redirect; the
     * email stays empty when Graph returns no email field.
     */
    private String facebookProfileAccessToken = "";
    private String facebookProfileId = "";
    private String facebookProfileEmail = "";
    private String facebookFirstName;
    private String facebookLastName;

    /**
     * Binds the views, records the device identifiers, and wires the Facebook login, the Continue
     * button, the birth date picker and the keyboard listener; nothing is sent to the server until
     * one of these is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        // The same preferences object is written by the Graph callback, read by _apiFacebookLogin,
        // and passed to every APIAsyncTask request.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        etName = findViewById(R.id.etName);
        etSurname = findViewById(R.id.etSurname);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etRepeatPassword = findViewById(R.id.etRepeatPassword);
        tvBirthDate = findViewById(R.id.tvBirthDate);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        rlRootView = findViewById(R.id.rlRootView);
        bSignInFacebook = findViewById(R.id.bSignInFacebook);

        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        // ANDROID_ID comes from the platform's secure settings; the push subscription user ID from
        // OneSignal is read on the next line.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceToken = status.getSubscriptionStatus().getUserId();

        // Both identifiers are saved in Preferences before any request starts.
        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        // Applies the default login style to each input, so that any error styling from an earlier
        // session starts cleared.
        Utilities.restoreDefaultStyleEditTextLogin(SignUpActivity.this, etEmail);
        Utilities.restoreDefaultStyleEditTextLogin(SignUpActivity.this, etName);
        Utilities.restoreDefaultStyleEditTextLogin(SignUpActivity.this, etSurname);
        Utilities.restoreDefaultStyleEditTextLogin(SignUpActivity.this, etPassword);
        Utilities.restoreDefaultStyleEditTextLogin(SignUpActivity.this, etRepeatPassword);

        bContinueRegtistration = findViewById(R.id.bContinueRegistration);

        // Requests the email permission so the Graph response can include an email; the callback
        // still works when the email is absent.
        bSignInFacebook.setReadPermissions("email");
        bSignInFacebook.setTypeface(Utilities.getGothamFontBold(this));
        // The CallbackManager only receives the login result when onActivityResult forwards
        // results to it.
        callbackManager = CallbackManager.Factory.create();

        try {
            bSignInFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    // After the Facebook login succeeds, a Graph "me" request fetches the profile;
                    // its callback runs after executeAsync returns.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // getString throws if id, first_name or last_name is
                                        // missing, which jumps to the empty catch and skips both
                                        // storage and the app login.
                                        facebookProfileAccessToken = loginResult.getAccessToken().getToken();
                                        facebookProfileId = object.getString("id");
                                        facebookFirstName = object.getString("first_name");
                                        facebookLastName = object.getString("last_name");

                                        // Just if it is available
                                        if (object.has("email")) {
                                            facebookProfileEmail = object.getString("email");
                                        }

                                        // Store in shared preferences
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("facebook_profile_access_token", facebookProfileAccessToken);
                                        editor.putString("facebook_profile_id", facebookProfileId);
                                        editor.putString("facebook_profile_email", facebookProfileEmail);
                                        // The Facebook email doubles as the stored username, so it
                                        // is an empty string when no email was granted.
                                        editor.putString("username", facebookProfileEmail);
                                        // The profile picture URL is built from the profile id
                                        // using a positional format argument.
                                        editor.putString("facebook_profile_image_url", String.format("https://graph.facebook.com/%1$s/picture?type=large", facebookProfileId));
                                        editor.putString("facebook_profile_first_name", facebookFirstName);
                                        editor.putString("facebook_profile_last_name", facebookLastName);
                                        // commit writes synchronously, so _apiFacebookLogin, which
                                        // reads these same keys back from settings, sees the new
                                        // values.
                                        editor.commit();

                                        // Exchanges the Facebook token for app tokens; the result
                                        // arrives in onSuccess(AuthResponse) or in
                                        // onUnauthorized(AuthResponse).
                                        _apiFacebookLogin();

                                    } catch (Exception e) {
                                        // Something went wrong but showing nothing
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Limits the Graph response to the four fields the callback reads.
                    parameters.putString("fields", "id,email,first_name,last_name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {

                }
            });
        } catch (Exception ignored) {
            // Something went wrong on login with Facebook
        }

        // Continue registration
        bContinueRegtistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email, name and surname are trimmed, while both passwords are taken exactly as
                // typed, so any spaces in them count.
                String email = etEmail.getText().toString().trim();
                final String name = etName.getText().toString().trim();
                final String surname = etSurname.getText().toString().trim();
                final String password = etPassword.getText().toString();
                String repeatPassword = etRepeatPassword.getText().toString();
                // The password rules are checked up front, but their result is only used once the
                // earlier presence checks have passed.
                Validation passwordValidation = Utilities.isValidPassword(SignUpActivity.this, password);

                formIsValid = true;

                // The all-empty case marks every field. Otherwise the else-if chain stops at the
                // first rule that fails, in this order: name, surname, email, password present,
                // password rules, passwords match, email format. So only one field is styled and
                // only one message is shown. For example, with the name filled and both surname
                // and email empty, only the surname is marked.
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(surname) && TextUtils.isEmpty(email) && TextUtils.isEmpty(password) && TextUtils.isEmpty(repeatPassword)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etEmail);
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etName);
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etSurname);
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etPassword);
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etRepeatPassword);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (TextUtils.isEmpty(name)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etName);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (TextUtils.isEmpty(surname)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etSurname);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (TextUtils.isEmpty(email)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etEmail);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (TextUtils.isEmpty(password)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etPassword);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (!passwordValidation.isValid()) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etPassword);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = passwordValidation.getErrorMessage();
                } else if (!password.equals(repeatPassword)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etRepeatPassword);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.password_matching_failed);
                } else if (!Utilities.isValidEmail(email)) {
                    // Set styles form error
                    Utilities.setErrorStyleFormControl(SignUpActivity.this, etEmail);

                    // Mark form as invalid
                    formIsValid = false;

                    // Set error message
                    signUpValidationMsg = getString(R.string.email_mandatory);
                }

                // Check form validity and response
                if (!formIsValid) {
                    // Shows the message from the first rule that failed, inside the popup
                    // container.
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), signUpValidationMsg, 0).show();
                } else {
                    // Swaps the button for the progress bar, then calls _apiSignUp, which leaves
                    // this screen at once.
                    bContinueRegtistration.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.VISIBLE);

                    // Register user
                    _apiSignUp(name, surname, email, password);
                }
            }
        });

        // Select birth date
        tvBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshed on every tap, so "today" is never stale.
                currentDate = Calendar.getInstance();

                // An empty field opens the picker on today. Otherwise the text is parsed back
                // using the same dd/MM/yyyy pattern onDateSet writes, and a parse failure falls
                // back to today. For example, "05/03/1990" gives year 1990, month 2 and day 5.
                if (TextUtils.isEmpty(tvBirthDate.getText().toString())) {
                    year = currentDate.get(Calendar.YEAR);
                    month = currentDate.get(Calendar.MONTH);
                    day = currentDate.get(Calendar.DAY_OF_MONTH);
                } else {
                    try {
                        // Parse current date and set year, month, day with current selected date
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                        Date date = formatter.parse(tvBirthDate.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);

                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                    } catch (Exception e) {
                        year = currentDate.get(Calendar.YEAR);
                        month = currentDate.get(Calendar.MONTH);
                        day = currentDate.get(Calendar.DAY_OF_MONTH);
                    }
                }

                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        currentDate = Calendar.getInstance();
                        selectedDay = dayOfMonth;
                        // The picker reports months from zero, so March arrives as 2 and is stored
                        // as 3.
                        selectedMonth = (monthOfYear + 1);
                        selectedYear = year;

                        // %02d pads the day and month to two digits, so 5 March 1990 becomes
                        // "05/03/1990" and parses back cleanly on the next tap.
                        StringBuilder setData = new StringBuilder()
                                .append(String.format("%02d", selectedDay)).append("/")
                                .append(String.format("%02d", selectedMonth)).append("/")
                                .append(selectedYear);

                        // Set new selected date color
                        tvBirthDate.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.white));

                        // Set new selected date
                        tvBirthDate.setText(setData);
                    }
                };

                datePicker = new DatePickerDialog(SignUpActivity.this, R.style.DateTimePickerTheme, dpd, year, month, day);
                datePicker.setTitle(getResources().getString(R.string.select_time));
                datePicker.show();
                // The maximum date is the current moment, so no future birth date can be picked;
                // the limit is applied after show.
                datePicker.getDatePicker().setMaxDate(new Date().getTime());
            }
        });

        // Attach virtual keyboard events
        try {
            rlRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Looks up the system bar heights by name; an identifier of 0 means the
                    // dimension was not found, and that height then stays 0.
                    int resourceIdNav = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    int navBarHeight = 0;
                    if (resourceIdNav > 0) {
                        navBarHeight = getResources().getDimensionPixelSize(resourceIdNav);
                    }

                    int resourceIdStatus = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = 0;
                    if (resourceIdStatus > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceIdStatus);
                    }

                    Rect r = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    // The root height minus both bars and the visible frame is the height covered
                    // by the keyboard. For example, with root 2000, status 60 and nav 120, a
                    // visible frame of 1820 gives 0, meaning the keyboard is hidden, while 1100
                    // gives 720, meaning it is open.
                    int heightDiff = rlRootView.getRootView().getHeight() - (statusBarHeight + navBarHeight + r.height());

                    // When the keyboard is closed, the button is shown again after a 50 ms delay;
                    // when it is open, the button is hidden right away.
                    if (heightDiff <= 0) {
                        // Virtual keyboard is hiding
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bContinueRegtistration.setVisibility(View.VISIBLE);
                            }
                        }, 50);
                    } else {
                        bContinueRegtistration.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ignored) {
           // Something went wrong but showing nothing
        }
    }

    public void _apiSignUp(String name, String surname, String email, String password) {
        // Bundle keys for PrivacyActivity. isFacebookLogin set to false marks the manual path, and
        // the birth date is passed as displayed, which may be an empty string.
        Bundle bundle = new Bundle();

        bundle.putString("username", email);
        bundle.putString("password", password);
        bundle.putString("firstName", name);
        bundle.putString("lastName", surname);
        bundle.putString("birthDate", tvBirthDate.getText().toString());
        bundle.putBoolean("isFacebookLogin", false);

        Intent sendDataIntent = new Intent(this, PrivacyActivity.class);
        sendDataIntent.putExtras(bundle);

        // finish removes this screen, so going back from the privacy step does not return here.
        startActivity(sendDataIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the foreground cancels any request still running, which also stops the chain
        // started in onSuccess.
        if (asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }

        if (asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }

        if (asyncTaskProfileMe != null) {
            asyncTaskProfileMe.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void _apiFacebookLogin() {
        // Builds the token endpoint as a POST with grant type facebook. The email, token and names
        // come from the keys saved by the Graph callback, with empty-string defaults.
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> params = new HashMap<>();
        params.put("username", settings.getString("facebook_profile_email", ""));
        params.put("grant_type", "facebook");
        params.put("client_id", "mobile-facebook");
        params.put("access_token", settings.getString("facebook_profile_access_token", ""));
        params.put("name", settings.getString("facebook_profile_first_name", ""));
        params.put("surname", settings.getString("facebook_profile_last_name", ""));
        // The device language and time zone are sent along with the Facebook data.
        params.put("language", Utilities.getDeviceLanguage());
        params.put("timezone", Utilities.getTimeZone());

        // Sent as form-urlencoded; AuthAsyncTask reports the result back to this activity's
        // AuthAsyncTask.Callback methods.
        AuthAsyncTask.doRequest(this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), this);
    }

    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Devices");

        Map<String, Object> params = new HashMap<>();
        // First link of the chain: posts the device ID to the profile's Devices path; success
        // moves on to _apiTokens.
        params.put("deviceID", deviceId);

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, DEVICES_REQUEST_ID, true, settings, false);
    }

    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Tokens");

        Map<String, Object> params = new HashMap<>();
        // Second link: posts the push subscription token; success moves on to _apiProfileMe.
        params.put("deviceToken", deviceToken);

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, TOKENS_REQUEST_ID, true, settings, false);
    }

    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.football-club.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me");

        // Last link: a GET with no parameters whose response is read as a Profile.
        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, false);
    }

    /**
     * Reached after a successful token exchange: the tokens are stored before the device
     * registration starts.
     */
    @Override
    public void onSuccess(AuthResponse response) {
        // Set default authentication preferences
        Preferences.setAuthPreferences(this, response.getAccessToken(), response.getRefreshToken(), response.getTokenType(), null, null);

        // Authentication success, register the device
        _apiDevices();
    }

    /**
     * Handles a rejected token exchange in three ways. A 400 whose error description is "privacy
     * not accepted" hands the Facebook data to FacebookConfirmationActivity. Any other 400 shows
     * the wrong credentials message. Any other status, or a null response, shows the generic
     * message. Both message branches restore the button.
     */
    @Override
    public void onUnauthorized(AuthResponse response) {

        if (response != null && response.getHttpStatus() == 400) {
            if (response.getAuthError() != null) {
                if (response.getAuthError().getDescription().equals("privacy not accepted")) {
                    // Log out from Facebook
                    Utilities._facebookLogout(this);

                    // Same keys as the manual path, with an empty password and isFacebookLogin set
                    // to true, plus the Facebook token and id.
                    Bundle bundle = new Bundle();
                    bundle.putString("username", facebookProfileEmail);
                    bundle.putString("password", "");
                    bundle.putString("firstName", facebookFirstName);
                    bundle.putString("lastName", facebookLastName);
                    bundle.putString("facebook_profile_access_token", facebookProfileAccessToken);
                    bundle.putString("facebook_profile_id", facebookProfileId);
                    bundle.putBoolean("isFacebookLogin", true);

                    Intent intent = new Intent(SignUpActivity.this, FacebookConfirmationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    finish();
                } else {
                    bContinueRegtistration.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);

                    // Bad request
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.wrong_user_or_pass), 0).show();
                }
            } else {
                bContinueRegtistration.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);

                // Bad request
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.wrong_user_or_pass), 0).show();
            }
        } else {
            bContinueRegtistration.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);

            CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
        }
    }

    /**
     * The token exchange failed without an auth response: shows the generic message and restores
     * the button.
     */
    @Override
    public void onFailure() {
        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
        pbLoading.setVisibility(View.GONE);
        bContinueRegtistration.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionUnvailable() {
        // Shows the offline message and restores the button.
        Utilities.showSnackbarInternetConnectionError(SignUpActivity.this, rlPopupDialog);
        pbLoading.setVisibility(View.GONE);
        bContinueRegtistration.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the CallbackManager first, so the LoginButton's result reaches
        // the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {
        // Leaves the failure handling for a chain request to Utilities, using the popup container.
        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {
        // Delegates the unauthorized response to Utilities, passing settings, then restores the
        // button.
        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
        bContinueRegtistration.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {
        // Delegates a forbidden response to Utilities, then restores the button.
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
        bContinueRegtistration.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestID) {
        // Each case starts the next step of the chain: Devices, then Tokens, then ProfileMe, then
        // navigation.
        switch (requestID) {
            case PROFILE_ME_REQUEST_ID:
                // A null response skips storing the profile, but navigation still happens.
                if (response != null) {
                    Profile apiProfile = (Profile) response.getResponseItem();

                    // Store profile in preferences
                    Preferences.setProfile(this, apiProfile);
                }

                pbLoading.setVisibility(View.GONE);

                // Constants.POS_IS_ENABLED picks the destination: the cashback merchant screen or
                // the main screen.
                if (Constants.POS_IS_ENABLED) {
                    Intent intent = new Intent(SignUpActivity.this, CashbackMerchantActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so the destination
                    // becomes the root and back cannot return to sign-up.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                }
                break;
            case DEVICES_REQUEST_ID: // Register the push notification token
                _apiTokens();
                break;
            case TOKENS_REQUEST_ID: // Load profile
                _apiProfileMe();
                break;
        }
    }
}
