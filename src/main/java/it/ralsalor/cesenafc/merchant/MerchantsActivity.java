/*
 * Shows a searchable list of merchants fetched from a JSON API, with pull-to-refresh and loading
 * of further pages while scrolling. On creation and on each pull it reads the device's last known
 * location, first asking for permission if needed, then asks for the first page; a search action
 * in the text field asks again with the typed query. The first-page answer replaces the list and
 * adds a scroll listener that fetches the next page when the last row is fully visible, appending
 * to the same list the adapter holds. The running task and its request id are kept so onPause can
 * cancel it and onResume can send it again.
 */
package it.ralsalor.cesenafc.merchant;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.api.ResponsePaging;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MerchantsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request ids handed to APIAsyncTask and passed back to the callbacks, so onSuccess and
     * onFailure can tell a first-page answer from a next-page one; 100 is the permission request
     * code that onRequestPermissionsResult matches.
     */
    private static final int MERCHANTS_REQUEST_ID          = 0;
    private static final int MERCHANTS_PAGINATED_REQUEST_ID= 1;
    private static final int REQUEST_LOCATION_POSITION      = 100;

    /**
     * Only the last started request is held, so starting a new one replaces this reference and
     * onPause can cancel only that one.
     */
    private AsyncTask asyncTaskMerchants;
    /**
     * The id of the request asyncTaskMerchants runs, and of the one that onPause cancelled before
     * its answer came (-1 for none), which onResume sends again.
     */
    private int requestIdMerchants;
    private int pausedRequestId = -1;
    private LinearLayoutManager lLayoutManager;
    private MerchantsAdapter merchantsAdapter;
    /**
     * Paging data of the latest answer; its next page URL drives the scroll listener and the
     * resend of a paginated request in onResume.
     */
    private ResponsePaging responsePaging;
    private SharedPreferences settings;
    private SwipeRefreshLayout srlMerchants;
    /**
     * The adapter is given this same object, so it must be changed in place between first-page
     * answers.
     */
    private ArrayList<Merchant> merchants = new ArrayList<>();
    /**
     * True while a next-page request is running. It is set in the scroll listener before the
     * request, which finds no connection at once, and cleared by the paginated response or its
     * failure.
     */
    private boolean isRefreshing = false;
    private FusedLocationProviderClient flcClient;
    /**
     * If either coordinate is exactly 0.0, _apiMerchants leaves both out of the query, so the
     * initial values mean no position.
     */
    private Double latitude              = 0.00d;
    private Double longitude             = 0.00d;

    //Layout
    private GothamBookEditText etSearch;
    private RelativeLayout rlPopupDialog;
    private RecyclerView rvMerchants;
    private GothamBookTextView tvNoMerchants;
    private GothamBoldTextView tvMerchantsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchants);

        // Passed to each API request and to the unauthorized handling.
        settings         = PreferenceManager.getDefaultSharedPreferences(this);
        etSearch         = (GothamBookEditText) findViewById(R.id.etSearch);
        flcClient        = LocationServices.getFusedLocationProviderClient(this);
        rlPopupDialog    = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        rvMerchants      = (RecyclerView) findViewById(R.id.rvMerchants);
        srlMerchants     = (SwipeRefreshLayout) findViewById(R.id.srlMerchants);
        tvMerchantsCount = (GothamBoldTextView) findViewById(R.id.tvMerchantsCount);
        tvNoMerchants    = (GothamBookTextView) findViewById(R.id.tvNoMerchants);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if( actionId == EditorInfo.IME_ACTION_SEARCH ) {

                    // Clearing first keeps the previous query's rows from mixing with the new
                    // first page.
                    clearMerchants();
                    _apiMerchants();

                    handled = true;
                }
                // Returning true consumes only the search action; any other action gets the
                // default handling.
                return handled;
            }
        });

        srlMerchants.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The new position read ends in a fresh first-page request, which fills the list
                // again.
                clearMerchants();
                _refreshPosition();
            }
        });

        _refreshPosition();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // pausedRequestId is -1 on first start and after each resume, so nothing is resent then. A
        // paginated resend reads responsePaging, which the earlier first-page answer has set
        // before any paginated request could start.
        if( pausedRequestId == MERCHANTS_REQUEST_ID )
            _apiMerchants();
        else if( pausedRequestId == MERCHANTS_PAGINATED_REQUEST_ID )
            _apiPaginatedMerchants(responsePaging.getNextPageUrl());
        // Reset so a later resume does not send the same request twice.
        pausedRequestId = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the running request when the screen leaves the foreground. onResume sends it again.
        if( asyncTaskMerchants != null && asyncTaskMerchants.getStatus() != AsyncTask.Status.FINISHED ) {
            asyncTaskMerchants.cancel(true);
            pausedRequestId = requestIdMerchants;
        }
    }

    //region API METHODS
    private void _apiMerchants() {

        // The search text is always sent; an empty field gives an empty query parameter.
        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https")
                .authority("api.club.example")
                .appendPath("v2.1")
                .appendPath("cashback")
                .appendPath("customers")
                .appendPath("merchants")
                .appendQueryParameter("query", etSearch.getText().toString());

        if( latitude != 0.00d && longitude != 0.00d ) {
            uri.appendQueryParameter("latitude",  latitude.toString());
            uri.appendQueryParameter("longitude",  longitude.toString());
        }

        asyncTaskMerchants = APIAsyncTask.doRequest(this, new JsonGetRequest(uri, null), Merchant.class, this, MERCHANTS_REQUEST_ID, true, settings, true);
        // The id is stored after the call, so onPause tags the cancelled task with the kind of
        // request it was.
        requestIdMerchants = MERCHANTS_REQUEST_ID;
    }

    /**
     * Rebuilds a Uri.Builder from the absolute next-page URL given by the server: protocol,
     * authority, path, then its query parameters copied by Utilities.buildQueryParameterURI.
     */
    private void _apiPaginatedMerchants(String url) {

        Uri.Builder uri = new Uri.Builder();

        try {

            URL urlRequest  = new URL(url);

            uri.scheme(urlRequest.getProtocol());
            uri.authority(urlRequest.getAuthority());
            // For example "/v2.1/cashback/customers/merchants" becomes
            // "v2.1/cashback/customers/merchants" before being appended as an already encoded
            // path.
            uri.appendEncodedPath(urlRequest.getPath().substring(0, 1).equals("/") ? urlRequest.getPath().replaceFirst("/", "") : urlRequest.getPath());

            Utilities.buildQueryParameterURI(uri, urlRequest);

            asyncTaskMerchants = APIAsyncTask.doRequest(this , new JsonGetRequest(uri, null), Merchant.class, this, MERCHANTS_PAGINATED_REQUEST_ID, true, settings, false);
            requestIdMerchants = MERCHANTS_PAGINATED_REQUEST_ID;

        } catch (MalformedURLException e){
            // Invalid next page URL: no further page is loaded
        }
    }
    //endregion

    //region METHODS
    private void clearMerchants(){

        // Detaching the adapter stops the list view from showing rows of the emptied list until
        // the next first-page answer sets a new adapter.
        merchants.clear();
        rvMerchants.setAdapter(null);
    }
    //endregion

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {

        if (response != null) {

            switch (requestId) {

                case MERCHANTS_REQUEST_ID: {

                    // Replaces the list reference, with an empty list when the response has none
                    // so that clearMerchants has a list to clear. The adapter below is given this
                    // same list, so the addAll in the paginated branch shows up in it.
                    merchants = response.getResponseItems() != null ? (ArrayList<Merchant>) response.getResponseItems() : new ArrayList<Merchant>();

                    if( merchants != null && merchants.size() > 0 ) {

                        // Paging is only kept when the page has rows; an empty result leaves the
                        // previous paging object in place.
                        responsePaging = response.getResponsePaging();
                        tvNoMerchants.setVisibility(View.GONE);
                        merchantsAdapter = new MerchantsAdapter(this, merchants);
                        rvMerchants.setHasFixedSize(true);
                        srlMerchants.setVisibility(View.VISIBLE);

                        // canScrollVertically returning true keeps vertical scrolling on for this
                        // layout manager.
                        lLayoutManager = new LinearLayoutManager(MerchantsActivity.this) {

                            @Override
                            public boolean canScrollVertically() {
                                return true;
                            }
                        };
                        rvMerchants.setLayoutManager(lLayoutManager);

                        rvMerchants.setAdapter(merchantsAdapter);

                        // Stops the pull-to-refresh spinner that a swipe started.
                        if( srlMerchants.isRefreshing() )
                            srlMerchants.setRefreshing(false);

                        rvMerchants.addOnScrollListener(new RecyclerView.OnScrollListener() {

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                                // For example, with 20 rows loaded and row 19 fully visible, 20 <=
                                // 20 holds and the next page is asked for; isRefreshing keeps
                                // later scroll events from sending it again while it runs, and a
                                // null next URL ends paging.
                                if( lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1) && responsePaging != null && responsePaging.getNextPageUrl() != null && !isRefreshing) {

                                    isRefreshing = true;
                                    _apiPaginatedMerchants(responsePaging.getNextPageUrl());
                                }
                            }
                        });

                    } else {

                        srlMerchants.setVisibility(View.GONE);
                        tvNoMerchants.setVisibility(View.VISIBLE);
                    }

                    // The count comes from the paging total, not from the rows in this page; with
                    // no paging it shows "0", for example "0 " followed by the merchants_found
                    // string.
                    tvMerchantsCount.setText(String.format("%1$s %2$s", response != null && response.getResponsePaging() != null ? String.valueOf(response.getResponsePaging().getTotalCount()) : "0", getString(R.string.merchants_found)));
                }
                break;

                case MERCHANTS_PAGINATED_REQUEST_ID: {

                    // Cleared first so the next scroll can ask for the following page once this
                    // one is in.
                    isRefreshing                = false;
                    ArrayList<Merchant> moreMerchants = (ArrayList<Merchant>) response.getResponseItems();

                    // Appending at merchants.size() puts the new rows at the end of the list the
                    // adapter shows.
                    merchants.addAll(merchants.size(), moreMerchants);

                    merchantsAdapter.notifyDataSetChanged();

                    // Updated after the append, so the next scroll uses the URL of the page after
                    // this one.
                    responsePaging = response.getResponsePaging();

                }break;

                // An id this screen never sends shows the generic error snackbar.
                default:
                    Utilities.getSnackbarGenericError(this, rlPopupDialog);
                    break;
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {

        // A failed page is asked for again by the next scroll, and a pull's spinner stops.
        if( requestId == MERCHANTS_PAGINATED_REQUEST_ID )
            isRefreshing = false;
        srlMerchants.setRefreshing(false);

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

        // Clears both flags whichever request found no connection, so later scrolls and pulls can
        // start again.
        isRefreshing = false;
        srlMerchants.setRefreshing(false);
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    //region GPS LOCATION

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){

            case REQUEST_LOCATION_POSITION:{

                // Only the first result is checked, which is fine location as requested in
                // _refreshPosition; a denial still loads the list, without coordinates.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    flcClient.getLastLocation().addOnSuccessListener(this , new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {

                            if( location != null){
                                latitude  = location.getLatitude();
                                longitude = location.getLongitude();
                                _apiMerchants();
                            }
                        }
                    });

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    // As in _refreshPosition, the list is requested right away in both branches,
                    // since the last location can be null; a known one requests it again with
                    // coordinates.
                    if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                        _apiMerchants();

                    } else {
                        _apiMerchants();
                    }


                } else {
                    _apiMerchants();
                }

                // The return ends the switch, so other request codes are ignored.
                return;
            }
        }
    }

    /**
     * Both fine and coarse location must be granted to read the position here; otherwise both are
     * asked for and onRequestPermissionsResult carries out the same steps once the user answers.
     */
    private void _refreshPosition(){


        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The listener runs later, after the immediate request below, and only a non-null
            // location triggers a second request that carries coordinates.
            flcClient.getLastLocation().addOnSuccessListener(this , new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                    if( location != null){
                        latitude  = location.getLatitude();
                        longitude = location.getLongitude();
                        _apiMerchants();
                    }
                }
            });

            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {

                _apiMerchants();

            } else {
                _apiMerchants();
            }

        }else{

            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_POSITION);
        }
    }


    //endregion
}
