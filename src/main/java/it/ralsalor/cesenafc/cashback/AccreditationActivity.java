/*
 * Shows the signed-in profile's name, club number and IBAN from Preferences, with a cashback
 * amount and commission cost passed in the intent extras, and lets the user send one accreditation
 * request. Tapping the button replaces it with a spinner and starts a POST through APIAsyncTask,
 * with this activity as the callback. On success a snackbar confirms the operation and the
 * activity finishes once it is dismissed. On any other outcome a Utilities helper reports the
 * problem, and the button comes back so the user can try again.
 */
package it.ralsalor.cesenafc.cashback;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

public class AccreditationActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    private SharedPreferences settings;
    /**
     * Holds the task returned by doRequest for the accreditation POST.
     */
    private AsyncTask asyncTaskRequestAccreditation;
    /**
     * Passed to doRequest and handed back to every callback; this screen sends only one kind of
     * request, so the callbacks do not branch on it.
     */
    private static final int REQUEST_ACCREDITATION_REQUEST_ID = 0;

    //Widgets
    private GothamBoldTextView tvName;
    private GothamBoldTextView tvAmount;
    private GothamBoldButton bRequire;
    private GothamBookTextView tvClubNumber;
    private GothamBookTextView tvCommissionCosts;
    private GothamBookTextView tvIBAN;
    private RelativeLayout rlPopupDialog;
    private ProgressBar pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accreditation);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The launching intent must carry extras with "cashbackDeduction" and "cashbackAmount". If
        // there are no extras, b is null and the getString calls below throw.
        Bundle b = getIntent().getExtras();

        tvName = (GothamBoldTextView) findViewById(R.id.tvName);
        tvClubNumber = (GothamBookTextView) findViewById(R.id.tvClubNumber);
        tvAmount = (GothamBoldTextView)findViewById(R.id.tvAmount);
        tvCommissionCosts = (GothamBookTextView)findViewById(R.id.tvCommissionCosts);
        tvIBAN = (GothamBookTextView)findViewById(R.id.tvIBAN);
        bRequire = (GothamBoldButton)findViewById(R.id.bRequire);
        pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);

        tvName.setText(Preferences.getProfileFirstName(this) + " " + Preferences.getProfileLastName(this));
        tvClubNumber.setText(Preferences.getProfileClubNumber(this));
        tvIBAN.setText(Preferences.getProfileIBAN(this));

        // Both values arrive as ready-made strings and are shown unchanged; the deduction is only
        // substituted into the net_of_commission_costs format string.
        String commissionCost = b.getString("cashbackDeduction");
        String cashback = b.getString("cashbackAmount");
        tvAmount.setText(cashback);
        tvCommissionCosts.setText(String.format(getString(R.string.net_of_commission_costs),commissionCost));

        bRequire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button while the spinner shows prevents a second tap from sending a
                // duplicate request until a callback restores it.
                pbLoading.setVisibility(View.VISIBLE);
                bRequire.setVisibility(View.GONE);
                _apiAccreditation();
            }
        });
    }

    /**
     * Builds the v2.1/cashback/customers/Me/receipts path over https; the request body is null, so
     * the server identifies the customer from the path alone.
     */
    private void _apiAccreditation() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportclub.example")
                .appendPath("v2.1")
                .appendPath("cashback")
                .appendPath("customers")
                .appendPath("Me")
                .appendPath("receipts");

        // The response is typed as plain Object because onSuccess only needs to know that the call
        // succeeded, not what it returned.
        asyncTaskRequestAccreditation = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, null), Object.class, this, REQUEST_ACCREDITATION_REQUEST_ID, true, settings, false);

    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestID) {
        pbLoading.setVisibility(View.GONE);
        CesenaSnackbar snackbar = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS", getString(R.string.info), getString(R.string.operation_completed_successfully), 0);
        // finish runs in onDismissed rather than straight after show, so the user sees the
        // confirmation before the screen closes. The button is not restored on this path.
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<CesenaSnackbar>() {
            @Override
            public void onDismissed(CesenaSnackbar snackbar, int event) {
                finish();
            }
        });
        snackbar.show();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {
        // Each failure-type callback delegates the message to Utilities, then swaps the spinner
        // back for the button so the request can be retried.
        Utilities.onFailureAction(this, response, rlPopupDialog);
        bRequire.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {
        // Passes the shared settings along with the response to the unauthorized handler.
        Utilities.onUnauthorizedResponse(this, response, settings);
        bRequire.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {
        Utilities.onForbiddenAction(this);
        bRequire.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // Connection errors reuse the same popup container as the other error paths.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
        bRequire.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

}
