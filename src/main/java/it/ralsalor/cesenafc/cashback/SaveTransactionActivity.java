/*
 * Records a purchase for a club member at a merchant. The launching intent must carry extras with
 * the member's club number and names and the merchant name, which are displayed, and the user
 * types an amount and submits with Confirm or Enter. _doTransaction parses and range-checks the
 * amount, then _apiSaveTransactions swaps the button for the spinner and posts the club number and
 * amount. On success the activity returns RESULT_OK and closes, while on failure or no connection
 * the button comes back with a message. The request lives until onDestroy, which cancels it.
 */
package it.ralsalor.cesenafc.cashback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.CurrencyTextWatcher;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldEditText;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class SaveTransactionActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Passed with the POST and checked in onSuccess before the result is set.
     */
    private static final int SAVE_TRANSACTION_REQUEST_ID = 0;

    private Bundle bundle;
    private GothamBoldButton bConfirm;
    private GothamBoldEditText etAmount;
    private ImageView ivClose;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;
    private SharedPreferences settings;
    private GothamBoldTextView tvBuyerName, tvMerchantName;

    /**
     * Kept so onDestroy can cancel a pending save.
     */
    private AsyncTask asyncTaskSaveTransactions;

    /**
     * Copied from the extras in onCreate, and clubNumber is the only one sent to the server.
     */
    private String buyerFirstName, buyerLastName, clubNumber, merchantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_transaction);

        // getExtras returns null for an intent with no extras, and the reads below would then
        // throw, so callers must supply them.
        bundle = getIntent().getExtras();
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bConfirm = findViewById(R.id.bConfirm);
        etAmount = findViewById(R.id.etAmount);
        ivClose = findViewById(R.id.ivClose);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        tvBuyerName = findViewById(R.id.tvBuyerName);
        tvMerchantName = findViewById(R.id.tvMerchantName);

        clubNumber = bundle.getString("clubNumber");
        buyerFirstName = bundle.getString("firstName");
        buyerLastName = bundle.getString("lastName");
        merchantName = bundle.getString("merchantName");

        tvMerchantName.setText(merchantName);
        tvBuyerName.setText(String.format("%1$s %2$s", buyerFirstName, buyerLastName));
        // CurrencyTextWatcher rewrites the text as it is typed, and _doTransaction and the POST
        // both turn a comma separator into a dot before use.
        etAmount.addTextChangedListener(new CurrencyTextWatcher(etAmount, this));

        // mutate gives this ImageView its own drawable state, so the white tint does not carry
        // over to other places sharing the same drawable.
        ivClose.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etAmount.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN submits, so one Enter press sends one request rather than one
                // per down and up event. A pending save hides the button, and then Enter sends none.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
                        && bConfirm.getVisibility() == View.VISIBLE) {
                    // Toggles the soft keyboard before the request goes out.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    _doTransaction();
                    return true;
                } else {
                    // Returning false lets all other keys reach the EditText.
                    return false;
                }
            }
        });

        bConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _doTransaction();

            }
        });

        // Puts the cursor after any text already in the field, then forces the keyboard open so
        // typing can start at once.
        etAmount.setSelection(etAmount.getText().toString().length());
        ((InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        etAmount.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here rather than in onPause lets a save continue while the screen is only
        // paused.
        if (asyncTaskSaveTransactions != null) {
            asyncTaskSaveTransactions.cancel(true);
        }
    }

    /**
     * Swapping the button for the spinner stops a second submit while the request is pending.
     * onFailure and onConnectionUnvailable swap them back.
     */
    private void _apiSaveTransactions() {
        bConfirm.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority("api.sportsclub.example").appendPath("v2.1")
                .appendPath("cashback").appendPath("merchants").appendPath("transactions");

        Map<String, Object> params = new HashMap<>();
        params.put("clubNumber", clubNumber);
        // The amount is sent as a string with a dot separator, e.g. "12,50" becomes "12.50".
        params.put("amount", etAmount.getText().toString().replace(",", "."));

        JsonPostRequest post = new JsonPostRequest(builder, params);
        // Object.class is the parse target, since onSuccess only needs to know the call succeeded.
        asyncTaskSaveTransactions = APIAsyncTask.doRequest(this, post, Object.class, this, SAVE_TRANSACTION_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        if (requestId == SAVE_TRANSACTION_REQUEST_ID) {
            // The caller receives RESULT_OK through its activity result when this screen finishes.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // 404 and 406 get specific messages, while other statuses and a null response get a
        // generic one.
        if (response != null) {
            if (response.getHttpStatus() == 404) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info),
                        getString(R.string.subscription_does_not_exists), 0).show();
            } else if (response.getHttpStatus() == 406) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info),
                        getString(R.string.subscription_not_valid), 0).show();
            } else {
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
            }
        } else {
            Utilities.getSnackbarGenericError(this, rlPopupDialog);
        }

        bConfirm.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Unauthorized and forbidden responses are passed straight to Utilities with no change to the
     * button or spinner.
     */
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
        bConfirm.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    private void _doTransaction() {
        try {
            // Accepts 1 to 9999.99 inclusive: "0,99" gives 0.99 and is rejected with a message,
            // "1,00" is sent, and 10000 is rejected.
            double val = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
            if (val >= 1 && val <= 9999.99) {
                _apiSaveTransactions();
            } else {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info),
                        getString(R.string.amount_not_valid), 0).show();
            }
        } catch (Exception e) {

        }


    }
}
