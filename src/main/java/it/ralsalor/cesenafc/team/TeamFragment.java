/*
 * Shows the roster of the currently selected team. When the view is created it reads the current
 * squad and team from preferences to tint and label the header. On every resume it requests the
 * team from the API, and onPause cancels that request. onSuccess flattens the response into one
 * list in which each role is followed by its players, and TeamPlayersAdapter shows that list in a
 * two-column grid where role headers span the full width. Every other callback dismisses the
 * progress dialog and shows a snackbar.
 */
package it.ralsalor.cesenafc.team;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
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

/**
 * Team fragment.
 */

public class TeamFragment extends Fragment implements APIAsyncTask.Callback {

    // Constants
    private static final int TEAM_REQUEST_ID = 0;

    // Members
    private String TEAM_TAG = "FRAGMENT_TEAM";

    /**
     * Holds the request started by the latest _apiTeam call so that onPause can cancel it; each
     * resume replaces it.
     */
    private AsyncTask asyncTaskFragmentTeam;

    private Bundle bundle;

    private RecyclerView rvItems;
    /**
     * Flat list that mixes Role and Player objects in display order. The adapter receives this
     * same reference, so it is cleared and rebuilt in place on each successful load.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private GridLayoutManager layoutManager;
    private TeamPlayersAdapter teamPlayersAdapter;

    private GothamBoldTextView tvTeamDescription;

    /**
     * Path segments for the team request, set in onCreateView and read in _apiTeam.
     */
    private String teamId;
    private String squadId;
    private TeamSquad currentSquadTeam;

    private RelativeLayout rlPopupDialog;

    public static TeamFragment newInstance() {
        TeamFragment fragment = new TeamFragment();
        return fragment;
    }

    /**
     * On create view.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_team_layout, container, false);

        rlPopupDialog = (RelativeLayout) view.findViewById(R.id.rlPopupDialog);
        rvItems = (RecyclerView) view.findViewById(R.id.rvItems);
        tvTeamDescription = (GothamBoldTextView) view.findViewById(R.id.tvTeamDescription);

        currentSquadTeam = Utilities.getCurrentSquadTeam(getActivity());
        // With no current squad team, teamId falls back to an empty string, which still becomes a
        // path segment of the request.
        teamId = currentSquadTeam != null ?  currentSquadTeam.getTeamId() : "";
        squadId = Utilities.getCurrentSquadId(getActivity());

        Gson gson = new GsonBuilder().create();
            String currentSquadString = Preferences.getCurrentSquad(getActivity());
            String currentTeamString = Preferences.getCurrentTeam(getActivity());
            if(currentSquadString != null) {
                Type type = new TypeToken<Squad>(){}.getType();
                Squad squad = gson.fromJson(currentSquadString, type);
                // The prefix resource and the stored squad color are joined into one string. For
                // example, a prefix "#" with color "1A2B3C" gives "#1A2B3C", which
                // Color.parseColor can read.
                int squadColor = Color.parseColor(String.format("%1$s%2$s", getString(R.string.color_prefix), squad.getColor()));
                tvTeamDescription.setTextColor(squadColor);
            }
            // The header text comes from the stored team's championship name, not from the API
            // response.
            if(currentTeamString != null){
                Type type = new TypeToken<TeamSquad>(){}.getType();
                TeamSquad teamSquad = gson.fromJson(currentTeamString, type);
                tvTeamDescription.setText(teamSquad.getChampionshipName());
            }

        return view;
    }

    /**
     * On activity created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs on every resume, not once, so the roster reloads each time the fragment
        // comes back to the foreground.
        _apiTeam();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The progress dialog shown by _apiTeam is closed here as well, so a pause during loading
        // does not leave it on screen.
        Utilities.dismissProgressDialog(getActivity());
        if(asyncTaskFragmentTeam != null)
            asyncTaskFragmentTeam.cancel(true);
    }

    /**
     * Builds the path squads/{squadId}/Teams/{teamId} and starts the request. The progress dialog
     * opened here is closed by whichever callback or onPause comes first.
     */
    private void _apiTeam() {

        Utilities.showProgressDialog(getActivity());

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.club.example")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("Teams")
                .appendPath(teamId);

        JsonGetRequest jsonGetRequest = new JsonGetRequest(builder, null);
        // Team.class is the type the response is parsed into, and TEAM_REQUEST_ID comes back as
        // the id argument of the callbacks.
        asyncTaskFragmentTeam = APIAsyncTask.doRequest(getContext(), jsonGetRequest, Team.class, this, TEAM_REQUEST_ID, false, null, true);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int id) {

        // Only TEAM_REQUEST_ID is handled; any other id is reported as a generic error.
        switch(id) {
            case TEAM_REQUEST_ID:

                // The list is cleared before it is refilled; without this, each resume would
                // append a second copy of the roster.
                clearItems();

                Team team = (Team) response.getResponseItem();

                // Flattening example: roles with 3 and 2 players give 7 items, in the order role,
                // 3 players, role, 2 players.
                for (int i = 0; i < team.getRoles().size(); i++) {

                    Role r = team.getRoles().get(i);
                    // Each role and player is copied into a new object rather than reusing the
                    // parsed one.
                    items.add(new Role(r.getSingularName(),r.getPluralName(),r.getPlayers()));

                    for (int j = 0; j < r.getPlayers().size(); j++) {

                        Player p = r.getPlayers().get(j);

                        items.add(new Player(p.getPlayerID()
                                ,p.getFirstname()
                                ,p.getLastname()
                                ,p.getNickname()
                                ,p.getBirthDate()
                                ,p.getBirthDateString()
                                ,p.getSubrole()
                                ,p.getPlayerImageUrl()));
                    }
                }

                teamPlayersAdapter = new TeamPlayersAdapter(items, getActivity());
                // Two columns, so players sit in pairs under their role header.
                final GridLayoutManager glManager = new GridLayoutManager(getActivity(), 2);
                rvItems.setLayoutManager(glManager);
                rvItems.setAdapter(teamPlayersAdapter);

                glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A header takes both columns and a player takes one, so each role starts
                        // a new row.
                        return teamPlayersAdapter.isHeader(position) ? glManager.getSpanCount() : 1;
                    }
                });

                rvItems.setVisibility(View.VISIBLE);
                Utilities.dismissProgressDialog(getActivity());

                break;
            default:
                Utilities.dismissProgressDialog(getActivity());
                Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int id) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int id) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int id) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);
    }

    /**
     * The adapter is detached before a new one is set, so the RecyclerView does not bind against
     * the emptied list in between.
     */
    private void clearItems() {
        items.clear();
        rvItems.setAdapter(null);
    }
}
