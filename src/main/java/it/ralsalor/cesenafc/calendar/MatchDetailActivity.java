/*
 * Shows the detail of one match, whose id arrives in the "match_id" extra set by CalendarAdapter.
 * onCreate binds the views, sets up the WebView and calls _apiMatchDetail, which shows a progress
 * dialog and requests that match for the current squad and team. onSuccess fills the header with
 * logos, names, date and score. It then puts the match content in the WebView, or shows the
 * no-info text when there is none, and only then makes llMainContent visible. As in the calendar
 * fragment, onPause cancels an unfinished request and onResume sends it again.
 */
package it.ralsalor.cesenafc.calendar;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.squads.TeamSquad;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

public class MatchDetailActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Matched in onSuccess, and the only request id this activity sends.
     */
    private static final int MATCH_DETAIL_REQUEST_ID = 0;

    private String MATCH_DETAIL_TAG = "ACTIVITY_MATCH_DETAIL";
    private ImageView ivGuestTeamLogo,
            ivHomeTeamLogo;
    private WebView wvDescription;
    private LinearLayout llMainContent;
    private GothamBoldTextView tvGuestTeamName,
            tvHomeTeamName,
            tvMatchDate,
            tvScore;
    private GothamBookTextView tvNoInfo;
    private String matchID;
    private RelativeLayout rlPopupDialog;
    private Match match;
    private AsyncTask asyncTaskActivityMatchDetail;
    /**
     * Set in onPause when the request was cancelled before it finished, and read in onResume.
     */
    private boolean matchDetailInterrupted;
    private Bundle bundle;
    private TeamSquad currentSquadTeam;
    private String teamId, squadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_detail_layout);


        // The launching intent must carry extras, because getExtras() returns null when there are
        // none and this call would then throw.
        matchID = getIntent().getExtras().getString("match_id");

        ivGuestTeamLogo = (ImageView) findViewById(R.id.ivGuestTeamLogo);
        ivHomeTeamLogo = (ImageView) findViewById(R.id.ivHomeTeamLogo);
        llMainContent = (LinearLayout) findViewById(R.id.llMainContent);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        tvGuestTeamName = (GothamBoldTextView) findViewById(R.id.tvGuestTeamName);
        tvHomeTeamName = (GothamBoldTextView) findViewById(R.id.tvHomeTeamName);
        tvMatchDate = (GothamBoldTextView) findViewById(R.id.tvMatchDate);
        tvNoInfo = (GothamBookTextView) findViewById(R.id.tvNoInfo);
        tvScore = (GothamBoldTextView) findViewById(R.id.tvScore);
        wvDescription = (WebView) findViewById(R.id.wvDescription);

        currentSquadTeam = Utilities.getCurrentSquadTeam(this);
        teamId = currentSquadTeam != null ? currentSquadTeam.getTeamId() : "";
        squadId = Utilities.getCurrentSquadId(MatchDetailActivity.this);

        WebSettings webSettings = wvDescription.getSettings();
        // Default text size for any part of the page that its own style does not size.
        webSettings.setDefaultFontSize(20);

        // Content is always loaded again rather than taken from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Images from the network are blocked, while images from other sources still load
        // automatically.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Location, initial focus and saved form data are all turned off for the read-only match
        // text.
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSaveFormData(false);

        // The request starts once in onCreate. onPause cancels it, and onResume makes it again if
        // it was still running.
        _apiMatchDetail();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a request cancelled by onPause is repeated. A finished request keeps its data on
        // screen.
        if (matchDetailInterrupted) {
            _apiMatchDetail();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.dismissProgressDialog(this);
        if (asyncTaskActivityMatchDetail != null) {
            // A PENDING or RUNNING task marks the request as interrupted before it is cancelled.
            matchDetailInterrupted = asyncTaskActivityMatchDetail.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskActivityMatchDetail.cancel(true);
        }
    }

    private void _apiMatchDetail() {

        Utilities.showProgressDialog(this);

        Uri.Builder uriBuilder = new Uri.Builder();
        // The path is v2.1/squads/{squadId}/teams/{teamId}/Matches/{matchID}, which is the
        // calendar path plus the match id.
        uriBuilder.scheme("https")
                .authority("api.club-app.example")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("teams")
                .appendPath(teamId)
                .appendPath("Matches")
                .appendPath(matchID);

        JsonGetRequest matchDetailRequest = new JsonGetRequest(uriBuilder, null);
        // Match.class makes the task parse the body into a single Match, which is delivered to
        // this activity's callbacks with MATCH_DETAIL_REQUEST_ID.
        asyncTaskActivityMatchDetail = APIAsyncTask.doRequest(this,
                matchDetailRequest,
                Match.class,
                this,
                MATCH_DETAIL_REQUEST_ID,
                false,
                null,
                true);
    }

    /**
     * <h3>Api success response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     */
    @Override
    public <T> void onSuccess(Response<T> response, int responseId) {
        switch (responseId) {
            case MATCH_DETAIL_REQUEST_ID:

                match = (Match) response.getResponseItem();

                // When the match is null, the dialog still closes but llMainContent is not made
                // visible.
                if (match != null) {

                    Picasso.get().load(match.getHomeImageUrl()).into(ivHomeTeamLogo);
                    tvHomeTeamName.setText(match.getHomeName());

                    Picasso.get().load(match.getGuestImageUrl()).into(ivGuestTeamLogo);
                    tvGuestTeamName.setText(match.getGuestName());

                    tvMatchDate.setText(match.getDateString());
                    // Scores "2" and "1" give "2 - 1". The adapter opens this screen only when
                    // both scores are non-empty.
                    tvScore.setText(String.format("%1$s - %2$s",
                            match.getHomeScore(),
                            match.getGuestScore()));


                    // Null or empty content shows tvNoInfo instead of the WebView text.
                    if (match.getContent() != null && !match.getContent().equals("")) {

                        // Wrap the content in an HTML page using the Gotham font
                        String text =
                                "<head><style>@font-face {" +
                                        "font-family: 'Gotham'; " +
                                        "src: url(" + "'" + "file:///android_asset/fonts/GothamLight.otf" + "'" + ");" +
                                        "}body {font-family: 'Gotham' !important; font-size: 24pt !important;}" +
                                        "</style></head>" +
                                        "<html><body " + "style=\"" + "font-family: Gotham; margin: 0; padding: 20px;" + "\"" + ">"
                                        + match.getContent()
                                        + "</body></html>";
                        // The match URL serves as the base URL, so relative links and resources in
                        // the content resolve against it. The page is declared as UTF-8 HTML.
                        wvDescription.loadDataWithBaseURL(
                                match.getUrl(),
                                text, "text/html; charset=utf-8", "utf-8", null);

                        tvNoInfo.setVisibility(View.GONE);
                    } else {
                        tvNoInfo.setVisibility(View.VISIBLE);
                    }

                    // The main content becomes visible only after a match has been bound.
                    llMainContent.setVisibility(View.VISIBLE);
                }

                Utilities.dismissProgressDialog(this);

                break;
            // Any other request id is treated as an error.
            default:
                Utilities.dismissProgressDialog(this);
                Utilities.getSnackbarGenericError(MatchDetailActivity.this, rlPopupDialog);
                break;
        }
    }

    /**
     * <h3>Api failure response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     */
    @Override
    public <T> void onFailure(Response<T> response, int responseId) {
        // Failure, unauthorized and forbidden all close the dialog and show the generic error
        // snackbar in rlPopupDialog.
        Utilities.dismissProgressDialog(MatchDetailActivity.this);
        Utilities.getSnackbarGenericError(MatchDetailActivity.this, rlPopupDialog);
    }

    /**
     * <h3>Api unauthorized response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     */
    @Override
    public <T> void onUnauthorized(Response<T> response, int responseId) {
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    /**
     * <h3>Api forbidden response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     *
     * @param response   - Response with api result code
     * @param responseId - Id of the request the response belongs to
     */
    @Override
    public <T> void onForbidden(Response<T> response, int responseId) {
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        // A missing connection gets its own snackbar instead of the generic error.
        Utilities.dismissProgressDialog(this);
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

}
