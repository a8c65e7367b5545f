/*
 * Drives SquadsActivity, which loads the club's squads and then starts MainActivity, against
 * backend settings switched per test through AppRun. The tests cover a failed load and its retry,
 * a load cut off by pause and resume, and an empty squad list. Each test ends by resetting the
 * backend settings so that no flag carries over into the next test.
 */
package it.ralsalor.cesenafc.squads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.ranking.RankingFragment;
import it.ralsalor.cesenafc.utils.Preferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SquadsActivityTest {
    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
        // With squads unavailable the load must fail: the retry button shows, the progress bar
        // hides, no next screen starts and nothing is stored in Preferences.
        AppRun.backendSettings("{\"squadsUnavailable\":true}");
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        View retry = squads.findViewById(R.id.bTryAgain);
        assertTrue(AppRun.until(() -> retry.getVisibility() == View.VISIBLE, 15));
        assertEquals(squads.getString(R.string.loading_your_squad_error),
                ((TextView) squads.findViewById(R.id.tvLoadingDescription)).getText().toString());
        assertEquals(View.GONE, squads.findViewById(R.id.pbLoading).getVisibility());
        assertNull(shadowOf(squads).getNextStartedActivity());
        assertNull(Preferences.getSquads(squads));

        // Turning the flag off before the click makes the retry succeed. The progress bar shows
        // again at once, then MainActivity starts and the squad with squadID 1 becomes the current
        // squad.
        AppRun.backendSettings("{\"squadsUnavailable\":false}");
        retry.performClick();
        assertEquals(View.VISIBLE, squads.findViewById(R.id.pbLoading).getVisibility());
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 15));
        assertEquals(MainActivity.class.getName(), shadowOf(squads).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.getCurrentSquad(squads).contains("\"squadID\":\"1\""));
    }

    @Test
    public void aLoadInterruptedByLeavingIsMadeAgainOnReturn() {
        ActivityController<SquadsActivity> controller = Robolectric.buildActivity(SquadsActivity.class).setup();
        // Pausing right after setup interrupts the running load; on resume the load must be made
        // again and still reach the next screen.
        controller.pause().resume();
        assertTrue(AppRun.until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null, 15));
    }

    @Test
    public void aFirstStartNeedsASquadAndTakesOneWithoutTeams() throws Exception {
        // On a first start an empty squad list counts as a failure: the retry button shows and no
        // next screen starts, since there is no squad to store.
        AppRun.backendSettings("{\"squadsServed\":[]}");
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        View retry = squads.findViewById(R.id.bTryAgain);
        assertTrue(AppRun.until(() -> retry.getVisibility() == View.VISIBLE, 15));
        assertNull(shadowOf(squads).getNextStartedActivity());

        // A single squad with an empty teams array is accepted. No current team is stored, and
        // MainActivity must still open the Ranking section without one.
        AppRun.backendSettings("{\"squadsServed\":[{\"squadID\":\"1\",\"name\":\"Prima Squadra\",\"color\":\"B22222\",\"teams\":[]}]}");
        retry.performClick();
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 15));
        assertNull(Preferences.getCurrentTeam(squads));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(squads).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.tvRanking).performClick();
        assertTrue(AppRun.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof RankingFragment, 10));
    }
}
