/*
 * Shows the signed-in customer's cashback summary: name, current credit, merchant and purchase
 * counts, and the latest transactions and receipts. Each onResume issues a GET to
 * cashback/customers/Me through APIAsyncTask, with this activity as the callback. onPause cancels
 * that task, so the data is fetched again whenever the screen returns to the foreground. onSuccess
 * fills the views from the CashbackResponse and reveals only the sections that have data, while
 * the other callbacks hand errors to Utilities. Taps open the merchants list, the transactions
 * list or the accreditation screen, which receives the displayed amount and the deduction text.
 */
package it.ralsalor.cesenafc.cashback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.merchant.MerchantsActivity;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.NonScrollableListView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.text.DecimalFormat;

public class CashbackSubscriberActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Passed to doRequest and handed back to every callback, though the callbacks here do not
     * branch on it.
     */
    private static final int CASHBACK_REQUEST_ID = 0;

    private SharedPreferences settings;
    private ProgressBar pbLoading;
    private RelativeLayout rlAccreditation, rlPopupDialog, rlPurchases, rlStores;
    private ScrollView svContainer;
    private GothamBoldTextView tvName, tvAmount, tvStores, tvYourPurchases;
    private GothamBookTextView tvReceiptsLabel, tvTransactionsLabel;
    private NonScrollableListView lvReceipts, lvTransactions;
    private ReceiptsListViewAdapter receiptsAdapter;
    private TransactionsListViewAdapter transactionsAdapter;
    private View vDividerAccreditation, vDividerStats, vDividerTransactions;
    /**
     * Kept so onPause can cancel a request still in flight.
     */
    private AsyncTask asyncTaskCashback;
    /**
     * Set by onSuccess and read by the accreditation tap, which copies its deduction text into the
     * extras.
     */
    private CashbackResponse cashbackResponse;

    /**
     * Two fixed decimals with the default locale's separator, e.g. 7f gives "7.00", or "7,00"
     * under an Italian locale.
     */
    private DecimalFormat precision = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback_subscriber);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        lvReceipts = findViewById(R.id.lvReceipts);
        lvTransactions = findViewById(R.id.lvTransactions);
        pbLoading = findViewById(R.id.pbLoading);
        rlAccreditation = findViewById(R.id.rlAccreditation);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        rlPurchases = findViewById(R.id.rlPurchases);
        rlStores = findViewById(R.id.rlStores);
        svContainer = findViewById(R.id.svContainer);
        tvAmount = findViewById(R.id.tvAmount);
        tvName = findViewById(R.id.tvName);
        tvReceiptsLabel = findViewById(R.id.tvReceiptsLabel);
        tvStores = findViewById(R.id.tvStores);
        tvTransactionsLabel = findViewById(R.id.tvTransactionsLabel);
        tvYourPurchases = findViewById(R.id.tvYourPurchases);
        vDividerAccreditation = findViewById(R.id.vDividerAccreditation);
        vDividerStats = findViewById(R.id.vDividerStats);
        vDividerTransactions = findViewById(R.id.vDividerTransactions);

        // The content stays hidden until onSuccess shows it and hides the progress bar.
        svContainer.setVisibility(View.GONE);

        // The list headings and their dividers stay hidden until onSuccess finds a non-empty list
        // for them.
        tvReceiptsLabel.setVisibility(View.GONE);

        tvTransactionsLabel.setVisibility(View.GONE);

        vDividerTransactions.setVisibility(View.GONE);

        vDividerStats.setVisibility(View.GONE);



        rlStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CashbackSubscriberActivity.this, MerchantsActivity.class);
                startActivity(i);
            }
        });

        rlPurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CashbackSubscriberActivity.this, TransactionsActivity.class);
                startActivity(i);
            }
        });

        // Any row, whatever its position, opens the full transactions screen, and no item data is
        // passed.
        lvTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(CashbackSubscriberActivity.this, TransactionsActivity.class);
                startActivity(i);
            }
        });

        rlAccreditation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The amount is read back from the TextView, so it is the formatted text, or
                // whatever the view already held if the response had no credit amount.
                bundle.putString("cashbackAmount", tvAmount.getText().toString());
                bundle.putString("cashbackDeduction", cashbackResponse.getDeductionAmountForHuman());

                Intent i = new Intent(CashbackSubscriberActivity.this, AccreditationActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return, e.g. after coming back from
        // AccreditationActivity, so the summary is reloaded each time.
        _apiCashback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (asyncTaskCashback != null) {
            // cancel(true) also interrupts the worker thread, and the task is created again on the
            // next onResume.
            asyncTaskCashback.cancel(true);
        }
    }

    public void _apiCashback() {
        Uri.Builder builder = new Uri.Builder();
        // Path segments are appended in order, giving v2.1/cashback/customers/Me on the API host,
        // with no query parameters.
        builder.scheme("https").authority("api.sportsclub.example").appendPath("v2.1")
                .appendPath("cashback").appendPath("customers").appendPath("Me");

        JsonGetRequest get = new JsonGetRequest(builder, null);
        // The response body is parsed into CashbackResponse, which onSuccess casts back from
        // getResponseItem.
        asyncTaskCashback = APIAsyncTask.doRequest(this, get, CashbackResponse.class, this, CASHBACK_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // A null response is ignored entirely, leaving the progress bar and the hidden content as
        // they were.
        if (response != null) {
            pbLoading.setVisibility(View.GONE);
            svContainer.setVisibility(View.VISIBLE);
            cashbackResponse = (CashbackResponse) response.getResponseItem();
            tvName.setText(String.format("%s %s", cashbackResponse.getFirstName(), cashbackResponse.getLastName()));
            // With no credit amount, the text view keeps whatever it already shows.
            if(cashbackResponse.getCurrentCreditAmount() != null) {
                tvAmount.setText(precision.format(cashbackResponse.getCurrentCreditAmount()));
            }
            // %s prints the count's string form, so a null count would print as the text null.
            tvStores.setText(String.format("%s", cashbackResponse.getMerchantsCount()));
            tvYourPurchases.setText(String.format("%s", cashbackResponse.getTransactionsCount()));

            // A list is shown only if it is present and non-empty, and its adapter is built
            // directly on the response's list.
            if (cashbackResponse.getLastTransactions() != null && cashbackResponse.getLastTransactions().size() > 0) {
                vDividerStats.setVisibility(View.VISIBLE);
                transactionsAdapter = new TransactionsListViewAdapter(cashbackResponse.getLastTransactions(), CashbackSubscriberActivity.this);
                tvTransactionsLabel.setVisibility(View.VISIBLE);
                lvTransactions.setAdapter(transactionsAdapter);
            }


            if (cashbackResponse.getLastReceipts() != null && cashbackResponse.getLastReceipts().size() > 0) {
                vDividerTransactions.setVisibility(View.VISIBLE);
                tvReceiptsLabel.setVisibility(View.VISIBLE);
                receiptsAdapter = new ReceiptsListViewAdapter(cashbackResponse.getLastReceipts(), CashbackSubscriberActivity.this);
                lvReceipts.setAdapter(receiptsAdapter);
            }

            // The accreditation entry and its divider follow the same flag, so they appear and
            // disappear together.
            rlAccreditation.setVisibility(cashbackResponse.isAccreditationAvailable() ? View.VISIBLE : View.GONE);
            vDividerAccreditation.setVisibility(cashbackResponse.isAccreditationAvailable() ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Failure, unauthorized and forbidden responses all stop the spinner before handing off to
        // Utilities.
        pbLoading.setVisibility(View.GONE);
        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        pbLoading.setVisibility(View.GONE);
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        pbLoading.setVisibility(View.GONE);
        Utilities.onForbiddenAction(this);
    }

    @Override
    public void onConnectionUnvailable() {
        // Unlike the other error callbacks, this one leaves the progress bar as it is.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }
}
