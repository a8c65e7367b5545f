/*
 * Robolectric tests drive the merchants screen against the test backend that AppRun starts, logged
 * in as a subscriber. Each test answers the screen's location request by hand with answer(), then
 * checks the list: a first page of 10, the rest on scroll, search, pull-to-refresh, recovery after
 * offline or failing pages, and the merchant detail. The rows, pull, offline and next helpers come
 * from CashbackSubscriberTest. The tests answer the location request again after each pull.
 */
package it.ralsalor.cesenafc.merchant;

import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.next;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.offline;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.pull;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.Response;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MerchantsTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that switch the backend's merchantsUnavailable
        // flag through backendSettings.
        AppRun.backendReset();
    }

    /**
     * Index i of DENIED or GRANTED is the result for LOCATION[i], so the three arrays keep the
     * same length and order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * Location denied: the 12 active merchants by name without distances, 10 then the rest on
     * scroll; a search by province and by category; a pull reloads; a tap opens the merchant.
     */
    @Test
    public void listSearchPagingRefreshAndDetail() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
        MerchantsActivity screen = Robolectric.buildActivity(MerchantsActivity.class).setup().get();
        // The screen asks for location as soon as it is set up, with request code 100; answer()
        // replies with that same code.
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        answer(screen, DENIED);
        RecyclerView list = screen.findViewById(R.id.rvMerchants);
        TextView count = screen.findViewById(R.id.tvMerchantsCount);
        // Waiting for row 0's holder as well as the count matters because name() reads the holder
        // and would fail on null before layout.
        assertTrue(AppRun.until(() -> rows(list) == 10 && list.findViewHolderForAdapterPosition(0) != null, 20));
        assertEquals("12 " + screen.getString(R.string.merchants_found), count.getText().toString());
        assertEquals("Bar Centrale", name(list, 0));
        assertEquals("Bar", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCategory)).getText().toString());
        // With location denied there is no position to measure from, so the distance view is
        // hidden.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDistance).getVisibility());
        // A false result after one second shows that no second page is asked for until the user
        // scrolls.
        assertFalse(AppRun.until(() -> rows(list) > 10, 1));
        // Reaching the last row of the first page (position 9) loads the other 2 merchants: 10 + 2
        // = 12.
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));

        EditText search = screen.findViewById(R.id.etSearch);
        search.setText("rimini");
        // The keyboard's search action is what starts the query; setting the text alone does not.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.until(() -> rows(list) == 2 && list.findViewHolderForAdapterPosition(1) != null, 20));
        assertEquals("Gelateria Marina", name(list, 0));
        assertEquals("Osteria del Borgo", name(list, 1));
        search.setText("ristorante");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the header count is checked for the category search, so its rows need not be laid
        // out.
        assertTrue(AppRun.until(() -> count.getText().toString().startsWith("3 "), 20));

        // Clearing the field first makes the pull reload the full list rather than the last
        // search.
        search.setText("");
        pull(screen.findViewById(R.id.srlMerchants));
        answer(screen, DENIED);
        assertTrue(AppRun.until(() -> rows(list) == 10 && list.findViewHolderForAdapterPosition(0) != null, 20));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // next() skips any other started activities and returns the intent for the detail screen.
        MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, next(screen, MerchantDetailActivity.class)).setup().get();
        assertEquals("Bar Centrale", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Piazza del Popolo, 1", ((TextView) detail.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("0547 100001", ((TextView) detail.findViewById(R.id.tvTelephone)).getText().toString());
        assertEquals("12 transazioni", ((TextView) detail.findViewById(R.id.tvTransactionsCount)).getText().toString());
    }

    /**
     * Paused and resumed while the first page loads, the screen still gets it. A page that fails or
     * is made offline is asked for again by the next scroll; a pull that fails or is made offline
     * stops its spinner, and a search after an answer without a list does not crash.
     */
    @Test
    public void pauseFailuresAndEmptyAnswersEndTheirWait() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
        ActivityController<MerchantsActivity> run = Robolectric.buildActivity(MerchantsActivity.class).setup();
        MerchantsActivity screen = run.get();
        answer(screen, DENIED);
        // Pausing and resuming while the first page is still loading must not lose it.
        run.pause().resume();
        RecyclerView list = screen.findViewById(R.id.rvMerchants);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));

        // The page asked for offline is not appended; scrolling back to 0 and down to 9 asks for
        // it again, first while the backend fails, then once it answers, which brings the list to
        // 12.
        offline(screen, () -> list.scrollToPosition(9));
        list.scrollToPosition(0);
        AppRun.settle();
        AppRun.backendSettings("{\"merchantsUnavailable\":true}");
        list.scrollToPosition(9);
        AppRun.settle();
        AppRun.backendSettings("{\"merchantsUnavailable\":false}");
        list.scrollToPosition(0);
        AppRun.settle();
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));

        SwipeRefreshLayout srl = screen.findViewById(R.id.srlMerchants);
        AppRun.backendSettings("{\"merchantsUnavailable\":true}");
        pull(srl);
        answer(screen, DENIED);
        AppRun.settle();
        // A failed pull must end the spinner, or the list could not be pulled again.
        assertFalse(srl.isRefreshing());
        AppRun.backendSettings("{\"merchantsUnavailable\":false}");

        // An answer of 200 without a list is fed in directly; the next search must still load 10
        // rows.
        screen.onSuccess(new Response<>(200), 0);
        ((EditText) screen.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
        // The connection is not given back here, so the pull is checked straight away with no
        // network.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(srl);
        answer(screen, DENIED);
        assertFalse(srl.isRefreshing());
    }

    /** Location granted with the GPS on but no position known yet: the list still loads. */
    @Test
    public void grantedWithoutPositionLoads() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
        MerchantsActivity screen = Robolectric.buildActivity(MerchantsActivity.class).setup().get();
        shadowOf(screen.getApplication()).grantPermissions(LOCATION);
        // GPS is on, but no last known location is set, so the screen has a permission and no
        // position.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        answer(screen, GRANTED);
        RecyclerView list = screen.findViewById(R.id.rvMerchants);
        assertTrue(AppRun.until(() -> rows(list) == 10, 20));
    }

    /** The user answers the location request: the answer reaches the activity as the system delivers it. */
    private static void answer(Activity screen, int[] results) {
        // These are the extra keys that Activity reads when it dispatches a permission result.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is not public API, hence reflection; the code 100 must
        // match the screen's request.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 100), ClassParameter.from(Intent.class, answer));
    }

    /**
     * The caller must first wait for the holder at this position, which is null until the row is
     * laid out.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvName)).getText().toString();
    }
}
