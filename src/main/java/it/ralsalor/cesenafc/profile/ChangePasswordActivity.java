/*
 * Lets the user change their password: the Continue tap checks the three fields, and only when
 * every check passes does it swap the button for a spinner and send the current and new password
 * in a PUT request. The activity is its own callback for that request. onSuccess shows a success
 * snackbar and closes the screen once the snackbar is dismissed. The failure, unauthorized,
 * forbidden and no-connection callbacks report the problem and bring the button back. The running
 * task is kept so onDestroy can cancel it.
 */
package it.ralsalor.cesenafc.profile;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request id passed to APIAsyncTask and handed back to each callback; this screen sends only
     * one kind of request, so the callbacks never look at it.
     */
    private static final int CHANGE_PASSWORD_REQUEST_ID = 0;

    /**
     * Components
     */
    private GothamBoldButton bContinue;
    private ImageView ivClose;
    private GothamBookEditText etCurrentPassword;
    private GothamBookEditText etNewPassword;
    private GothamBookEditText etConfirmPassword;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;

    /**
     * Other fields
     */
    private SharedPreferences settings;
    /**
     * Kept so onDestroy can cancel a request still running when the screen is destroyed.
     */
    private AsyncTask asyncTaskChangePassword;
    /**
     * Field values captured on each Continue tap; _apiChangePassword reads the edit texts again
     * instead of using these.
     */
    private String newPassword;
    private String confirmPassword;
    private String currentPassword;
    /**
     * Both are reset at the start of every tap and changed only by failed checks, so they describe
     * the latest attempt alone.
     */
    private Boolean formIsValid = true;
    private String passwordResetValidationMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bContinue = (GothamBoldButton) findViewById(R.id.bContinue);
        etCurrentPassword = (GothamBookEditText) findViewById(R.id.etCurrentPassword);
        etNewPassword = (GothamBookEditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (GothamBookEditText) findViewById(R.id.etConfirmPassword);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);

        // restyle etFields
        Utilities.restoreDefaultStyleEditTextLogin(this, etCurrentPassword);
        Utilities.restoreDefaultStyleEditTextLogin(this, etNewPassword);
        Utilities.restoreDefaultStyleEditTextLogin(this, etConfirmPassword);
        // color icon
        ivClose.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                newPassword = etNewPassword.getText().toString();
                confirmPassword = etConfirmPassword.getText().toString();
                currentPassword = etCurrentPassword.getText().toString();

                // Computed up front from the raw new password; its result is consulted only after
                // the three emptiness checks.
                Validation validation = Utilities.isValidPassword(ChangePasswordActivity.this, newPassword);
                // Resetting is needed because these fields outlive a tap: without it, an earlier
                // failed attempt would keep the form invalid even after the user corrects it.
                formIsValid = true;
                passwordResetValidationMsg = "";

                // check password reset form
                if (TextUtils.isEmpty(currentPassword)) {
                    Utilities.setErrorStyleFormControl(ChangePasswordActivity.this, etCurrentPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                if (TextUtils.isEmpty(newPassword)) {
                    Utilities.setErrorStyleFormControl(ChangePasswordActivity.this, etNewPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }
                if (TextUtils.isEmpty(confirmPassword)) {
                    Utilities.setErrorStyleFormControl(ChangePasswordActivity.this, etConfirmPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                }

                // The match test sits in the else branch, so a mismatch is reported only when the
                // new password passes validation; a weak new password with a different
                // confirmation flags only the new-password field.
                if (!validation.isValid()) {
                    Utilities.setErrorStyleFormControl(ChangePasswordActivity.this, etNewPassword);
                    formIsValid = false;
                    passwordResetValidationMsg = getString(R.string.all_fields_mandatory);
                } else if (!newPassword.equals(confirmPassword)) {
                    Utilities.setErrorStyleFormControl(ChangePasswordActivity.this, etConfirmPassword);
                    formIsValid = false;
                    passwordResetValidationMsg += "\n" + getString(R.string.password_matching_failed);
                }

                if (!formIsValid) {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), passwordResetValidationMsg, Snackbar.LENGTH_LONG).show();
                } else {
                    // Hiding the button stops a second tap while the request runs; every callback
                    // except onSuccess makes it visible again.
                    pbLoading.setVisibility(View.VISIBLE);
                    bContinue.setVisibility(View.GONE);
                    _apiChangePassword();
                }
            }
        });
    }

    /**
     * Builds the password-change URI and a body of oldPassword and newPassword, read straight from
     * the edit texts at this moment, then starts the PUT with this activity as callback and stores
     * the returned task for onDestroy.
     */
    public void _apiChangePassword() {

        Uri.Builder uriBuilder = new Uri.Builder().scheme("https").authority("api.football.example").appendPath("v2.1").appendPath("password").appendPath("change");

        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("oldPassword", etCurrentPassword.getText().toString());
        postParams.put("newPassword", etNewPassword.getText().toString());

        asyncTaskChangePassword = APIAsyncTask.doRequest(ChangePasswordActivity.this, new JsonPutRequest(uriBuilder, postParams), Object.class, this, CHANGE_PASSWORD_REQUEST_ID, false, settings, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps the callbacks from reaching a screen that is gone. A screen the
        // user leaves for a moment still gets its answer, and the spinner and button with it.
        if (asyncTaskChangePassword != null) {
            asyncTaskChangePassword.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int apiCallId) {
        // The spinner stays visible and the button hidden on success, because the screen finishes
        // as soon as this snackbar is dismissed.
        CesenaSnackbar sb = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS", getString(R.string.info), getString(R.string.password_successfully_mnodified), Snackbar.LENGTH_LONG);
        sb.addCallback(new BaseTransientBottomBar.BaseCallback<CesenaSnackbar>() {
            @Override
            public void onDismissed(CesenaSnackbar cesenaSnackbar, int event) {
                finish();
            }
        });
        sb.show();
    }

    @Override
    public <T> void onFailure(Response<T> response, int apiCallId) {
        if(response != null) {
            // An HTTP 406 is answered with the password-not-safe message; any other status, and a
            // null response, go to the shared failure handler.
            if (response.getHttpStatus() == 406) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.password_not_safe), Snackbar.LENGTH_LONG).show();
            } else {
                Utilities.onFailureAction(ChangePasswordActivity.this, response, rlPopupDialog);
            }
        } else {
            Utilities.onFailureAction(ChangePasswordActivity.this, response, rlPopupDialog);
        }

        // Runs after every failure branch so the user can correct the form and try again.
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int apiCallId) {
        // The shared handler also receives the preferences, so any stored session data it touches
        // comes from the same settings used for the request.
        Utilities.onUnauthorizedResponse(ChangePasswordActivity.this, response, settings);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int apiCallId) {
        Utilities.onForbiddenAction(ChangePasswordActivity.this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(ChangePasswordActivity.this, rlPopupDialog);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
