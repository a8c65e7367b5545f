/*
 * Shows the league table for the currently chosen squad and team. onCreateView reads the stored
 * squad and team, colours and titles the heading, and keeps the squad and team ids.
 * onActivityCreated then sends a GET request whose path is built from those ids. onSuccess puts
 * the parsed TeamRanking list into a new RankingAdapter; every other outcome dismisses the
 * progress dialog through Utilities and shows a snackbar. onPause cancels a request that is still
 * running and records that it did, so onResume can send it again.
 */
package it.ralsalor.cesenafc.ranking;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.squads.TeamSquad;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class RankingFragment extends Fragment implements APIAsyncTask.Callback {

    private String RANKING_TAG = "FRAGMENT_RANKING";

    //AsyncTask
    private AsyncTask asyncTaskFragmentRanking;
    /**
     * True only when onPause cancelled a request before it finished; onResume reads this to decide
     * whether to repeat the request.
     */
    private boolean rankingInterrupted;

    //Constants request
    private static final int RANKING_REQUEST_ID = 0;

    //Layout Elements
    private RelativeLayout rlPopupDialog;
    private RecyclerView rvRanking;
    private GothamBoldTextView tvTeamDescription;

    //Recycler View Elements
    private ArrayList<TeamRanking> teams;
    private RankingAdapter rankingAdapter;
    private RecyclerView.LayoutManager layoutManager;

    //Request parameters
    private String squadId;
    private String teamId;

    private TeamSquad currentSquadTeam;

    private Bundle bundle;

    /**
     * Creates the fragment with no arguments; every input it needs comes from preferences and
     * Utilities when its view is created.
     */
    public static RankingFragment newInstance(){
        RankingFragment rankingFragment = new RankingFragment();
        return rankingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize Layout View
        View view = inflater.inflate(R.layout.fragment_ranking_layout, container, false);

        //Associate your layout elements to your variables
        rlPopupDialog = (RelativeLayout) view.findViewById(R.id.rlPopupDialog);
        rvRanking = (RecyclerView) view.findViewById(R.id.rvRanking);
        tvTeamDescription = (GothamBoldTextView) view.findViewById(R.id.tvTeamDescription);

        //Init parameters needed for apis
        currentSquadTeam = Utilities.getCurrentSquadTeam(getActivity());
        // With no current team stored, teamId becomes an empty string rather than null, and the
        // request path is still built from it.
        teamId = (currentSquadTeam != null) ? currentSquadTeam.getTeamId() : "";
        squadId = Utilities.getCurrentSquadId(getActivity());

        //Init the team choosen from the squad
        Gson gson = new GsonBuilder().create();

        // Both values are JSON strings read back with Gson below. When either one is null, the
        // heading keeps its colour or text from the layout.
        String currentSquadText = Preferences.getCurrentSquad(getActivity());
        String currentTeamText = Preferences.getCurrentTeam(getActivity());

        if(currentSquadText != null) {
            Type squadType = new TypeToken<Squad>() {
            }.getType();
            Squad squad = gson.fromJson(currentSquadText, squadType);
            //Set text color
            int squadColor = Color.parseColor(String.format("%1$s%2$s", getString(R.string.color_prefix), squad.getColor()));
            tvTeamDescription.setTextColor(squadColor);
        }

        if(currentTeamText != null) {
            Type teamType = new TypeToken<TeamSquad>() {}.getType();
            TeamSquad team = gson.fromJson(currentTeamText, teamType);
            // The heading shows the championship name of the stored team.
            tvTeamDescription.setText(team.getChampionshipName());
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request starts here, once per creation. onResume makes it again only when onPause
        // cancelled it while it was running.
        _apiRanking();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (rankingInterrupted) {
            _apiRanking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed first, because a cancelled request will not reach any of the
        // callbacks that would dismiss it.
        Utilities.dismissProgressDialog(getActivity());

        if (asyncTaskFragmentRanking != null) {
            // The flag is true only while the task has not finished. A finished task resets it to
            // false, so onResume does not repeat a request that already completed. Calling cancel
            // on a finished task has no effect.
            rankingInterrupted = asyncTaskFragmentRanking.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskFragmentRanking.cancel(true);
        }
    }

    private void _apiRanking(){

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("api.calciocesena.com")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("teams")
                .appendPath(teamId)
                .appendPath("Ranking");

        JsonGetRequest rankingRequest = new JsonGetRequest(uriBuilder, null);
        // The returned task is kept so onPause can check its status and cancel it. The reply comes
        // back through this fragment's Callback methods tagged with RANKING_REQUEST_ID, and
        // TeamRanking.class is passed as the item type.
        asyncTaskFragmentRanking = APIAsyncTask.doRequest(getContext(), rankingRequest, TeamRanking.class, this, RANKING_REQUEST_ID,false,null,true);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // Any other request id is treated as an error, with the same handling as onFailure.
        if(requestId != RANKING_REQUEST_ID){
            Utilities.dismissProgressDialog(getActivity());
            Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
            return;
        }

        // Each success builds a new adapter and layout manager, replacing whatever the list showed
        // before.
        teams = (ArrayList<TeamRanking>) response.getResponseItems();
        rankingAdapter = new RankingAdapter(getActivity(), teams);
        // Tells the RecyclerView that its own size does not change with the adapter's contents.
        rvRanking.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        rvRanking.setLayoutManager(layoutManager);
        rvRanking.setAdapter(rankingAdapter);

        Utilities.dismissProgressDialog(getActivity());

    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Failure, unauthorized and forbidden replies are all handled the same way: dismiss the
        // dialog, then show the generic error snackbar.
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.dismissProgressDialog(getActivity());
        // Only a missing connection gets its own snackbar, distinct from the generic error shown
        // by the other failure callbacks.
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);
    }
}
