package it.ralsalor.cesenafc.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.api.ResponsePaging;
import it.ralsalor.cesenafc.auth.AuthActivity;
import it.ralsalor.cesenafc.squads.TeamSquad;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current squad's news, loads further pages on scroll and can confirm a profile. All
 * three requests report back here, and onSuccess picks its branch by request code.
 */
public class NewsFragment extends Fragment implements APIAsyncTask.Callback {

    /**
     * Request codes passed to doRequest and returned in the callbacks; they must stay distinct
     * because onSuccess switches on them.
     */
    private static final int NEWS_REQUEST_ID = 0;
    private static final int NEWS_PAGINATED_REQUEST_ID = 1;
    private static final int PROFILE_CONFIRM_REQUEST_ID = 2;

    /** Parent Layout **/
    private RelativeLayout rlPopupDialog;
    /** RecyclerView e Gestione lista News **/
    private RecyclerView rvNews;
    private NewsAdapter newsAdapter;
    private LinearLayoutManager lLayoutManager;
    /** Progress Bar di footer **/
    private ProgressBar pbFooter;
    /** SwipeRefresh **/
    private SwipeRefreshLayout srlNews;
    /** No News TextView **/
    private GothamBookTextView tvNoNews;

    /** Squad Id default Cesena **/
    private String squadId;
    /** Team Id default Cesena **/
    private String teamId;
    /** Informazioni di paginazione dell'ultima risposta **/
    private ResponsePaging responsePaging;
    /** Preferences **/
    private SharedPreferences settings;

    /** Task Fragment recupero News **/
    private AsyncTask asyncTaskFragmentNews;
    /** Task confirm Profile **/
    private AsyncTask asyncTaskProfileConfirm;
    /** LOG Stringhe **/
    private String NEWS_TAG = "FRAGMENT_NEWS";
    /** TeamSquad di riferimento al team in uso **/
    private TeamSquad currentSquadTeam;
    /** News Array List **/
    private ArrayList<News> news = new ArrayList<News>();
    /** Bundle per verificare la provenienza della richiesta **/
    private Bundle bundleConfirmProfile;
    /** boolean per sapere se si sta aggiornnado la lista delle news (paginazione) **/
    private Boolean isRefreshing = false;
    /** true when onPause cancelled a news or page request still running **/
    private boolean newsInterrupted;

    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_layout, container, false);
        bundleConfirmProfile = getArguments();

        pbFooter = view.findViewById(R.id.pbFooter);
        rlPopupDialog = view.findViewById(R.id.rlPopupDialog);
        rvNews = view.findViewById(R.id.rvNews);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        srlNews = view.findViewById(R.id.srlNews);
        tvNoNews = view.findViewById(R.id.tvNoNews);

        // conferma del profilo se sono presenti profileID e token
        if(bundleConfirmProfile.containsKey("profileID") && bundleConfirmProfile.containsKey("token")){
            // Both keys must exist and be non-empty; otherwise no confirmation is sent and only
            // the news load runs.
            if(!TextUtils.isEmpty(bundleConfirmProfile.getString("profileID")) && !TextUtils.isEmpty(bundleConfirmProfile.getString("token"))){
                _apiProfileConfirm(bundleConfirmProfile.getString("profileID"), bundleConfirmProfile.getString("token"));
            }

        }

        // recupero squadId e teamId
        currentSquadTeam = Utilities.getCurrentSquadTeam(getActivity());
        // Falls back to an empty team id when no current TeamSquad is stored.
        teamId = currentSquadTeam != null ? currentSquadTeam.getTeamId() : "";
        squadId =  Utilities.getCurrentSquadId(getActivity());

        /** Eventuale aggiornamento della lista **/
        srlNews.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the list and detaches the adapter, so the first-page success rebuilds
                // the list instead of appending to old items.
                clearNews();
                _apiNews(); // richiamo _apiNews()
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView has bound rvNews and read squadId, both of
        // which _apiNews uses.
        _apiNews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request that onPause cancelled is made again: the page while isRefreshing, else the
        // first page.
        if (newsInterrupted) {
            if (isRefreshing) _apiNewsPaginated(responsePaging.getNextPageUrl());
            else _apiNews();
        }
    }

    @Override
    public void onPause() {
        Log.i("Lifecycle", "onpause");
        super.onPause();
        Utilities.dismissProgressDialog(getActivity());
        // Stops the news and confirmation tasks once the fragment leaves the foreground; onStop
        // repeats the same steps.
        if(asyncTaskFragmentNews != null){
            newsInterrupted = asyncTaskFragmentNews.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskFragmentNews.cancel(true);
        }
        if(asyncTaskProfileConfirm != null){
            asyncTaskProfileConfirm.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("Lifecycle", "onstop");
        Utilities.dismissProgressDialog(getActivity());
        if(asyncTaskFragmentNews != null){
            asyncTaskFragmentNews.cancel(true);
        }
        if(asyncTaskProfileConfirm != null){
            asyncTaskProfileConfirm.cancel(true);
        }
    }

    /**
     * Metodo che effettua la chiamata api per il recupero delle news.
     */
    private void _apiNews(){
        // The list stays hidden until onSuccess shows either rvNews or tvNoNews.
        Utilities.showProgressNewsDialog(getActivity());
        rvNews.setVisibility(View.GONE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.calciocesena.com")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("News");

        JsonGetRequest getRequest = new JsonGetRequest(builder, null); // instantiate the request

        // Kept so onPause and onStop can cancel it; the paginated request reuses the same field.
        asyncTaskFragmentNews = APIAsyncTask.doRequest(getContext(), getRequest, News.class, this, NEWS_REQUEST_ID, false, null, true);
    }

    /**
     * Metodo che effettua la chiamata API per il recupero delle news paginate
     * @param nextPageUrl url della pagina successiva alla quale effetuare la richiesta
     */
    private void _apiNewsPaginated(String nextPageUrl){
        Uri.Builder builder = new Uri.Builder();
        try {
            URL url = new URL(nextPageUrl);
            builder.scheme(url.getProtocol());
            builder.authority(url.getAuthority());

            // appendEncodedPath puts its own slash before the segment, so the URL path's leading
            // slash is dropped first to avoid "//": "/v2.1/squads/5/News" becomes
            // "v2.1/squads/5/News". The path from URL is already encoded, hence appendEncodedPath
            // rather than appendPath.
            builder.appendEncodedPath((url.getPath().substring(0,1).equals("/")) ? url.getPath().replaceFirst("/","") : url.getPath());

            Utilities.buildQueryParameterURI(builder,url);
            JsonGetRequest request = new JsonGetRequest(builder,null); // instantiate the request
            asyncTaskFragmentNews = APIAsyncTask.doRequest(getContext(), request, News.class, this, NEWS_PAGINATED_REQUEST_ID, false, null, false);
        } catch (MalformedURLException e) {

        }
    }

    /**
     * Metodo che effettua la chiamata API per la conferma del'utenza
     * @param profileID profileID
     * @param token token
     */
    public void _apiProfileConfirm(String profileID, String token){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.calciocesena.com")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("confirm");

        Map<String, Object> postParams = new HashMap<>();
        postParams.put("profileID",profileID);
        postParams.put("token",token);

        JsonPostRequest request = new JsonPostRequest(builder, postParams);
        // Requests Object because the body is not read; a successful confirmation only opens
        // AuthActivity.
        asyncTaskProfileConfirm = APIAsyncTask.doRequest(getActivity(), request, Object.class, this, PROFILE_CONFIRM_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestCode) {
        switch (requestCode){
            case NEWS_REQUEST_ID:
                clearNews();
                // The first page replaces the list reference; a null or empty result shows
                // tvNoNews instead of the list.
                this.news = (ArrayList<News>) response.getResponseItems(); // recupera la lista di news
                if(this.news != null && this.news.size() > 0) {
                    this.responsePaging = response.getResponsePaging(); // imposta response paging
                    newsAdapter = new NewsAdapter(getActivity(), this.news, this.squadId); // inizializzazione NewsAdapter

                    rvNews.setHasFixedSize(true);
                    // use a linear layout manager
                    lLayoutManager = new LinearLayoutManager(getActivity()) {
                        @Override
                        public boolean canScrollVertically() {
                            return true;
                        }
                    };
                    rvNews.setLayoutManager(lLayoutManager);
                    rvNews.setAdapter(newsAdapter);
                    Utilities.dismissProgressDialog(getActivity());
                    if(srlNews.isRefreshing()){
                        srlNews.setRefreshing(false);
                    }

                    tvNoNews.setVisibility(View.GONE);
                    rvNews.setVisibility(View.VISIBLE);

                    // scroll per la paginazione
                    rvNews.addOnScrollListener(new RecyclerView.OnScrollListener() {

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                            // True once the last item is fully visible: with 20 items, 20 <= 19 +
                            // 1. When no item is completely visible the position is -1, so 20 <= 0
                            // stays false.
                            if(lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1)){

                                if(responsePaging != null){
                                    // isRefreshing lets only one page request run at a time; the
                                    // paginated branch of onSuccess or a failure clears it, so it
                                    // is set before the request, which can fail at once without a
                                    // connection. A null nextPageUrl means there are no more
                                    // pages, so no request is made.
                                    if(responsePaging.getNextPageUrl() !=null && !isRefreshing){
                                        pbFooter.setVisibility(View.VISIBLE);
                                        isRefreshing = true;
                                        _apiNewsPaginated(responsePaging.getNextPageUrl());
                                    }
                                }

                            }
                        }
                    });

                }else{
                    Utilities.dismissProgressDialog(getActivity());
                    rvNews.setVisibility(View.GONE);
                    tvNoNews.setVisibility(View.VISIBLE);
                }
                break;
            case NEWS_PAGINATED_REQUEST_ID:
                pbFooter.setVisibility(View.GONE);
                isRefreshing = false;
                ArrayList<News> newsTemp = (ArrayList<News>) response.getResponseItems();
                // Appends to this.news, the list handed to NewsAdapter on the first page, so the
                // new rows appear below the existing ones after notifyDataSetChanged.
                news.addAll(news.size(), newsTemp);
                newsAdapter.notifyDataSetChanged(); //utilizzo notifyDataSetChanged() per refreshare la lista
                // Replaced after every page so the next scroll to the bottom asks for the page
                // after this one.
                this.responsePaging = response.getResponsePaging();
                break;
            case PROFILE_CONFIRM_REQUEST_ID:
                Intent intent = new Intent(getActivity(), AuthActivity.class);
                // Starts AuthActivity in a fresh task and clears the current one, this fragment's
                // activity included.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            default:
                Utilities.dismissProgressDialog(getActivity());
                Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestCode) {
        // Every failure kind closes the progress dialog, the refresh and the page spinners and
        // shows the generic error snackbar, whatever the request code; the next scroll to the
        // bottom asks for a failed page again.
        Utilities.dismissProgressDialog(getActivity());
        srlNews.setRefreshing(false);
        pbFooter.setVisibility(View.GONE);
        isRefreshing = false;
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestCode) {
        Utilities.dismissProgressDialog(getActivity());
        srlNews.setRefreshing(false);
        pbFooter.setVisibility(View.GONE);
        isRefreshing = false;
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestCode) {
        Utilities.dismissProgressDialog(getActivity());
        srlNews.setRefreshing(false);
        pbFooter.setVisibility(View.GONE);
        isRefreshing = false;
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.dismissProgressDialog(getActivity());
        srlNews.setRefreshing(false);
        pbFooter.setVisibility(View.GONE);
        isRefreshing = false;
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);
    }

    /**
     * Metodo clear dell'adapter news
     */
    private void clearNews(){
        // The list is cleared in place while the current adapter still holds it, so the adapter is
        // detached rather than left bound to a list that changed without notification.
        news.clear();
        rvNews.setAdapter(null);
    }
}
