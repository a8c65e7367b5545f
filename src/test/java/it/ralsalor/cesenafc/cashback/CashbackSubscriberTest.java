package it.ralsalor.cesenafc.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.merchant.MerchantsActivity;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CashbackSubscriberTest {

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    /**
     * From the profile tab: the cashback info, then the credit with the latest purchases and
     * receipts; the payout row asks for the whole credit, after which the row is gone.
     */
    @Test
    public void creditReceiptsAndPayoutFromTheProfileTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llProfile).performClick();
        assertTrue(AppRun.until(() -> main.findViewById(R.id.rlContent) != null && main.findViewById(R.id.rlContent).isShown(), 20));
        String credit = new DecimalFormat("0.00").format(28.49);
        assertEquals(credit, ((TextView) main.findViewById(R.id.tvYourMoneyBoxValue)).getText().toString());

        main.findViewById(R.id.flAskInfo).performClick();
        CashbackInfoActivity info = Robolectric.buildActivity(CashbackInfoActivity.class, next(main, CashbackInfoActivity.class)).setup().get();
        info.findViewById(R.id.bClose).performClick();
        assertTrue(info.isFinishing());

        main.findViewById(R.id.rlYourMoneyBox).performClick();
        ActivityController<CashbackSubscriberActivity> controller =
                Robolectric.buildActivity(CashbackSubscriberActivity.class, next(main, CashbackSubscriberActivity.class)).setup();
        CashbackSubscriberActivity screen = controller.get();
        assertTrue(AppRun.until(() -> screen.findViewById(R.id.svContainer).isShown(), 20));
        assertEquals("Mario Rossi", text(screen, R.id.tvName));
        assertEquals(credit, text(screen, R.id.tvAmount));
        assertEquals("14", text(screen, R.id.tvYourPurchases));
        assertEquals(3, ((ListView) screen.findViewById(R.id.lvTransactions)).getAdapter().getCount());
        assertEquals(1, ((ListView) screen.findViewById(R.id.lvReceipts)).getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.rlAccreditation).isShown());

        screen.findViewById(R.id.rlAccreditation).performClick();
        AccreditationActivity payout = Robolectric.buildActivity(AccreditationActivity.class, next(screen, AccreditationActivity.class)).setup().get();
        assertEquals(credit, text(payout, R.id.tvAmount));
        assertEquals("CL0001001", text(payout, R.id.tvClubNumber));
        tapOffline(payout, R.id.bRequire);
        payout.findViewById(R.id.bRequire).performClick();
        assertTrue(AppRun.until(() -> popup(payout).contains(payout.getString(R.string.operation_completed_successfully)), 20));
        assertTrue(AppRun.until(payout::isFinishing, 20));

        controller.pause().resume();
        assertTrue(AppRun.until(() -> ((ListView) screen.findViewById(R.id.lvReceipts)).getAdapter().getCount() == 2, 20));
        assertEquals(new DecimalFormat("0.00").format(0), text(screen, R.id.tvAmount));
        assertFalse(screen.findViewById(R.id.rlAccreditation).isShown());

        // a row reused for a purchase or a receipt without amounts shows none, not the earlier row's
        ListView sales = screen.findViewById(R.id.lvTransactions), receipts = screen.findViewById(R.id.lvReceipts);
        ((Transaction) sales.getAdapter().getItem(1)).setAmount(null);
        ((Transaction) sales.getAdapter().getItem(1)).setCashbackAmount(null);
        ((Receipts) receipts.getAdapter().getItem(1)).setAmount(null);
        assertEquals("", amounts(sales.getAdapter().getView(1, sales.getAdapter().getView(0, null, sales), sales)));
        assertEquals("", amounts(receipts.getAdapter().getView(1, receipts.getAdapter().getView(0, null, receipts), receipts)));
    }

    /** The purchases row: the first page of 10, the rest on scroll, the first page again on a pull; both again after no connection. */
    @Test
    public void purchasesPageOnScrollAndRefresh() throws Exception {
        CashbackSubscriberActivity screen = Robolectric.buildActivity(CashbackSubscriberActivity.class).setup().get();
        assertTrue(AppRun.until(() -> screen.findViewById(R.id.svContainer).isShown(), 20));
        screen.findViewById(R.id.rlStores).performClick();
        assertNotNull(next(screen, MerchantsActivity.class));
        screen.findViewById(R.id.rlPurchases).performClick();
        TransactionsActivity purchases = Robolectric.buildActivity(TransactionsActivity.class, next(screen, TransactionsActivity.class)).setup().get();
        RecyclerView list = purchases.findViewById(R.id.rvTransactions);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        assertFalse(AppRun.until(() -> rows(list) > 10, 1));

        // a page asked with no connection is asked again on the next scroll
        offline(purchases, () -> list.scrollToPosition(9));
        list.scrollBy(0, -list.getHeight());
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 14, 20));
        list.scrollToPosition(13);
        assertTrue(AppRun.until(() -> list.findViewHolderForAdapterPosition(13) != null, 5));

        // a pull with no connection stops its spinner, so the list can be pulled again
        SwipeRefreshLayout srl = purchases.findViewById(R.id.srlTransactions);
        offline(purchases, () -> pull(srl));
        assertFalse(srl.isRefreshing());
        pull(srl);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 14, 20));

        // a holder reused for a purchase without amounts shows none
        ArrayList<Transaction> items = ReflectionHelpers.getField(purchases, "transactions");
        items.get(13).setAmount(null);
        items.get(13).setCashbackAmount(null);
        TransactionsAdapter.TransactionsViewHolder holder = (TransactionsAdapter.TransactionsViewHolder) list.findViewHolderForAdapterPosition(9);
        ((TransactionsAdapter) list.getAdapter()).onBindViewHolder(holder, 13);
        assertEquals("", amounts(holder.itemView));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The amount and the cashback that a row shows (a receipt's row has no cashback). */
    private static String amounts(View row) {
        TextView cashback = row.findViewById(R.id.tvCashbackAmount);
        return ((TextView) row.findViewById(R.id.tvAmount)).getText() + (cashback == null ? "" : cashback.getText().toString());
    }

    /** The rows a RecyclerView's adapter holds (0 without an adapter). */
    public static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** What the widget does when the user pulls the list down: its listener's onRefresh. */
    public static void pull(SwipeRefreshLayout srl) {
        srl.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
    }

    /** The texts of the snackbars shown in the screen's rlPopupDialog. */
    public static String popup(Activity screen) {
        return String.join("\n", AppRun.texts(screen.findViewById(R.id.rlPopupDialog)));
    }

    /** Taps the button with no connection: the snackbar tells so and the button is back for a retry. */
    public static void tapOffline(Activity screen, int button) {
        offline(screen, () -> screen.findViewById(button).performClick());
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
    }

    /** Takes the step with no connection until the snackbar tells so, then gives the connection back. */
    public static void offline(Activity screen, Runnable step) {
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        step.run();
        assertTrue(AppRun.until(() -> popup(screen).contains(screen.getString(R.string.no_internet_connection)), 10));
        shadowOf(cm).setActiveNetworkInfo(network);
        AppRun.messageGone();
    }

    /** The next activity this screen started that is of the given class, or null. */
    public static Intent next(Activity screen, Class<?> of) {
        for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(of.getName())) return i;
        }
        return null;
    }

}
