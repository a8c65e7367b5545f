/*
 * Completes a password reset from a validation code and a new password typed twice. The code may
 * be pre-filled from the "token" query parameter of the launching intent's data URI. On each
 * press, the continue button validates the form locally. If it passes, the button swaps itself for
 * a progress bar and sends a JSON PUT with the email from the extras, the new password and the
 * code through APIAsyncTask. The outcome arrives through the APIAsyncTask.Callback methods.
 * Success shows a message and closes the screen once it is dismissed. Each failure callback shows
 * an error and brings the button back so the user can retry. onPause and onStop cancel the pending
 * task.
 */
package it.ralsalor.cesenafc.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPutRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.Utilities;
import it.ralsalor.cesenafc.utils.Validation;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PasswordResetConfirmationActivity extends AppCompatActivity implements APIAsyncTask.Callback
{
    /**
     * Passed to doRequest and handed back to every callback; this screen issues only this one
     * request.
     */
    static private final int RESET_PASSWORD_CONFIRMATION_REQUEST_ID = 0;

    private GothamBoldButton bContinue;
    private GothamBookEditText etValidationCode;
    private GothamBookEditText etPassword;
    private GothamBookEditText etRepeatPassword;
    private ProgressBar pbLoading;

    private SharedPreferences settings;
    private RelativeLayout rlPopupDialog;

    /**
     * Read once from the "email" extra in onCreate and sent with the new password and code.
     */
    private String email;
    /**
     * These three are copied from the text fields on each press and then read by
     * _apiValidationCode.
     */
    private String validationCode;
    private String password;
    private String repeatPassword;
    private Boolean formIsValid = true;

    private String passwordResetValidationMsg = "";

    /**
     * Held only so onPause and onStop can cancel a request still in flight.
     */
    private AsyncTask asyncTaskResetPasswordConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset_confirmation);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bContinue = (GothamBoldButton) findViewById(R.id.bContinue);

        etValidationCode = (GothamBookEditText) findViewById(R.id.etValidationCode);
        etPassword = (GothamBookEditText) findViewById(R.id.etPassword);
        etRepeatPassword = (GothamBookEditText) findViewById(R.id.etRepeatPassword);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returns null otherwise and this line
        // would throw.
        email = bundle.getString("email");
        Utilities.restoreDefaultStyleEditTextLogin(this, etValidationCode);
        Utilities.restoreDefaultStyleEditTextLogin(this, etPassword);
        Utilities.restoreDefaultStyleEditTextLogin(this, etRepeatPassword);


        // Pre-fill the validation code when opened from a reset link
        Uri data = getIntent().getData();
        if (data != null)
        {
            // This local shadows the field. The pre-filled code reaches the request only through
            // etValidationCode, which the click handler reads. For example, a link query of
            // token=abc puts "abc" in the field.
            String validationCode = data.getQueryParameter("token");
            etValidationCode.setText(validationCode);

        }

        bContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validationCode = etValidationCode.getText().toString();
                password = etPassword.getText().toString();
                repeatPassword = etRepeatPassword.getText().toString();

                // The password check runs before the branches below, even on an empty password,
                // but its result is consulted only in the fourth branch.
                Validation validPassword = Utilities.isValidPassword(PasswordResetConfirmationActivity.this, password);
                // Reset on every press because the field outlives the click; otherwise one earlier
                // failure would block every later attempt.
                formIsValid = true;
                // The branches run in order and the first match sets the message. Only the
                // all-empty case marks all three fields. The repeat field is compared only after
                // the password is present and passes isValidPassword.
                if (TextUtils.isEmpty(validationCode) && TextUtils.isEmpty(password) && TextUtils.isEmpty(repeatPassword))
                {
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etValidationCode);
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etPassword);
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etRepeatPassword);

                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                else if (TextUtils.isEmpty(validationCode))
                {
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etValidationCode);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                else if (TextUtils.isEmpty(password))
                {
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                else if (!validPassword.isValid())
                {
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etPassword);
                    formIsValid = false;
                    // A password rejected by isValidPassword reports the same all_fields_mandatory
                    // message as an empty field.
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                else if (!password.equals(repeatPassword))
                {
                    Utilities.setErrorStyleFormControl(PasswordResetConfirmationActivity.this, etRepeatPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.password_matching_failed);
                }

                if (!formIsValid)
                {
                    CesenaSnackbar cesenaSnackbar = CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), passwordResetValidationMsg, Snackbar.LENGTH_LONG);
                    cesenaSnackbar.show();
                }

                else
                {
                    // The button is hidden while the request runs so it cannot be pressed twice;
                    // the failure callbacks show it again.
                    pbLoading.setVisibility(View.VISIBLE);
                    bContinue.setVisibility(View.GONE);
                    _apiValidationCode();
                }
            }
        });
    }

    /**
     * Builds an https URI with path segments v2.1, password and token, then sends a PUT whose JSON
     * body holds the email, the new password and the code.
     */
    public void _apiValidationCode()
    {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https").authority("api.club-app.example").appendPath("v2.1").appendPath("password").appendPath("token");

        Map<String, Object> jsonSend = new HashMap<String, Object>();
        jsonSend.put("email", email);
        jsonSend.put("password", password);
        jsonSend.put("token", validationCode);

        JsonPutRequest request = new JsonPutRequest(uri, jsonSend);
        // Object.class is the requested result type because onSuccess never reads the body; the
        // returned task is kept so the lifecycle methods can cancel it.
        asyncTaskResetPasswordConfirmation = APIAsyncTask.doRequest(this, request, Object.class, this, RESET_PASSWORD_CONFIRMATION_REQUEST_ID, false, settings, false);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // cancel(true) also interrupts a running request. onStop repeats the call so a task that
        // reaches onStop is still cancelled.
        if (asyncTaskResetPasswordConfirmation != null)
        {
            asyncTaskResetPasswordConfirmation.cancel(true);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (asyncTaskResetPasswordConfirmation != null)
        {
            asyncTaskResetPasswordConfirmation.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId)
    {
        // The button and progress bar are left as they are here, because the screen closes once
        // the message goes away.
        CesenaSnackbar cesenaSnackbar = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS", getString(R.string.info), getString(R.string.password_successfully_mnodified), Snackbar.LENGTH_LONG);
        cesenaSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<CesenaSnackbar>()
        {
            @Override
            public void onDismissed(CesenaSnackbar transientBottomBar, int event)
            {
                // Runs for any dismissal event, whether timeout or swipe, so success always ends
                // the screen.
                PasswordResetConfirmationActivity.this.finish();
            }
        });
        cesenaSnackbar.show();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId)
    {
        // With a response, 404 means the code was not accepted and 406 means the new password was
        // refused. Any other status, or no response at all, goes to the shared failure handler.
        if (response != null)
        {
            if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND)
            {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.validation_code_not_valid), Snackbar.LENGTH_LONG).show();
            }
            else if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
            {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.password_not_safe), Snackbar.LENGTH_LONG).show();
            }
            else
            {
                Utilities.onFailureAction(PasswordResetConfirmationActivity.this, response, rlPopupDialog);
            }
        }
        else
        {
            Utilities.onFailureAction(PasswordResetConfirmationActivity.this, response, rlPopupDialog);
        }

        // Restored after every failure path so the user can correct the form and press again.
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId)
    {
        // The shared handler is given the preferences along with the response; the button is
        // restored as in the other failure callbacks.
        Utilities.onUnauthorizedResponse(this, response, settings);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId)
    {
        Utilities.onForbiddenAction(this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable()
    {
        // No request was completed, so only the connection error is shown before the button comes
        // back.
        Utilities.showSnackbarInternetConnectionError(PasswordResetConfirmationActivity.this, rlPopupDialog);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
