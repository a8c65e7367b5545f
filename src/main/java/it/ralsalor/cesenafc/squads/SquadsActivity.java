package it.ralsalor.cesenafc.squads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.ArrayList;

/**
 * Startup screen. It loads the squads, stores them, picks a default squad and team the first time,
 * then opens MainActivity.
 */
public class SquadsActivity extends Activity implements APIAsyncTask.Callback{

    //Initialize AsyncTask
    private AsyncTask asyncTaskSquads;
    private boolean squadsInterrupted;
    private static final int SQUADS_GET_REQUEST_ID = 0;

    //Initialize Layout Element
    private RelativeLayout rlPopupDialog;
    private ProgressBar pbLoading;
    private GothamBoldTextView tvLoadingDescription;
    private GothamBoldButton bTryagain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_squads);

        bTryagain = (GothamBoldButton) findViewById(R.id.bTryAgain);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        tvLoadingDescription = (GothamBoldTextView) findViewById(R.id.tvLoadingDescription);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);

        // Retry hides the button and shows progress before requesting again.
        bTryagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bTryagain.setVisibility(View.INVISIBLE);
                pbLoading.setVisibility(View.VISIBLE);
                _apiSquads();
            }
        });

        _apiSquads();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (squadsInterrupted) {
            _apiSquads();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The request starts in onCreate and on retry; one still running when the screen leaves
        // is cancelled here and made again in onResume.
        if (asyncTaskSquads != null) {
            squadsInterrupted = asyncTaskSquads.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskSquads.cancel(true);
        }
    }

    private void _apiSquads(){

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("api.calciocesena.com")
                .appendPath("v2.1")
                .appendPath("squads");

        JsonGetRequest squadsRequest = new JsonGetRequest(uriBuilder, null);
        asyncTaskSquads = APIAsyncTask.doRequest(this, squadsRequest, Squad.class, this, SQUADS_GET_REQUEST_ID,false,null,true);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {

        if(requestId == SQUADS_GET_REQUEST_ID) {
            ArrayList<T> squads = response.getResponseItems();
            // The first start needs a squad to pick as the default; a later one keeps its own.
            if(squads != null && (squads.size() > 0 || Preferences.getCurrentSquad(this) != null)) {
                //I need to retrieve Squad before to open main page
                Gson gson = new Gson();
                // The whole squad list is stored again on every successful load, replacing the
                // previous one.
                Preferences.setSquads(this, gson.toJson(squads));

                //In this case I'm going to set the default squad for start. So default will be first in the list
                if (Preferences.getCurrentSquad(this) == null) {
                    //Init ax default squad need default team too
                    Squad squad = (Squad) squads.get(0);
                    // team stays null when the squad has no teams, and then no current team is
                    // stored, as when a squad without a single team is chosen.
                    TeamSquad team = null;
                    if (squad.getTeams() != null && squad.getTeams().size() > 0) {
                        team = squad.getTeams().get(0);
                    }
                    Preferences.setCurrentSquad(this, gson.toJson(squad));
                    Preferences.setCurrentTeam(this, team != null ? gson.toJson(team) : null);
                }

                Intent i = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so Back from MainActivity does not
                // return to this loading screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }else{
                tvLoadingDescription.setText(getString(R.string.loading_your_squad_error));
                bTryagain.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        tvLoadingDescription.setText(getString(R.string.loading_your_squad_error));
        bTryagain.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.dismissProgressDialog(this);
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        tvLoadingDescription.setText(getString(R.string.loading_your_squad_error));
        bTryagain.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        tvLoadingDescription.setText(getString(R.string.loading_your_squad_error));
        bTryagain.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
