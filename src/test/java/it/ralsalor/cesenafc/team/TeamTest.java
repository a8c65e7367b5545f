/*
 * Exercises the team sections reached from MainActivity: Calendar with MatchDetailActivity,
 * Ranking, and the Team roster. They are reached through the drawer, and for a squad with several
 * teams through the team labels and the bottom menu. Each test starts the app, builds MainActivity
 * from NewsTest.firstRun, then waits with AppRun.until for lists and screens that fill from the
 * backend. The counts and names asserted are those of the data served in this setup. Other tests
 * cover a load interrupted by pause and resume and the generic error shown when a call fails.
 */
package it.ralsalor.cesenafc.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.calendar.CalendarAdapter;
import it.ralsalor.cesenafc.calendar.CalendarFragment;
import it.ralsalor.cesenafc.calendar.Match;
import it.ralsalor.cesenafc.calendar.MatchDetailActivity;
import it.ralsalor.cesenafc.news.NewsTest;
import it.ralsalor.cesenafc.squads.Squad;
import it.ralsalor.cesenafc.utils.Preferences;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The team's screens: Calendar (→ MatchDetailActivity), Ranking and Team, as the drawer or the team tabs show them. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    @After
    public void tearDown() {
        AppRun.settle();
    }

    /** The drawer entry tapped as the user does: the menu button, then the entry. */
    private static View entry(MainActivity main, int id) {
        // Idling the main looper after the taps lets the fragment transaction run before the
        // content view is returned; without it the old section could still be showing.
        main.findViewById(R.id.ivOpenDrawer).performClick();
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return NewsTest.content(main);
    }

    /** Row position's view once the list shows it. */
    private static View row(RecyclerView rv, int position) {
        // A RecyclerView binds a row only after its data arrives and a layout pass runs, so the
        // helper waits until the holder exists instead of reading a null one.
        assertTrue(AppRun.until(() -> rv.findViewHolderForAdapterPosition(position) != null, 30));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarRankingAndTeamOfTheCurrentTeam() {
        AppRun.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, NewsTest.firstRun()).setup().get();

        // Calendar: the next match first, then the others; only a played match opens its detail
        View calendar = entry(main, R.id.tvCalendear);
        // The header names the team's league. The list holds 5 matches, and row 0 is the next
        // match, marked by its visible label.
        assertEquals("Serie C - Girone B", text(calendar, R.id.tvTeamDescription));
        RecyclerView matches = calendar.findViewById(R.id.rvCalendar);
        View next = row(matches, 0);
        assertEquals(5, matches.getAdapter().getItemCount());
        assertEquals("Virtus Mare", text(next, R.id.tvHomeTeamName));
        assertEquals(View.VISIBLE, next.findViewById(R.id.tvLabelNextMatch).getVisibility());
        // a match not yet played whose scores are null keeps its score blank
        CalendarAdapter unplayed = new CalendarAdapter(main, new ArrayList<>(List.of(new Gson().fromJson("{\"homeName\":\"Club FC\"}", Match.class))));
        CalendarAdapter.CalendarViewHolder holder = unplayed.onCreateViewHolder(matches, 0);
        unplayed.onBindViewHolder(holder, 0);
        assertEquals("", holder.tvScore.getText().toString());
        // Tapping the next match, not yet played, starts nothing. Row 1 is a played match and
        // starts MatchDetailActivity with its match_id.
        next.findViewById(R.id.llParentContainer).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        row(matches, 1).findViewById(R.id.llParentContainer).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1101", open.getStringExtra("match_id"));
        MatchDetailActivity match = Robolectric.buildActivity(MatchDetailActivity.class, open).setup().get();
        assertTrue(AppRun.until(() -> match.findViewById(R.id.llMainContent).getVisibility() == View.VISIBLE, 30));
        // The score is read through the decor view because text() takes a parent view. The no-info
        // label stays hidden when the match has data.
        assertEquals("3 - 0", text(match.getWindow().getDecorView(), R.id.tvScore));
        assertEquals(View.GONE, match.findViewById(R.id.tvNoInfo).getVisibility());

        // Ranking: best first; a tap folds the row's second line
        RecyclerView ranking = entry(main, R.id.tvRanking).findViewById(R.id.rvRanking);
        View first = row(ranking, 0);
        assertEquals(6, ranking.getAdapter().getItemCount());
        assertEquals("1.", text(first, R.id.tvRanking));
        assertEquals("Sporting Est", text(first, R.id.tvName));
        assertEquals("7", text(first, R.id.tvPoints));
        assertEquals("3", text(first, R.id.tvPlayed));
        // Only the state after one tap is checked: the row's second line is gone.
        first.findViewById(R.id.llParentContainer).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.rlSecondRowContainer).getVisibility());

        // Team: each role's header across the grid, then its players
        RecyclerView team = entry(main, R.id.tvTeam).findViewById(R.id.rvItems);
        // The 12 items mix role headers and players. Positions 0 and 3 are headers; position 1 is
        // a player whose birth date shows as day/month/year.
        assertEquals("Portieri", text(row(team, 0), R.id.tvRoleName));
        assertEquals(12, team.getAdapter().getItemCount());
        assertEquals("Bianchi", text(row(team, 1), R.id.tvLastName));
        assertEquals("12/03/1995", text(row(team, 1), R.id.tvBirthDate));
        assertEquals("Difensori", text(row(team, 3), R.id.tvRoleName));
        // Headers take a span of 2 and players a span of 1, so each role's header sits on its own
        // line across the grid.
        GridLayoutManager grid = (GridLayoutManager) team.getLayoutManager();
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void aLoadInterruptedByLeavingIsMadeAgainOnReturn() {
        AppRun.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, NewsTest.firstRun()).setup();
        // Each pair is a drawer entry and the list it fills. The pause and resume right after
        // opening interrupt that section's load, which must be made again for the adapter to be
        // set.
        int[][] sections = {{R.id.tvCalendear, R.id.rvCalendar}, {R.id.tvRanking, R.id.rvRanking}};
        for (int[] section : sections) {
            RecyclerView rv = entry(controller.get(), section[0]).findViewById(section[1]);
            controller.pause().resume();
            assertTrue(AppRun.until(() -> rv.getAdapter() != null, 30));
        }
        // The same must hold for a match detail opened directly with a match id that exists in
        // this data.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MatchDetailActivity.class).putExtra("match_id", "1101");
        ActivityController<MatchDetailActivity> match = Robolectric.buildActivity(MatchDetailActivity.class, open).setup();
        match.pause().resume();
        assertTrue(AppRun.until(() -> match.get().findViewById(R.id.llMainContent).getVisibility() == View.VISIBLE, 30));
    }

    @Test
    public void aSquadWithSeveralTeamsShowsThePickedTeam() {
        AppRun.start();
        Intent start = NewsTest.firstRun();
        // the youth squad chosen as ChooseTeamActivity stores it: the squad, and no team when it has several
        Context ctx = RuntimeEnvironment.getApplication();
        // Index 1 of the stored squads is taken as the youth squad. With the current team null,
        // the drawer lists the squad's teams as labels, and child 1 is expected to be Under 17.
        Squad youth = new Gson().fromJson(Preferences.getSquads(ctx), Squad[].class)[1];
        Preferences.setCurrentSquad(ctx, new Gson().toJson(youth));
        Preferences.setCurrentTeam(ctx, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();

        main.findViewById(R.id.ivOpenDrawer).performClick();
        ViewGroup labels = main.findViewById(R.id.llTeamsContainer);
        assertEquals("Under 17", ((TextView) labels.getChildAt(1)).getText().toString());
        // Tapping a label puts the picked team's grouped info in flTeamGroupedInfo. Its roster has
        // 4 items starting with Difensori, so only the roles this team has get headers.
        labels.getChildAt(1).performClick();
        assertTrue(AppRun.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.flTeamGroupedInfo) != null, 5));
        RecyclerView team = main.getSupportFragmentManager().findFragmentById(R.id.flTeamGroupedInfo).getView().findViewById(R.id.rvItems);
        assertEquals("Difensori", text(row(team, 0), R.id.tvRoleName));
        assertEquals("Marini", text(row(team, 1), R.id.tvLastName));
        assertEquals(4, team.getAdapter().getItemCount());

        // The bottom menu swaps the same container to CalendarFragment, which shows the single
        // match of the picked team.
        NewsTest.content(main).findViewById(R.id.rlBottomMenuCalendar).performClick();
        assertTrue(AppRun.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.flTeamGroupedInfo) instanceof CalendarFragment, 5));
        RecyclerView matches = main.getSupportFragmentManager().findFragmentById(R.id.flTeamGroupedInfo).getView().findViewById(R.id.rvCalendar);
        assertEquals("Club FC U17", text(row(matches, 0), R.id.tvHomeTeamName));
        assertEquals(1, matches.getAdapter().getItemCount());
    }

    @Test
    public void aFailedCallShowsTheGenericError() {
        AppRun.start();
        Intent start = NewsTest.firstRun();
        // a stored team the club no longer has: the backend answers 404
        Preferences.setCurrentTeam(RuntimeEnvironment.getApplication(), "{\"teamID\":\"19\",\"name\":\"Juniores\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // The ranking call fails, so the popup shows the oops string and the list is left without
        // an adapter.
        View ranking = entry(main, R.id.tvRanking);
        assertTrue(AppRun.until(() -> NewsTest.shows(ranking.findViewById(R.id.rlPopupDialog), R.string.oops), 30));
        assertNull(((RecyclerView) ranking.findViewById(R.id.rvRanking)).getAdapter());
    }

    @Test
    public void anUnknownMatchShowsTheGenericError() {
        AppRun.start();
        // Only the side effects of firstRun are needed here; the intent it returns is not used.
        NewsTest.firstRun();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MatchDetailActivity.class).putExtra("match_id", "9999");
        MatchDetailActivity match = Robolectric.buildActivity(MatchDetailActivity.class, open).setup().get();
        assertTrue(AppRun.until(() -> NewsTest.shows(match.findViewById(R.id.rlPopupDialog), R.string.oops), 30));
        // Besides the error popup, the main content must stay hidden so that no half-filled detail
        // shows.
        assertEquals(View.GONE, match.findViewById(R.id.llMainContent).getVisibility());
    }
}
