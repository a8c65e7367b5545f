/*
 * Hosts a three-tab bottom menu (team, calendar, ranking) that swaps a child fragment into the
 * flTeamGroupedInfo container. The selected tab label is tinted with the current squad's color and
 * the others are white. Indices 1 (team), 2 (calendar) and 3 (ranking) are shared by
 * selectBottomMenuFragment and setSelectionBottomMenuItem. onCreateView must compute color before
 * it selects the initial tab, because the highlight parses that string.
 */
package it.ralsalor.cesenafc.team;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.calendar.CalendarFragment;
import it.ralsalor.cesenafc.ranking.RankingFragment;
import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.squads.TeamSquad;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.lang.reflect.Type;

/**
 * Team grouped info fragment.
 */

public class TeamGroupedInfoFragment extends Fragment {

    // Members
    private GothamBoldTextView tvCalendar;
    private GothamBoldTextView tvRanking;
    private GothamBoldTextView tvTeam;

    private RelativeLayout rlBottomMenuCalendar;
    private RelativeLayout rlBottomMenuRanking;
    private RelativeLayout rlBottomMenuTeam;

    private RelativeLayout rlPopupDialog;

    private String teamId;
    private String squadId;
    private TeamSquad currentSquadTeam;

    private Squad currentSquad;
    private String currentSquadJson;
    /**
     * Full color string (prefix plus squad color), built once in onCreateView and parsed each time
     * a tab is highlighted.
     */
    private String color;

    public static TeamGroupedInfoFragment newInstance() {
        TeamGroupedInfoFragment fragment = new TeamGroupedInfoFragment();
        return fragment;
    }

    /**
     * On create view.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_team_grouped_info, container, false);

        tvCalendar = (GothamBoldTextView) view.findViewById(R.id.tvCalendar);
        tvRanking = (GothamBoldTextView) view.findViewById(R.id.tvRanking);
        tvTeam = (GothamBoldTextView) view.findViewById(R.id.tvTeam);

        rlBottomMenuCalendar = (RelativeLayout) view.findViewById(R.id.rlBottomMenuCalendar);
        rlBottomMenuRanking = (RelativeLayout) view.findViewById(R.id.rlBottomMenuRanking);
        rlBottomMenuTeam = (RelativeLayout) view.findViewById(R.id.rlBottomMenuTeam);

        rlPopupDialog = (RelativeLayout) view.findViewById(R.id.rlPopupDialog);

        currentSquadTeam = Utilities.getCurrentSquadTeam(getActivity());
        teamId = currentSquadTeam != null ?  currentSquadTeam.getTeamId() : "";
        squadId = Utilities.getCurrentSquadId(getActivity());

        // Raw JSON of the current squad, kept as it is stored in preferences.
        currentSquadJson = Preferences.getCurrentSquad(getActivity());

        Gson gson = new GsonBuilder().create();

        String currentSquadString = Preferences.getCurrentSquad(getActivity());
        Type type = new TypeToken<Squad>() {
        }.getType();
        // The stored squad JSON is parsed into a Squad so that its color can be read on the next
        // step.
        currentSquad = gson.fromJson(currentSquadString, type);

        // This has to run before selectBottomMenuFragment(1) below, because
        // setSelectionBottomMenuItem passes color to Color.parseColor.
        color = getString(R.string.color_prefix) + currentSquad.getColor();

        /**
         * Initialize listeners.
         */

        // Calendar item selected.
        rlBottomMenuCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar tab maps to index 2.
                selectBottomMenuFragment(2);
            }
        });

        // Ranking item selected.
        rlBottomMenuRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ranking tab maps to index 3.
                selectBottomMenuFragment(3);
            }
        });

        // Team item selected.
        rlBottomMenuTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Team tab maps to index 1, which is also the tab opened when the view is created.
                selectBottomMenuFragment(1);
            }
        });

        // Initialize selected item, default selected tab.
        selectBottomMenuFragment(1);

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

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Updates the highlight, then builds a new instance of the chosen fragment through its
     * no-argument constructor and replaces the container's content. Tapping the tab that is
     * already selected still creates a fresh fragment; for the team tab, that fresh fragment loads
     * the roster again when it resumes.
     */
    public void selectBottomMenuFragment(int indexMenuFragment) {

        setSelectionBottomMenuItem(indexMenuFragment);

        // Select template menu.
        Fragment fragment = null;
        try {
            switch (indexMenuFragment) {
                case 1: // Team
                    fragment = TeamFragment.class.newInstance();
                    break;
                case 2: // Calendar
                    fragment = CalendarFragment.class.newInstance();
                    break;
                case 3: // Ranking
                    fragment = RankingFragment.class.newInstance();
                    break;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The transaction goes through the activity's fragment manager, so the child fragment is
        // owned by the activity rather than by this fragment. commit() applies it asynchronously.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flTeamGroupedInfo, fragment).commit();
    }

    /**
     * All three labels are first reset to white, then only the label for the given index is
     * tinted. An index outside 1 to 3 leaves every label white.
     */
    public void setSelectionBottomMenuItem(int indexMenuFragment) {

        // Set tab item text.
        tvCalendar.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        tvRanking.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        tvTeam.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        switch (indexMenuFragment) {
            case 1: // Team
                tvTeam.setTextColor(Color.parseColor(color));
                break;

            case 2: // Calendar
                tvCalendar.setTextColor(Color.parseColor(color));
                break;

            case 3: // Ranking
                tvRanking.setTextColor(Color.parseColor(color));
                break;
        }
    }
}
