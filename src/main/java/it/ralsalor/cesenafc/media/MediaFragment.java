/*
 * Drives the squad image grid through APIAsyncTask: _apiMedia fetches the first page and
 * _apiMediaPaginated fetches the page named by the last reply's paging, and both answer in the
 * callbacks below. mediaImages is the one list the adapter draws from; onSuccess clears it for the
 * first page and appends to it for later ones. isRefreshing keeps page loads from overlapping, and
 * each callback calls _stopLoading, which clears the guard and every loading indicator. onPause
 * cancels the running task and onResume repeats it if it had not finished.
 */
package it.ralsalor.cesenafc.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.api.ResponsePaging;
import it.ralsalor.cesenafc.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the current squad's images in a two-column grid, loads further pages on scroll and
 * reloads on pull-to-refresh. A tap opens the gallery (MediaImagesAdapter).
 */
public class MediaFragment extends Fragment implements APIAsyncTask.Callback {

    /**
     * Request codes come back in the callbacks: onSuccess clears the list only for
     * MEDIA_REQUEST_ID, so a page reply tagged 0 would wipe the images already loaded.
     */
    private static final int MEDIA_REQUEST_ID = 0;
    private static final int MEDIA_PAGINATED_REQUEST_ID = 1;

    private RelativeLayout rlPopupDialog;
    private RecyclerView rvMedia;
    private GridLayoutManager glManager;
    private ProgressBar pbFooter;
    private SwipeRefreshLayout srlMedia;

    private MediaImagesAdapter mediaImagesAdapter;
    /**
     * Created once and handed to the adapter, so it is changed in place with clear and addAll;
     * assigning a new list would leave the adapter drawing the old one.
     */
    private ArrayList<MediaImage> mediaImages = new ArrayList<>();
    /**
     * Paging of the last successful reply, null before the first one; its next-page URL feeds both
     * the scroll listener and onResume.
     */
    private ResponsePaging responsePaging;
    private AsyncTask asyncTaskFragmentMedia;
    private String squadId;
    /** true while a page request is running **/
    private boolean isRefreshing = false;
    /** true when onPause cancelled a request still running **/
    private boolean mediaInterrupted;

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_layout, container, false);

        pbFooter = view.findViewById(R.id.pbFooter);
        rlPopupDialog = view.findViewById(R.id.rlPopupDialog);
        rvMedia = view.findViewById(R.id.rvMedia);
        srlMedia = view.findViewById(R.id.srlMedia);

        squadId = Utilities.getCurrentSquadId(getActivity());

        mediaImagesAdapter = new MediaImagesAdapter(mediaImages, getActivity());
        glManager = new GridLayoutManager(getActivity(), 2);
        rvMedia.setLayoutManager(glManager);
        rvMedia.setAdapter(mediaImagesAdapter);

        // At the last row, the next page is asked for once, if the last reply named one.
        rvMedia.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 images and position 19 fully visible, 20 <= 20 holds, and it keeps
                // holding on every later scroll event, which is why isRefreshing must stop a
                // second request.
                if (glManager.getItemCount() <= (glManager.findLastCompletelyVisibleItemPosition() + 1)) {
                    if (responsePaging != null && responsePaging.getNextPageUrl() != null && !isRefreshing) {
                        // Set before the request, so scroll events that arrive while it runs don't
                        // start another one.
                        isRefreshing = true;
                        pbFooter.setVisibility(View.VISIBLE);
                        _apiMediaPaginated(responsePaging.getNextPageUrl());
                    }
                }
            }
        });

        srlMedia.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the first page; its spinner stops in _stopLoading.
                _apiMedia();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The blocking dialog is shown only for this first load; pull-to-refresh and paging use
        // their own indicators.
        Utilities.showProgressDialog(getActivity());
        _apiMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request that onPause cancelled is made again: the page while isRefreshing, else the
        // first page.
        if (mediaInterrupted) {
            if (isRefreshing) _apiMediaPaginated(responsePaging.getNextPageUrl());
            else _apiMedia();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.dismissProgressDialog(getActivity());
        if (asyncTaskFragmentMedia != null) {
            // A task that is already FINISHED leaves mediaInterrupted false, so onResume requests
            // nothing.
            mediaInterrupted = asyncTaskFragmentMedia.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskFragmentMedia.cancel(true);
        }
    }

    /**
     * GET https://api.calciocesena.com/v2.1/squads/{squadId}/Media: "items" of MediaImage and
     * "paging".
     */
    private void _apiMedia() {
        // A first-page load replaces any running request, a page load included, so the paging
        // guard and the footer are reset along with it.
        if (asyncTaskFragmentMedia != null) {
            asyncTaskFragmentMedia.cancel(true);
        }
        isRefreshing = false;
        pbFooter.setVisibility(View.GONE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.calciocesena.com")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("Media");

        JsonGetRequest getRequest = new JsonGetRequest(builder, null);
        asyncTaskFragmentMedia = APIAsyncTask.doRequest(getContext(), getRequest, MediaImage.class, this, MEDIA_REQUEST_ID, false, null, true);
    }

    private void _apiMediaPaginated(String nextPageUrl) {
        Uri.Builder builder = new Uri.Builder();
        try {
            URL url = new URL(nextPageUrl);
            builder.scheme(url.getProtocol());
            builder.authority(url.getAuthority());
            builder.appendEncodedPath((url.getPath().substring(0, 1).equals("/")) ? url.getPath().replaceFirst("/", "") : url.getPath());

            Utilities.buildQueryParameterURI(builder, url);
            JsonGetRequest request = new JsonGetRequest(builder, null);
            asyncTaskFragmentMedia = APIAsyncTask.doRequest(getContext(), request, MediaImage.class, this, MEDIA_PAGINATED_REQUEST_ID, false, null, false);
        } catch (MalformedURLException e) {
            isRefreshing = false;
            pbFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestCode) {
        // Unchecked cast to the MediaImage type passed to doRequest; null items leave the list as
        // it is, apart from the first-page clear.
        ArrayList<MediaImage> items = (ArrayList<MediaImage>) response.getResponseItems();

        // The first page replaces the list, a later page is appended to it.
        if (requestCode == MEDIA_REQUEST_ID) {
            mediaImages.clear();
        }
        if (items != null) {
            mediaImages.addAll(items);
        }
        // Replaced on every success; once a reply names no next page, scrolling stops asking for
        // more.
        responsePaging = response.getResponsePaging();
        mediaImagesAdapter.notifyDataSetChanged();

        _stopLoading();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestCode) {
        _stopLoading();
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestCode) {
        _stopLoading();
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestCode) {
        _stopLoading();
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        _stopLoading();
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);
    }

    /**
     * Shared end of every callback: hides the dialog, the pull spinner and the footer, and frees
     * the paging guard.
     */
    private void _stopLoading() {
        Utilities.dismissProgressDialog(getActivity());
        srlMedia.setRefreshing(false);
        pbFooter.setVisibility(View.GONE);
        isRefreshing = false;
    }
}
