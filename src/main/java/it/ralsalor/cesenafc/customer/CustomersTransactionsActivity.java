/*
 * Loads a list of cashback transactions from the API, shows them in a RecyclerView or shows a
 * no-transactions message, and fetches further pages as the user scrolls to the bottom. The first
 * request (id 0) replaces the backing list and the adapter, and each page request (id 1) appends
 * to that same list and notifies the adapter. Both requests go through APIAsyncTask, whose
 * callbacks are routed by id. Several fields carry state between calls: responsePaging holds the
 * next-page URL, isRefreshing blocks duplicate page loads, and asyncTaskTransactions with
 * pausedRequestId let onPause cancel a request and onResume send it again. A pull-to-refresh
 * empties the list and starts over from the first request.
 */
package it.ralsalor.cesenafc.customer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.api.ResponsePaging;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class CustomersTransactionsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Callback ids that route each response to its branch in onSuccess; both differ from -1, which
     * pausedRequestId uses for "nothing to resend".
     */
    private static final int CUSTOMERS_TRANSACTIONS_REQUEST_ID = 0;
    private static final int CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID = 1;

    private RelativeLayout rlPopupDialog;
    private GothamBookTextView tvNoTransactions;
    private RecyclerView rvTransactions;
    private SwipeRefreshLayout srlTransactions;

    private LinearLayoutManager lLayoutManager;

    /**
     * Replaced on every successful response; it is null until the first one arrives, and the
     * scroll listener and onResume read its next-page URL.
     */
    private ResponsePaging responsePaging;

    /**
     * Created only when the first page has items; the page branch of onSuccess calls
     * notifyDataSetChanged on it.
     */
    private CustomersTransactionsAdapter customersTransactionsAdapter;

    private SharedPreferences settings;

    private AsyncTask asyncTaskTransactions;
    /**
     * The id of the request asyncTaskTransactions runs, and of the one that onPause cancelled
     * before its answer came (-1 for none), which onResume sends again.
     */
    private int requestIdTransactions;
    private int pausedRequestId = -1;
    /**
     * Set before a next-page request is sent and cleared when its response or its failure arrives,
     * so repeated scroll events at the bottom don't send the same page request again.
     */
    private boolean isRefreshing = false;
    /**
     * Replaced outright by the first-page response and appended to by each page response.
     */
    private ArrayList<CustomerTransaction> customerTransactions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customers_transactions);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        rvTransactions = (RecyclerView) findViewById(R.id.rvTransactions);
        srlTransactions = (SwipeRefreshLayout) findViewById(R.id.srlTransactions);
        tvNoTransactions = (GothamBookTextView) findViewById(R.id.tvNoTransactions);

        srlTransactions.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptying the list and detaching the adapter first keeps the old rows from
                // staying on screen while the reload runs.
                clearTransactions();

                _apiTransactions();
            }
        });

        _apiTransactions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate; pausedRequestId is -1 then, so nothing is sent
        // a second time.
        if (pausedRequestId == CUSTOMERS_TRANSACTIONS_REQUEST_ID)
            _apiTransactions();
        else if (pausedRequestId == CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID)
            _apiPaginatedTransactions(responsePaging.getNextPageUrl());
        // Reset so that a later resume without a cancelled request sends nothing.
        pausedRequestId = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the request in flight when the activity pauses. onResume sends it again.
        if (asyncTaskTransactions != null && asyncTaskTransactions.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTaskTransactions.cancel(true);
            pausedRequestId = requestIdTransactions;
        }
    }

    /**
     * Sends the first-page request to a fixed URL and stores its task so that onPause can cancel
     * it.
     */
    private void _apiTransactions() {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.club.example")
                .appendPath("v2.1")
                .appendPath("cashback")
                .appendPath("merchants")
                .appendPath("Me")
                .appendPath("transactions");

        asyncTaskTransactions = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), CustomerTransaction.class, this, CUSTOMERS_TRANSACTIONS_REQUEST_ID, true, settings, true);
        // Records which request is in flight; onPause copies this into pausedRequestId.
        requestIdTransactions = CUSTOMERS_TRANSACTIONS_REQUEST_ID;
    }

    /**
     * Rebuilds a Uri.Builder from the server's next-page URL by copying the scheme, the authority,
     * the path, and the query, which Utilities.buildQueryParameterURI copies. A malformed URL
     * sends no request.
     */
    private void _apiPaginatedTransactions(String nextPageUrl) {
        Uri.Builder builder = new Uri.Builder();

        try {
            URL url = new URL(nextPageUrl);

            builder.scheme(url.getProtocol());
            builder.authority(url.getAuthority());
            // Drops one leading slash before the path is appended, e.g.
            // "/v2.1/cashback/merchants/Me/transactions" becomes
            // "v2.1/cashback/merchants/Me/transactions".
            builder.appendEncodedPath(url.getPath().substring(0, 1).equals("/") ? url.getPath().replaceFirst("/", "") : url.getPath());
            Utilities.buildQueryParameterURI(builder, url);

            asyncTaskTransactions = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), CustomerTransaction.class, this, CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID, true, settings, false);
            requestIdTransactions = CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID;
        } catch (MalformedURLException mue) {
        }
    }

    /**
     * Clears the backing list in place, so the adapter that still holds it also sees it empty.
     */
    private void clearTransactions() {
        customerTransactions.clear();

        rvTransactions.setAdapter(null);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int id) {
        // A null response does nothing in any branch.
        if (response != null) {
            switch (id) {
                case CUSTOMERS_TRANSACTIONS_REQUEST_ID:

                    ArrayList<T> responseItems = response.getResponseItems();

                    // The response list becomes the activity's backing list and is handed to the
                    // adapter as is. Later addAll calls therefore show up after
                    // notifyDataSetChanged. A null list becomes an empty one, so a refresh has a
                    // list to clear.
                    customerTransactions = responseItems != null ? (ArrayList<CustomerTransaction>) responseItems : new ArrayList<CustomerTransaction>();
                    // Holds the next-page URL that the scroll listener and onResume read.
                    responsePaging = response.getResponsePaging();

                    // A non-empty first page shows the list; an empty or null page hides it and
                    // shows the no-transactions text.
                    if (responseItems != null && responseItems.size() > 0) {
                        tvNoTransactions.setVisibility(View.GONE);

                        // The adapter gets the same list object that later pages are appended to.
                        customersTransactionsAdapter = new CustomersTransactionsAdapter(this, customerTransactions);
                        rvTransactions.setVisibility(View.VISIBLE);

                        rvTransactions.setHasFixedSize(true);
                        // The override returns true, so vertical scrolling is always reported as
                        // possible.
                        lLayoutManager = new LinearLayoutManager(this) {
                            @Override
                            public boolean canScrollVertically() {
                                return true;
                            }
                        };
                        rvTransactions.setLayoutManager(lLayoutManager);
                        rvTransactions.setAdapter(customersTransactionsAdapter);

                        if (srlTransactions.isRefreshing())
                            srlTransactions.setRefreshing(false);

                        rvTransactions.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // Fires when the last item is fully visible. For example, with 20
                                // items and last completely visible position 19, 20 <= 20 triggers
                                // a page load.
                                if (lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1)) {
                                    // A null next-page URL means there are no more pages, so
                                    // scrolling stops asking for them.
                                    if (responsePaging != null && responsePaging.getNextPageUrl() != null && !isRefreshing) {
                                        isRefreshing = true;
                                        _apiPaginatedTransactions(responsePaging.getNextPageUrl());
                                    }
                                }
                            }
                        });
                    } else {
                        rvTransactions.setVisibility(View.GONE);
                        tvNoTransactions.setVisibility(View.VISIBLE);
                        srlTransactions.setRefreshing(false);
                    }

                    break;
                case CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID:
                    // Cleared before the items are handled, so the next scroll to the bottom can
                    // ask for the following page.
                    isRefreshing = false;

                    ArrayList<T> responsePaginatedItems = response.getResponseItems();

                    // Appends to the end of the shared list; the cast is unchecked and relies on
                    // the request having been made with CustomerTransaction.class.
                    customerTransactions.addAll(customerTransactions.size(), (Collection<? extends CustomerTransaction>) responsePaginatedItems);
                    customersTransactionsAdapter.notifyDataSetChanged();

                    // Advances to the page after this one, or to null when the server sends no
                    // further page.
                    responsePaging = response.getResponsePaging();

                    break;
                default:
                    // Any other id only shows the generic error snackbar.
                    Utilities.getSnackbarGenericError(this, rlPopupDialog);

                    break;
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int id) {
        // A failed page is asked for again by the next scroll, and a pull's spinner stops.
        if (id == CUSTOMERS_TRANSACTIONS_PAGINATED_REQUEST_ID)
            isRefreshing = false;
        // Stops the pull spinner for either request id.
        srlTransactions.setRefreshing(false);

        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int id) {
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int id) {
        Utilities.onForbiddenAction(this);
    }

    @Override
    public void onConnectionUnvailable() {
        // Clears the page guard and the spinner whichever request could not be sent, so the user
        // can scroll or pull again.
        isRefreshing = false;
        srlTransactions.setRefreshing(false);
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }
}
