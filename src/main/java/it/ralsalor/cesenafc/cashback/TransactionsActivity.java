/*
 * Lists cashback transactions fetched from a web service one page at a time. onCreate and the
 * pull-to-refresh gesture both request the first page. When that response has items, it builds the
 * adapter and layout manager and attaches a scroll listener. Once the last row is fully visible
 * and the paging data holds a next-page URL, the listener asks for that page. Both requests report
 * back through the same callback methods, which tell them apart by request id. The list, the
 * paging data and isRefreshing are state shared by these paths, and a paged response appends to
 * the very list the adapter holds.
 */
package it.ralsalor.cesenafc.cashback;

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

public class TransactionsActivity extends AppCompatActivity implements APIAsyncTask.Callback
{
    /**
     * Request ids passed to APIAsyncTask and handed back to onSuccess: this one makes the response
     * replace the whole list and rebuild the adapter.
     */
    private static final int TRANSACTIONS_REQUEST_ID = 0;
    /**
     * Marks a next-page response, which is appended to the existing list instead of replacing it.
     */
    private static final int TRANSACTIONS_PAGINATED_REQUEST_ID = 1;

    private RecyclerView rvTransactions;
    private GothamBookTextView tvNoTransactions;

    private LinearLayoutManager lLayoutManager;
    private SwipeRefreshLayout srlTransactions;

    private SharedPreferences settings;

    private RelativeLayout rlPopupDialog;

    private ArrayList<Transaction> transactions;
    private TransactionsAdapter transactionsAdapter;

    /**
     * Paging data from the latest response; a null object or null next-page URL stops the scroll
     * listener from asking for more.
     */
    private ResponsePaging responsePaging;
    /**
     * Set when a next-page request is sent and cleared when its response or failure arrives or it
     * is cancelled, so repeated onScrolled calls near the end send only one request per page.
     */
    private Boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        settings = PreferenceManager.getDefaultSharedPreferences(TransactionsActivity.this);

        rlPopupDialog = findViewById(R.id.rlPopupDialog);

        rvTransactions = findViewById(R.id.rvTransactions);
        srlTransactions = findViewById(R.id.srlTransactions);

        tvNoTransactions = findViewById(R.id.tvNoTransactions);

        srlTransactions.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Empties the old list and detaches the adapter before asking again, so stale
                    // rows are not shown while the first page reloads.
                    clearTransactions();

                    _apiTransactions();
                }
            }
        );

        _apiTransactions();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cancels any pending request when the activity is paused; cancel(true) may interrupt the
        // worker thread. A cancelled next page is asked again on the next scroll to the end.
        if(asyncTaskTransactions != null) {
            asyncTaskTransactions.cancel(true);
        }
        isRefreshing = false;
    }

    /**
     * Holds only the most recently started request; each new request overwrites it, so onPause can
     * cancel just that one.
     */
    private AsyncTask asyncTaskTransactions;

    /**
     * Requests the first page from a fixed URL; its success path builds a fresh list and adapter
     * and sets responsePaging.
     */
    public void _apiTransactions()
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
            .authority("api.club-app.example")
            .appendPath("v2.1")
            .appendPath("cashback")
            .appendPath("customers")
            .appendPath("Me")
            .appendPath("transactions");

        // Do request to web service using AsyncTask
        asyncTaskTransactions = APIAsyncTask.doRequest(
                TransactionsActivity.this,
                new JsonGetRequest(builder, null),
                Transaction.class,
                TransactionsActivity.this,
                TRANSACTIONS_REQUEST_ID,
                true,
                settings,
                false
        );
    }

    /**
     * Rebuilds the server-supplied next-page URL into a Uri.Builder and sends it under the
     * paginated request id.
     */
    private void _apiPaginatedTransactions(String fullUrl)
    {
        Uri.Builder builder = new Uri.Builder();

        try
        {
            URL url = new URL(fullUrl);

            builder.scheme(url.getProtocol());

            builder.authority(url.getAuthority());

            // Drops one leading slash because appendEncodedPath adds its own separator, e.g.
            // "/v2.1/cashback" becomes "v2.1/cashback", avoiding a double slash.
            builder.appendEncodedPath(url.getPath().substring(0, 1).equals("/") ? url.getPath().replaceFirst("/", "") : url.getPath());

            Utilities.buildQueryParameterURI(builder, url);

            // Do request to web service using AsyncTask
            asyncTaskTransactions = APIAsyncTask.doRequest(
                TransactionsActivity.this,
                new JsonGetRequest(builder, null),
                Transaction.class,
                TransactionsActivity.this,
                TRANSACTIONS_PAGINATED_REQUEST_ID,
                true,
                settings,
                false
            );
        }
        catch (MalformedURLException e)
        {
            // Without this reset the flag would stay set and the scroll listener would never
            // request another page.
            isRefreshing = false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void onSuccess(Response<T> response, int requestId)
    {
        if(response != null)
        {
            switch (requestId)
            {
                case TRANSACTIONS_REQUEST_ID:

                    // Replaces the list reference; the new adapter below is built on this same
                    // object, which the paged branch later extends.
                    transactions = (ArrayList<Transaction>) response.getResponseItems();
                    responsePaging = response.getResponsePaging();
                    // A null or empty first page shows the empty message instead of the list.
                    if (transactions != null && transactions.size() > 0)
                    {
                        tvNoTransactions.setVisibility(View.GONE);

                        transactionsAdapter = new TransactionsAdapter(TransactionsActivity.this, transactions);
                        rvTransactions.setVisibility(View.VISIBLE);
                        rvTransactions.setHasFixedSize(true);
                        // Kept in a field because the scroll listener reads the item count and the
                        // last fully visible position from it.
                        lLayoutManager = new LinearLayoutManager(TransactionsActivity.this)
                        {
                            @Override
                            public boolean canScrollVertically()
                            {
                                return true;
                            }
                        };
                        rvTransactions.setLayoutManager(lLayoutManager);
                        rvTransactions.setAdapter(transactionsAdapter);

                        // Check if SwipeRefreshLayout is still refreshing
                        if(srlTransactions.isRefreshing()) {
                            srlTransactions.setRefreshing(false);
                        }

                        rvTransactions.addOnScrollListener(new RecyclerView.OnScrollListener()
                        {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                            {
                                // Fires when the last row is fully visible: with 20 items and last
                                // fully visible index 19, 20 <= 19 + 1 holds.
                                if (lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1))
                                {
                                    if (responsePaging != null && responsePaging.getNextPageUrl() != null)
                                    {
                                        if (!isRefreshing)
                                        {
                                            // Set before sending so that further scroll events
                                            // arriving before the response skip the request.
                                            isRefreshing = true;

                                            _apiPaginatedTransactions(responsePaging.getNextPageUrl());
                                        }
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        tvNoTransactions.setVisibility(View.VISIBLE);
                        rvTransactions.setVisibility(View.GONE);

                        if(srlTransactions.isRefreshing()) {
                            srlTransactions.setRefreshing(false);
                        }
                    }

                    break;

                case TRANSACTIONS_PAGINATED_REQUEST_ID:

                    // Clears the guard so the next scroll to the end can ask for the following
                    // page.
                    isRefreshing = false;
                    ArrayList<Transaction> newTransactions = (ArrayList<Transaction>) response.getResponseItems();
                    // Appends at the end of the list the adapter already holds, so
                    // notifyDataSetChanged is enough to show the new rows.
                    transactions.addAll(transactions.size(), newTransactions);
                    transactionsAdapter.notifyDataSetChanged();

                    // Replaced after every page; when the new next-page URL is null, no further
                    // request is made.
                    responsePaging = response.getResponsePaging();

                    break;

                default:

                    // An unknown request id falls through to a generic error message.
                    Utilities.getSnackbarGenericError(TransactionsActivity.this, rlPopupDialog);
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Clears both the paging guard and the pull-to-refresh spinner so the user can try again
        // after a failure.
        isRefreshing = false;
        srlTransactions.setRefreshing(false);
        Utilities.onFailureAction(TransactionsActivity.this, response, rlPopupDialog);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId)
    {
        // Handling of unauthorized responses is left to Utilities, which gets the shared settings.
        Utilities.onUnauthorizedResponse(TransactionsActivity.this, response, settings);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(TransactionsActivity.this);
    }

    @Override
    public void onConnectionUnvailable() {
        // Same reset as onFailure, followed by a connection error message.
        isRefreshing = false;
        srlTransactions.setRefreshing(false);
        Utilities.showSnackbarInternetConnectionError(TransactionsActivity.this, rlPopupDialog);
    }

    /**
     * Clears the list in place, so the detached adapter, which shares this object, also becomes
     * empty.
     */
    private void clearTransactions()
    {
        if (transactions != null) {
            transactions.clear();
        }

        rvTransactions.setAdapter(null);
    }
}
