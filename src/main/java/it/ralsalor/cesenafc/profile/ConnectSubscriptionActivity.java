/*
 * Collects a subscription number, a birth date picked from a dialog and a Classic or Corporate
 * choice, then posts them to link the subscription to the profile. The two type labels act as a
 * toggle that sets isClassic and swaps their styles. The date dialog writes its pick into
 * tvDateOfBirth, and the Continue tap reads that text back. Continue sends the request only when
 * both the number and the date text are filled; otherwise it marks the empty ones. On success the
 * confirmation screen opens with the number, and other outcomes go to shared Utilities handlers.
 */
package it.ralsalor.cesenafc.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ConnectSubscriptionActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, APIAsyncTask.Callback {

    /**
     * Request id given to APIAsyncTask; the callbacks here do not check it.
     */
    private final static int SUBSCRIPTION_CONNECT_REQUEST_ID = 0;

    /**
     * Components
     */
    private GothamBoldButton bContinue;
    private GothamBookEditText etSubscriptionNumber;
    private RelativeLayout rlPopupDialog;
    private GothamBookTextView tvClassic;
    private GothamBookTextView tvCorporate;
    private GothamBookTextView tvDateOfBirth;
    private View vDividerDateOfBirth;

    /**
     * Other fields
     */
    private Calendar dateOfBirth;
    /**
     * Type sent as isClassic; it starts true, so Classic is sent unless Corporate is tapped, and
     * only the two label taps change it.
     */
    private boolean isClassic;
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_subscription);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bContinue = findViewById(R.id.bContinue);
        // Only seeds the dialog's starting date with today; the value sent comes from
        // tvDateOfBirth's text, not from this Calendar.
        dateOfBirth = Calendar.getInstance();
        isClassic = true;
        etSubscriptionNumber = findViewById(R.id.etSubscriptionNumber);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        tvClassic = findViewById(R.id.tvClassic);
        tvCorporate = findViewById(R.id.tvCorporate);
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth);
        vDividerDateOfBirth = findViewById(R.id.vDividerDateOfBirth);

        Utilities.restoreDefaultStyleEditTextLogin(this, etSubscriptionNumber);

        // Built once and reused by every tap on the date field; each confirmed pick arrives in
        // onDateSet.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, dateOfBirth.get(Calendar.YEAR), dateOfBirth.get(Calendar.MONTH), dateOfBirth.get(Calendar.DAY_OF_MONTH));

        tvClassic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClassic = true;
                tvClassic.setBackground(ContextCompat.getDrawable(ConnectSubscriptionActivity.this, R.drawable.left_rounded_background_selected));
                tvClassic.setTextColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.black));
                tvCorporate.setBackground(ContextCompat.getDrawable(ConnectSubscriptionActivity.this, R.drawable.right_rounded_background));
                tvCorporate.setTextColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.gray));
            }
        });

        tvCorporate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClassic = false;
                tvClassic.setBackground(ContextCompat.getDrawable(ConnectSubscriptionActivity.this, R.drawable.left_rounded_background));
                tvClassic.setTextColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.gray));
                tvCorporate.setBackground(ContextCompat.getDrawable(ConnectSubscriptionActivity.this, R.drawable.right_rounded_background_selected));
                tvCorporate.setTextColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.black));
            }
        });

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date is read as the label's text, in the day/month/year form that onDateSet
                // writes.
                String dateOfBirthStr = tvDateOfBirth.getText().toString();
                String subscriptionNumber = etSubscriptionNumber.getText().toString();

                if(!TextUtils.isEmpty(dateOfBirthStr) && !TextUtils.isEmpty(subscriptionNumber)) {
                    _apiSubscriptionConnect(subscriptionNumber, dateOfBirthStr);
                } else {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.all_fields_mandatory), Snackbar.LENGTH_LONG).show();
                    // After the snackbar, each empty field is marked separately: the date by
                    // turning its divider brick red, the number through the shared error style.
                    if(TextUtils.isEmpty(dateOfBirthStr)) {
                        vDividerDateOfBirth.setBackgroundColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.brick_red));
                    }
                    if(TextUtils.isEmpty(subscriptionNumber)) {
                        Utilities.setErrorStyleFormControl(ConnectSubscriptionActivity.this, etSubscriptionNumber);
                    }
                }
            }
        });

        tvDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus and setting the divider back to its normal colour removes any
                // earlier error mark before the dialog opens.
                etSubscriptionNumber.clearFocus();
                vDividerDateOfBirth.setBackgroundColor(ContextCompat.getColor(ConnectSubscriptionActivity.this, R.color.nobel));
                datePickerDialog.show();
            }
        });
    }

    /**
     * Links the subscription to the profile, as the barcode scan does, with the form's birth date
     * and type.
     *
     * @method POST
     * @call            [scheme]://[server]/[v2.x]/profiles/Me/Subscriptions
     */
    public void _apiSubscriptionConnect(String subscriptionNumber, String dateOfBirthStr) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https").authority("api.club.example")
                .appendPath("v2.1").appendPath("profiles").appendPath("Me").appendPath("Subscriptions");

        Map<String, Object> params = new HashMap<>();
        params.put("clubNumber", subscriptionNumber);
        // The label text is converted by Utilities before sending, so the day/month/year string
        // shown on screen is never posted as is.
        params.put("birthDate", Utilities.formatToDateTimeGlobal(dateOfBirthStr));
        params.put("isClassic", isClassic);

        // No loading state is shown here, so the failure callbacks below only report the problem
        // and leave the form as it is for another try.
        APIAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, params), Object.class, this,
                SUBSCRIPTION_CONNECT_REQUEST_ID, true, settings, false);
    }

    /**
     * Opens the confirmation screen with the number and finishes this one, so Back does not return
     * to the filled form.
     */
    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        Intent in = new Intent(ConnectSubscriptionActivity.this, ConnectSubscriptionConfirmationActivity.class);
        // The number is read from the field again when the response arrives, not taken from the
        // value that was sent.
        in.putExtra("clubNumber", etSubscriptionNumber.getText().toString());
        startActivity(in);
        finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based, hence the +1, and no part is zero-padded, so 5 March
        // 1990 arrives as month 2 and becomes 5/3/1990.
        tvDateOfBirth.setText(String.format("%s/%s/%s", dayOfMonth, month + 1, year));
    }
}
