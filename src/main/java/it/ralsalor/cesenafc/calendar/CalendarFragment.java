/*
 * Shows the calendar of the current team. onCreateView binds the views and styles the championship
 * label from the squad and team JSON kept in Preferences. onActivityCreated then calls
 * _apiCalendar, which shows a progress dialog and starts an asynchronous GET. onSuccess turns the
 * returned Calendar into one list with the next match first and hands it to a new CalendarAdapter,
 * while every error callback closes the dialog and shows a snackbar. onPause cancels an unfinished
 * request and records that in calendarInterrupted, so that onResume can start it again.
 */
package it.ralsalor.cesenafc.calendar;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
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

import java.util.ArrayList;

public class CalendarFragment extends Fragment implements APIAsyncTask.Callback {

    /**
     * Sent with the request and checked in onSuccess to tell which call answered.
     */
    private static final int CALENDAR_REQUEST_ID = 0;

    private String CALENDAR_TAG = "FRAGMENT_CALENDAR";
    private AsyncTask asyncTaskFragmentCalendar;
    /**
     * True when the last pause cancelled a request that had not finished. Every pause that finds a
     * task sets it again.
     */
    private boolean calendarInterrupted;
    private Bundle bundle;
    private RecyclerView rvCalendar;
    private RecyclerView.LayoutManager layoutManager;
    private CalendarAdapter calendarAdapter;
    private ArrayList<Match> matches;
    private RelativeLayout rlPopupDialog;
    private String teamId, squadId;
    private TeamSquad currentSquadTeam;
    private GothamBoldTextView tvTeamDescription;

    public CalendarFragment() {
        // Required empty public constructor
    }

    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar_layout,
                container,
                false);

        rlPopupDialog = (RelativeLayout) view.findViewById(R.id.rlPopupDialog);
        rvCalendar = (RecyclerView) view.findViewById(R.id.rvCalendar);
        tvTeamDescription = (GothamBoldTextView) view.findViewById(R.id.tvTeamDescription);

        currentSquadTeam = Utilities.getCurrentSquadTeam(getActivity());
        teamId = currentSquadTeam != null ? currentSquadTeam.getTeamId() : "";
        squadId = Utilities.getCurrentSquadId(getActivity());

        Gson gson = new GsonBuilder().create();

        // Both values are JSON strings, and each block below runs only when its string is present.
        String mSquad = Preferences.getCurrentSquad(getActivity());
        String mTeam = Preferences.getCurrentTeam(getActivity());

        if (mSquad != null) {
            Squad squad = gson.fromJson(mSquad,
                    new TypeToken<Squad>() {
                    }.getType());
            // The colour string is the color_prefix resource followed by the squad colour.
            // Color.parseColor throws IllegalArgumentException if the result is not a colour it
            // can parse.
            int colorId = Color.parseColor(String.format("%1$s%2$s",
                    getString(R.string.color_prefix),
                    squad.getColor()));
            tvTeamDescription.setTextColor(colorId);

        }
        if (mTeam != null) {
            TeamSquad team = gson.fromJson(mTeam,
                    new TypeToken<TeamSquad>() {
                    }.getType());
            // The label text is the championship name of the stored team.
            tvTeamDescription.setText(team.getChampionshipName());
        }


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts here, once the activity exists, because the request and the dialog
        // both use getActivity().
        _apiCalendar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (calendarInterrupted) {
            _apiCalendar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing hides the dialog and cancels the request. A request still running is made
        // again in onResume.
        Utilities.dismissProgressDialog(getActivity());
        if (asyncTaskFragmentCalendar != null) {
            // A PENDING or RUNNING task counts as interrupted, and a FINISHED one resets the flag
            // to false.
            calendarInterrupted = asyncTaskFragmentCalendar.getStatus() != AsyncTask.Status.FINISHED;
            asyncTaskFragmentCalendar.cancel(true);
        }
    }

    private void _apiCalendar() {

        Utilities.showProgressDialog(getActivity());

        Uri.Builder uriBuilder = new Uri.Builder();
        // The path is v2.1/squads/{squadId}/teams/{teamId}/Matches with limit=150, so the server
        // is asked for at most 150 matches.
        uriBuilder.scheme("https")
                .authority("api.club-app.example")
                .appendPath("v2.1")
                .appendPath("squads")
                .appendPath(squadId)
                .appendPath("teams")
                .appendPath(teamId)
                .appendPath("Matches")
                .appendQueryParameter("limit", "150");

        JsonGetRequest calendarRequest = new JsonGetRequest(uriBuilder, null);
        // Calendar.class tells the task which type to parse the body into. This fragment receives
        // the result through its Callback methods with CALENDAR_REQUEST_ID. The returned task is
        // kept so that onPause can cancel it.
        asyncTaskFragmentCalendar = APIAsyncTask.doRequest(getContext(),
                calendarRequest,
                Calendar.class,
                this,
                CALENDAR_REQUEST_ID,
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
            case CALENDAR_REQUEST_ID:
                
                // The cast holds because the request was made with Calendar.class.
                Calendar calendar = (Calendar) response.getResponseItem();

                // A fresh list is built on each success, so a repeated request does not add rows
                // to the old ones.
                matches = new ArrayList<>();

                if (calendar.getMatches() != null && calendar.getMatches().size() > 0)
                    matches.addAll(calendar.getMatches());
                // The next match is flagged and put at index 0, so it becomes the first row and
                // the adapter styles it. For example, three listed matches plus a next match give
                // four rows, with the next match on top.
                if (calendar.getNextMatch() != null) {
                    Match match = calendar.getNextMatch();
                    match.setNextMatch(true);
                    matches.add(0, match);
                }

                // getActivity() gives the adapter an activity context, which it needs to start
                // MatchDetailActivity.
                calendarAdapter = new CalendarAdapter(getActivity(), matches);
                rvCalendar.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(getActivity());
                rvCalendar.setLayoutManager(layoutManager);
                rvCalendar.setAdapter(calendarAdapter);
                Utilities.dismissProgressDialog(getActivity());

                break;
            // Only CALENDAR_REQUEST_ID is sent from this fragment, so any other id is treated as
            // an error.
            default:
                Utilities.dismissProgressDialog(getActivity());
                Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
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
        // Failure, unauthorized and forbidden all end the same way: the dialog closes and a
        // generic error snackbar appears in rlPopupDialog.
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    /**
     * <h3>Api unauthorized response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     */
    @Override
    public <T> void onUnauthorized(Response<T> response, int responseId) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    /**
     * <h3>Api forbidden response</h3>
     * <p>
     * In this method we take care of the response from the API calls.
     * </p>
     *
     * @param response - Response with api result code
     * @param responseId - Id of the request the response belongs to
     */
    @Override
    public <T> void onForbidden(Response<T> response, int responseId) {
        Utilities.dismissProgressDialog(getActivity());
        Utilities.getSnackbarGenericError(getActivity(), rlPopupDialog);
    }

    @Override
    public void onConnectionUnvailable() {
        // A missing connection gets its own snackbar instead of the generic error.
        Utilities.dismissProgressDialog(getActivity());
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);
    }
}
