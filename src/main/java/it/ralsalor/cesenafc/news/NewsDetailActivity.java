/*
 * Shows one news article, fetched from the remote API by the id passed in the launching intent.
 * onCreate binds the views and WebView settings. onResume starts the request through APIAsyncTask
 * each time the screen comes back, and onPause dismisses the progress dialog and cancels the
 * request. onSuccess fills the image, title, tag, linked match, related news, external-link
 * button, HTML body and share icon, then reveals the main content, while every error path
 * dismisses the dialog and shows a snackbar. Pressing back on a notification-launched view clears
 * a preference flag and returns to MainActivity.
 */
package it.ralsalor.cesenafc.news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.calendar.Match;
import it.ralsalor.cesenafc.calendar.MatchDetailActivity;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

public class NewsDetailActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    private String NEWS_DETAIL_TAG = "ACTIVITY_NEWS_DETAIL";


    /**
     * Identifies the detail request in the callbacks. onSuccess routes only this id to the binding
     * code and treats any other id as an error.
     */
    private static final int NEWS_DETAIL_REQUEST_ID = 0;

    /**
     * Kept so that onPause can cancel an unfinished request; each new request from onResume
     * replaces it.
     */
    private AsyncTask asyncTaskActivityNewsDetail;
    /**
     * The launching intent's extras, kept so that onBackPressed can read the notification flag
     * later.
     */
    private Bundle bundle;
    private String newsID;
    private NewsDetail newsDetail;

    private String squadId;
    private SharedPreferences settings;

    private GothamBoldButton bShowVideo;

    private ImageView ivGuestTeamLogo;
    private ImageView ivHomeTeamLogo;
    private ImageView ivImg;
    private GothamBoldTextView tvGuestTeamName;
    private GothamBoldTextView tvHomeTeamName;

    private GothamBookTextView tvRelatedNewsTitle;
    private GothamBoldTextView tvTitle;
    private GothamBoldTextView tvMatchDate;
    private GothamBookTextView tvPublishDate;
    private GothamBookTextView tvTagName;
    private ImageView ivShare;
    private GothamBoldTextView tvScore;
    private LinearLayout llMatch;
    private RelativeLayout rlPopupDialog;

    private RelativeLayout rlMainContent;

    private RecyclerView rvRelatedNews;
    private RelatedNewsAdapter relatedNewsAdapter;
    private LinearLayoutManager lLayoutManager;

    private WebView wvDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail_layout);

        bundle = getIntent().getExtras(); // values passed by the caller
        // The extras must be present and hold a news_id. Without any extras getExtras returns null
        // and this line throws.
        newsID = bundle.getString("news_id");

        bShowVideo = findViewById(R.id.bShowVideo);
        ivGuestTeamLogo = findViewById(R.id.ivGuestTeamLogo);
        ivHomeTeamLogo = findViewById(R.id.ivHomeTeamLogo);
        ivImg = findViewById(R.id.ivImg);
        ivShare = findViewById(R.id.ivShare);
        rlMainContent = findViewById(R.id.rlMainContent);
        llMatch = findViewById(R.id.llMatch);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        rvRelatedNews = findViewById(R.id.rvRelatedNews);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        tvGuestTeamName = findViewById(R.id.tvGuestTeamName);
        tvHomeTeamName = findViewById(R.id.tvHomeTeamName);
        tvMatchDate = findViewById(R.id.tvMatchDate);
        tvPublishDate = findViewById(R.id.tvPublishDate);
        tvRelatedNewsTitle = findViewById(R.id.tvRelatedNews);
        tvScore = findViewById(R.id.tvScore);
        tvTagName = findViewById(R.id.tvTagName);
        tvTitle = findViewById(R.id.tvTitle);
        wvDescription = findViewById(R.id.wvDescription);


        // The squad id and newsID both become path segments of the request URL.
        squadId = Utilities.getCurrentSquadId(NewsDetailActivity.this);

        // setting webview

        final WebSettings wSettings = wvDescription.getSettings();
        wSettings.setDefaultFontSize(20);
        // Resources referenced by the article HTML are fetched from the network rather than from
        // the cache.
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSettings.setBlockNetworkImage(true); //this will let the webView load only the text. Set it to false when you want to load the images as well.
        wSettings.setLoadsImagesAutomatically(true); //make sure to turn this on cause if it's set to false the images wont load even if the above option is set to false.
        wSettings.setGeolocationEnabled(false);
        wSettings.setNeedInitialFocus(false);
        wSettings.setSaveFormData(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not only after creation, so returning from the match, link or
        // share screens fetches and rebinds the article again.
        _apiNewsDetail();

    }


    @Override
    public void onPause() {
        super.onPause();

        // Killing all background operation
        Utilities.dismissProgressDialog(this);
        // The field is null until the first request. cancel(true) lets the running task be
        // interrupted, so an unfinished request stops while the screen is in the background.
        if(asyncTaskActivityNewsDetail != null ){
            asyncTaskActivityNewsDetail.cancel(true);
        }
    }


    private void _apiNewsDetail(){

        Utilities.showProgressDialog(this);

        Uri.Builder builder = new Uri.Builder();
        // Segments are added in the order v2.1, squads, squad id, News, news id. appendPath
        // encodes each segment, so an id containing a slash or a space stays a single segment.
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("News")
                .appendPath(newsID);


        // Do request APIs
        asyncTaskActivityNewsDetail = APIAsyncTask.doRequest(
                this,
                new JsonGetRequest(builder, null),
                NewsDetail.class,
                this,
                NEWS_DETAIL_REQUEST_ID,
                false,
                null,
                true);


    }

    @Override
    public <T> void onSuccess(Response<T> response, int request_id) {

        switch (request_id){
            case NEWS_DETAIL_REQUEST_ID:

                // The generic response item is cast to NewsDetail because the request was made
                // with NewsDetail.class.
                newsDetail = (NewsDetail)response.getResponseItem();

                if(newsDetail != null){

                    Picasso.get().load(newsDetail.getImageUrl()).into(ivImg);
                    tvPublishDate.setText(newsDetail.getPublishDateString());
                    tvTitle.setText(newsDetail.getTitle());

                    if(!TextUtils.isEmpty(newsDetail.getTag())){
                        tvTagName.setText(newsDetail.getTag());
                        tvTagName.setVisibility(View.VISIBLE);
                    }
                    else{
                        tvTagName.setVisibility(View.GONE);
                    }


                    // The match panel is made visible only when the article carries a match.
                    // Without one, llMatch keeps whatever visibility its layout gives it.
                    if(newsDetail.getMatch() != null){

                        final Match match = newsDetail.getMatch();

                        Picasso.get().load(match.getHomeImageUrl()).into(ivHomeTeamLogo);
                        tvHomeTeamName.setText(match.getHomeName());

                        Picasso.get().load(match.getGuestImageUrl()).into(ivGuestTeamLogo);
                        tvGuestTeamName.setText(match.getGuestName());

                        tvMatchDate.setText(match.getDateString());

                        // The scores are inserted as strings by position. For example, home 2 and
                        // guest 1 give "2 - 1", and a null score prints as "null".
                        tvScore.setText(String.format("%1$s - %2$s", match.getHomeScore(), match.getGuestScore()));

                        llMatch.setVisibility(View.VISIBLE);

                        // Without a match id the panel still shows but gets no click handler. With
                        // an id, a tap opens MatchDetailActivity with the id under match_id.
                        if(match.getMatchID() != null){
                            llMatch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("match_id", match.getMatchID());

                                    Intent intent = new Intent(NewsDetailActivity.this, MatchDetailActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                        }


                    }

                    if(newsDetail.getRelatedNews() != null){

                        // Related news is shown only for a non-null, non-empty list. An empty list
                        // leaves the title and the list with their existing visibility.
                        if(newsDetail.getRelatedNews().size() > 0){

                            relatedNewsAdapter = new RelatedNewsAdapter(this, newsDetail.getRelatedNews());

                            rvRelatedNews.setHasFixedSize(true);
                            // The manager override always reports that vertical scrolling is
                            // possible.
                            lLayoutManager = new LinearLayoutManager(NewsDetailActivity.this) {
                                @Override
                                public boolean canScrollVertically() {
                                    return true;
                                }
                            };
                            rvRelatedNews.setLayoutManager(lLayoutManager);
                            rvRelatedNews.setAdapter(relatedNewsAdapter);

                            tvRelatedNewsTitle.setVisibility(View.VISIBLE);
                            rvRelatedNews.setVisibility(View.VISIBLE);
                        }

                    }

                    // The button appears only for a non-empty external link. Its label is the link
                    // title when one is given, otherwise the show_video string; a link with an
                    // empty title therefore shows that default text.
                    if(newsDetail.getExternalLink() != null && !newsDetail.getExternalLink().equals("")){

                        String buttonText;
                        if(newsDetail.getExternalLinkTitle() != null && !newsDetail.getExternalLinkTitle().equals("")){
                            buttonText = newsDetail.getExternalLinkTitle();
                        }
                        else{
                            buttonText = getString(R.string.show_video);
                        }
                        bShowVideo.setText(buttonText);

                        bShowVideo.setVisibility(View.VISIBLE);
                        bShowVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The link is read from the field at click time, so a later
                                // successful response changes where the button leads.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsDetail.getExternalLink()));
                                startActivity(intent);
                            }
                        });
                    }
                    else{
                        bShowVideo.setVisibility(View.GONE);
                    }

                    // The article body is wrapped in a page whose style loads the Gotham Light
                    // font from the app assets and sets a 24pt body size, no margin and 20px
                    // padding.
                    String descriptionHtml =
                            "<head><style>" +
                                    "@font-face {" +
                                    "font-family: 'Gotham'; " +
                                    "src: url('file:///android_asset/fonts/GothamLight.otf');}" +
                                    "body {" +
                                    "font-family: 'Gotham' !important; " +
                                    "font-size: 24pt" +
                                    "" +
                                    " !important;}</style></head><html>" +
                                    "<body style=\"font-family: Gotham; " +
                                    "margin: 0; " +
                                    "padding: 20px\">" +
                                    newsDetail.getContent() +
                                    "</body></html>";


                    // The external link serves as the base URL, so relative links and images in
                    // the body resolve against it.
                    wvDescription.loadDataWithBaseURL(newsDetail.getExternalLink(), descriptionHtml, "text/html; charset=utf-8", "utf-8", null);


                    // Share the news URL
                    ivShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareNews(newsDetail.getUrl());
                        }
                    });

                    // The listener is always attached, but the icon is made visible only when a
                    // URL exists. Otherwise the icon keeps its layout visibility.
                    if(newsDetail.getUrl() != null){
                        ivShare.setVisibility(View.VISIBLE);
                    }

                    // The main content is revealed only after every field above is bound, so a
                    // partly filled article never appears.
                    rlMainContent.setVisibility(View.VISIBLE);

                    Utilities.dismissProgressDialog(this);
                }else{
                    // An answer without a news item, such as an empty body, is an error.
                    Utilities.dismissProgressDialog(this);
                    Utilities.getSnackbarGenericError(this, rlPopupDialog);
                }

                break;

            default:
                Utilities.dismissProgressDialog(this);
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
                break;
        }

    }

    @Override
    public <T> void onFailure(Response<T> response, int request_id) {
        // Failure, unauthorized and forbidden responses all end the same way: the dialog closes
        // and a generic error snackbar appears in the popup area.
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int request_id) {
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int request_id) {
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.dismissProgressDialog(this);
        // Loss of connectivity gets its own snackbar instead of the generic error.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);

    }

    /**
     * Sends the URL as plain text through a chooser titled with the share string, so the user
     * picks the receiving app each time.
     */
    public void shareNews(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public void onBackPressed() {

        // Only a true news_from_notification extra changes the back behaviour. An absent or false
        // flag falls through to the normal back stack.
        if(bundle.containsKey("news_from_notification")){
            if(bundle.getBoolean("news_from_notification")){

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("news_from_notification", false);
                // commit writes synchronously, so the flag is already stored as false before
                // MainActivity is started.
                editor.commit();

                // Instead of popping the back stack, MainActivity is started and this screen is
                // finished.
                Intent intentMain = new Intent(NewsDetailActivity.this, MainActivity.class);
                startActivity(intentMain);
                finish();
            }
            else{
                super.onBackPressed();
            }
        }
        else{
            super.onBackPressed();
        }
    }
}
