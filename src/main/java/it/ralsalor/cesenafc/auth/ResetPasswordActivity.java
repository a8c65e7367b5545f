/*
 * Lets the user ask for a password reset by email. Tapping the button trims and checks the
 * address, then posts it to password/reset, showing a spinner in place of the button. On success a
 * snackbar appears, and only when it is dismissed does the screen open the reset confirmation and
 * pass the email along. Every error callback and onPause restores the button. onPause and onStop
 * both cancel the request still running.
 */
package it.ralsalor.cesenafc.auth;

import android.content.Intent;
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

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ResetPasswordActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    private static final int RESET_PASSWORD_REQUEST_ID = 0;

    private SharedPreferences settings;

    private AsyncTask asyncTaskResetPassword;

    private GothamBookEditText etEmail;

    private RelativeLayout rlPopupDialog;

    private GothamBoldButton bContinue;

    private ProgressBar pbLoading;

    private String email;

    /**
     * Reset to true on every tap, so a fix made after an error is checked again from scratch.
     */
    private Boolean formIsValid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        etEmail = findViewById(R.id.etEmail);
        bContinue = findViewById(R.id.bContinue);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);

        Utilities.restoreDefaultStyleEditTextLogin(this, etEmail);

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that surrounding spaces neither fail validation nor get sent.
                email = etEmail.getText().toString().trim();
                formIsValid = true;

                // An empty or malformed address marks the field with the error style, and the
                // request is not sent.
                if (TextUtils.isEmpty(email) || !Utilities.isValidEmail(email)) {
                    formIsValid = false;
                    Utilities.setErrorStyleFormControl(ResetPasswordActivity.this, etEmail);
                }

                if (!formIsValid) {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.email_mandatory), CesenaSnackbar.LENGTH_LONG).show();
                } else {
                    pbLoading.setVisibility(View.VISIBLE);
                    bContinue.setVisibility(View.GONE);

                    // email has already been set above; _apiResetPassword reads this field and not
                    // the text box.
                    _apiResetPassword();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (asyncTaskResetPassword != null) {
            asyncTaskResetPassword.cancel(true);
        }
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Cancels again at stop, covering a request started after the last pause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (asyncTaskResetPassword != null) {
            asyncTaskResetPassword.cancel(true);
        }
    }

    public void _apiResetPassword() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("password")
                .appendPath("reset");

        Map<String, Object> params = new HashMap<>();
        params.put("email", this.email);

        // The body is parsed as a plain Object because only the outcome is used.
        asyncTaskResetPassword = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), Object.class, this, RESET_PASSWORD_REQUEST_ID, false, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        CesenaSnackbar snackbar = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS", getString(R.string.info), getString(R.string.please_check_your_email), CesenaSnackbar.LENGTH_LONG);
        // Navigation waits for the snackbar to close, whether by timeout or a swipe, so the
        // message is seen first.
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<CesenaSnackbar>() {
            @Override
            public void onDismissed(CesenaSnackbar transientBottomBar, int event) {
                Intent intent = new Intent(ResetPasswordActivity.this, PasswordResetConfirmationActivity.class);

                Bundle bundle = new Bundle();
                // The confirmation screen receives the address that was submitted.
                bundle.putString("email", email);
                intent.putExtras(bundle);
                
                startActivity(intent);
                finish();
            }
        });
        snackbar.show();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // A 404 means the address is unknown. A null response or any other status shows the
        // generic error.
        if (response != null && response.getHttpStatus() == 404) {
            Utilities.showSnackbarCustom(ResetPasswordActivity.this, "popupType_ERROR", getResources().getString(R.string.email_not_found), rlPopupDialog);
        } else {
            Utilities.getSnackbarGenericError(ResetPasswordActivity.this, rlPopupDialog);
        }

        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);

        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);

        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(ResetPasswordActivity.this, rlPopupDialog);

        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
