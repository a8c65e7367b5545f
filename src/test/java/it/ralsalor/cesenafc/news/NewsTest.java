/*
 * Drives the news screens end to end under Robolectric, against the backend that AppRun starts. It
 * covers the paged list inside MainActivity, pull to refresh, and the detail screen with its
 * related news, match link and share. It also covers the failure paths. Each test starts the
 * backend and gets MainActivity's start intent from firstRun, so the squads step is done first. It
 * then finds the list and its refresh layout in the fragment view that content returns. tearDown
 * resets the backend so that settings a test changes do not carry into the next test.
 */
package it.ralsalor.cesenafc.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.calendar.MatchDetailActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    /** The intent SquadsActivity opens MainActivity with, after it has loaded and stored the squads (first run). */
    public static Intent firstRun() {
        // setup runs the whole create-start-resume cycle, so the squads load begins at once.
        // getNextStartedActivity then consumes the started intent, so a later peek on this
        // activity finds nothing.
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        return shadowOf(squads).getNextStartedActivity();
    }

    /** The view of the fragment MainActivity shows in flContent. */
    public static View content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
    }

    /** Whether a TextView under root (a snackbar host) shows the string res. */
    public static boolean shows(View root, int res) {
        return AppRun.texts(root).contains(root.getContext().getString(res));
    }

    /**
     * A list that has no adapter yet counts as empty instead of failing, so waits can poll before
     * the first load ends.
     */
    private static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    private static void drag(View v, float fromY, float toY) {
        // All events share one time base t: DOWN at t, ten MOVEs 10 ms apart, and UP at t + 120,
        // all at x = 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Each MOVE covers a tenth of the distance. For fromY 20 and toY 420 the steps are 60,
            // 100 and so on up to 420 at i = 10, so the last MOVE already reaches the end point
            // before UP.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void newsPagesRefreshesAndOpensTheDetail() {
        AppRun.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, firstRun()).setup();
        MainActivity main = controller.get();
        // leaving while the news load, and later a page load, runs: each is made again on return
        controller.pause().resume();
        RecyclerView rv = content(main).findViewById(R.id.rvNews);
        SwipeRefreshLayout srl = content(main).findViewById(R.id.srlNews);
        // the first page is on screen once its cards have their images (before, empty cards may pull the next page)
        assertTrue(AppRun.until(() -> rv.getChildCount() > 0 && rv.getChildAt(0).getHeight() > 0, 30));

        // pull to refresh: the user's drag, then the app's listener as SwipeRefreshLayout calls it when its spinner
        // animation ends (view animations do not run here)
        drag(srl, 20, 420);
        // The drag alone only starts the spinner; the refresh itself runs once the listener is
        // called on the next line.
        assertTrue(srl.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        // A refresh shows only the first page, 5 items, and the spinner must stop once that page
        // is in.
        assertTrue(AppRun.until(() -> count(rv) == 5 && !srl.isRefreshing(), 30));
        // The condition never holds, so this call only lets pending work run for its whole limit.
        // The next assertion then catches a second page pulled in after the refresh.
        AppRun.until(() -> false, 1);
        assertEquals(5, count(rv));

        // Scrolling far past the end asks for the next page. Pausing right after checks that a
        // page load cut off by leaving is made again on resume, and the list grows from 5 to 7.
        rv.scrollBy(0, 100000);
        controller.pause().resume();
        assertTrue(AppRun.until(() -> count(rv) == 7, 30));
        // A second scroll to the end at 7 items must not add more, which the idle wait and
        // assertion below confirm.
        rv.scrollBy(0, 100000);
        AppRun.until(() -> false, 1);
        assertEquals(7, count(rv));

        rv.scrollToPosition(0);
        // Position 0 must be bound again after the jump before its image can be tapped.
        AppRun.until(() -> rv.findViewHolderForAdapterPosition(0) != null, 5);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivImg).performClick();
        // The tap's intent is read back from the shadow instead of being started, then used to
        // build the detail by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("101", open.getStringExtra("news_id"));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        // The detail shows rlMainContent only after its load ends, so waiting on its visibility
        // covers the whole request.
        assertTrue(AppRun.until(() -> detail.findViewById(R.id.rlMainContent).getVisibility() == View.VISIBLE, 30));
        assertEquals("Vittoria in rimonta contro l'Atletico Nord", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        // The body reaches the WebView through loadDataWithBaseURL, which the shadow records.
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data.contains("Due a uno in rimonta"));

        // the related news (same tag) and their taps
        RecyclerView related = detail.findViewById(R.id.rvRelatedNews);
        // The related items are the news that share the detail's tag. Two are expected here, and
        // tapping the first opens its own detail with id 104.
        assertTrue(AppRun.until(() -> related.findViewHolderForAdapterPosition(0) != null, 10));
        assertEquals(2, count(related));
        related.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivImg).performClick();
        Intent relatedOpen = shadowOf(detail).getNextStartedActivity();
        assertEquals("104", relatedOpen.getStringExtra("news_id"));
        NewsDetailActivity second = Robolectric.buildActivity(NewsDetailActivity.class, relatedOpen).setup().get();
        assertTrue(AppRun.until(() -> second.findViewById(R.id.rlMainContent).getVisibility() == View.VISIBLE, 30));
        assertEquals("Pareggio in trasferta con lo Sporting Est", ((TextView) second.findViewById(R.id.tvTitle)).getText().toString());

        // the match link
        assertEquals("2 - 1", ((TextView) detail.findViewById(R.id.tvScore)).getText().toString());
        detail.findViewById(R.id.llMatch).performClick();
        Intent matchOpen = shadowOf(detail).getNextStartedActivity();
        assertEquals("1103", matchOpen.getStringExtra("match_id"));
        MatchDetailActivity match = Robolectric.buildActivity(MatchDetailActivity.class, matchOpen).setup().get();
        assertTrue(AppRun.until(() -> match.findViewById(R.id.llMainContent).getVisibility() == View.VISIBLE, 30));
        assertEquals("Atletico Nord", ((TextView) match.findViewById(R.id.tvGuestTeamName)).getText().toString());

        // share
        detail.findViewById(R.id.ivShare).performClick();
        // Sharing wraps a plain send intent in a chooser, and the link to the news is the
        // EXTRA_TEXT of the inner intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.club.example/news/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedPageOrRefreshCanBeAskedAgain() throws Exception {
        AppRun.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstRun()).setup().get();
        RecyclerView rv = content(main).findViewById(R.id.rvNews);
        SwipeRefreshLayout srl = content(main).findViewById(R.id.srlNews);
        assertTrue(AppRun.until(() -> rv.getChildCount() > 0 && rv.getChildAt(0).getHeight() > 0, 30));
        // From here the backend fails news requests. The next page that the scroll below asks for
        // gets the generic error, and the footer spinner is hidden again.
        AppRun.backendSettings("{\"newsUnavailable\":true}");
        rv.scrollBy(0, 100000);
        assertTrue(AppRun.until(() -> shows(content(main).findViewById(R.id.rlPopupDialog), R.string.oops), 30));
        assertEquals(View.GONE, content(main).findViewById(R.id.pbFooter).getVisibility());
        AppRun.backendSettings("{\"newsUnavailable\":false}");
        // Moving up a little and back to the end reaches the end of the list anew, which asks for
        // the failed page again now that the backend answers.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100000);
        assertTrue(AppRun.until(() -> count(rv) == 7, 30));

        // The refresh then fails too. The only check is that the spinner stops, so the user can
        // pull again.
        AppRun.backendSettings("{\"newsUnavailable\":true}");
        rv.scrollToPosition(0);
        AppRun.until(() -> rv.findViewHolderForAdapterPosition(0) != null, 5);
        drag(srl, 20, 420);
        assertTrue(srl.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        assertTrue(AppRun.until(() -> !srl.isRefreshing(), 30));
    }

    /** A recycled row bound to a news whose image fails shows that news, in both lists. */
    @Test
    public void aRowWhoseImageFailsShowsItsOwnNews() {
        AppRun.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, firstRun()).setup().get();
        RecyclerView rv = content(main).findViewById(R.id.rvNews);
        assertTrue(AppRun.until(() -> rv.getLayoutManager() != null, 30));
        // The two items differ only in id, title and image URL. Per the test's note, the second
        // image is the one that fails.
        ArrayList<News> items = new Gson().fromJson("[{\"newsID\":\"1\",\"title\":\"Uno\",\"imageUrl\":\"https://api.club.example/images/photo.png\"},"
                + "{\"newsID\":\"2\",\"title\":\"Due\",\"imageUrl\":\"https://api.club.example/images/none.png\"}]", new TypeToken<ArrayList<News>>() {}.getType());
        // Both adapters get the same checks, and NewsAdapter's third argument is passed as it
        // stands.
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : List.of(new NewsAdapter(main, items, "1"), new RelatedNewsAdapter(main, items))) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, 1);
            TextView title = holder.itemView.findViewById(R.id.tvTitle);
            // Binding one holder first to item 0 and then to item 1 copies what recycling does.
            // The title must end on the second news, so a late result from the first binding's
            // image must not write over it.
            adapter.onBindViewHolder(holder, 0);
            assertTrue(AppRun.until(() -> "Uno".contentEquals(title.getText()), 30));
            adapter.onBindViewHolder(holder, 1);
            assertTrue(AppRun.until(() -> "Due".contentEquals(title.getText()), 30));
        }
    }

    @Test
    public void noConnectionShowsItsSnackbar() {
        AppRun.start();
        Intent start = firstRun();
        // The active network is removed only after firstRun, so the squads step has already
        // finished while connected.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        View popup = content(main).findViewById(R.id.rlPopupDialog);
        assertTrue(AppRun.until(() -> shows(popup, R.string.no_internet_connection), 10));
        // With no connection the list never gets an adapter.
        assertNull(((RecyclerView) content(main).findViewById(R.id.rvNews)).getAdapter());
    }

    @Test
    public void unknownNewsShowsTheGenericError() throws Exception {
        AppRun.start();
        firstRun();
        // For an id the backend does not know, the detail shows the generic error and keeps its
        // main content hidden.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news_id", "999");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        assertTrue(AppRun.until(() -> shows(detail.findViewById(R.id.rlPopupDialog), R.string.oops), 30));
        assertEquals(View.GONE, detail.findViewById(R.id.rlMainContent).getVisibility());

        // an answer with no news item: the same error, and the progress dialog goes
        AppRun.messageGone();
        // With this setting, the answer for a known id carries no news item. The error must be the
        // same, and the progress dialog must be dismissed.
        AppRun.backendSettings("{\"newsWithoutItem\":true}");
        open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news_id", "101");
        NewsDetailActivity empty = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        assertTrue(AppRun.until(() -> shows(empty.findViewById(R.id.rlPopupDialog), R.string.oops), 30));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
