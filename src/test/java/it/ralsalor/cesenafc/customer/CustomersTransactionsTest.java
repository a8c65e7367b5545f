package it.ralsalor.cesenafc.customer;

import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.offline;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.pull;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.Response;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomersTransactionsTest {
    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    /** The merchant's 12 sales: a first page of 10, the rest on scroll, the first page again on a pull. */
    @Test
    public void listPagesOnScrollAndRefreshes() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "bar.centrale@example.com", "Centrale1940");
        CustomersTransactionsActivity screen = Robolectric.buildActivity(CustomersTransactionsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvTransactions);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        assertFalse(AppRun.until(() -> rows(list) > 10, 1));

        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));
        list.scrollToPosition(11);
        assertTrue(AppRun.until(() -> list.findViewHolderForAdapterPosition(11) != null, 5));

        pull(screen.findViewById(R.id.srlTransactions));
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));
    }

    /**
     * Paused and resumed while a pull loads the first page, the screen still gets it. A page that
     * fails or is made offline is asked for again by the next scroll; a pull that fails, is
     * answered without a list or is made offline stops its spinner, and a pull after an answer
     * without a list does not crash.
     */
    @Test
    public void pauseFailuresAndEmptyAnswersEndTheirWait() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "bar.centrale@example.com", "Centrale1940");
        ActivityController<CustomersTransactionsActivity> run = Robolectric.buildActivity(CustomersTransactionsActivity.class).setup();
        CustomersTransactionsActivity screen = run.get();
        RecyclerView list = screen.findViewById(R.id.rvTransactions);
        SwipeRefreshLayout srl = screen.findViewById(R.id.srlTransactions);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        pull(srl);
        run.pause().resume();
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));

        offline(screen, () -> list.scrollToPosition(9));
        list.scrollToPosition(0);
        AppRun.settle();
        AppRun.backendSettings("{\"salesUnavailable\":true}");
        list.scrollToPosition(9);
        AppRun.settle();
        AppRun.backendSettings("{\"salesUnavailable\":false}");
        list.scrollToPosition(0);
        AppRun.settle();
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));

        AppRun.backendSettings("{\"salesUnavailable\":true}");
        pull(srl);
        AppRun.settle();
        assertFalse(srl.isRefreshing());
        AppRun.backendSettings("{\"salesUnavailable\":false}");

        pull(srl);
        screen.onSuccess(new Response<>(200), 0);
        assertFalse(srl.isRefreshing());
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(srl);
        assertFalse(srl.isRefreshing());
    }

    /** A row bound again to a sale without amount and cashback shows neither, not the earlier sale's. */
    @Test
    public void rowWithoutAmountsShowsNone() {
        Context ctx = RuntimeEnvironment.getApplication();
        CustomersTransactionsAdapter adapter = new CustomersTransactionsAdapter(ctx, new ArrayList<>(Arrays.asList(
                new CustomerTransaction(1, null, null, 12.5, 5.0, 0.63, null), new CustomerTransaction(2, null, null, null, null, null, null))));
        CustomersTransactionsAdapter.TransactionsViewHolder row = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", row.tvAmount.getText().toString());
        assertEquals("", row.tvCashbackAmount.getText().toString());
    }
}
