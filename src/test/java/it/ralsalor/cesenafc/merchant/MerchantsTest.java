package it.ralsalor.cesenafc.merchant;

import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.next;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.pull;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MerchantsTest {
    @After
    public void tearDown() {
        AppRun.settle();
    }

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * Location denied: the 12 active merchants by name without distances, 10 then the rest on
     * scroll; a search by province and by category; a pull reloads; a tap opens the merchant.
     */
    @Test
    public void listSearchPagingRefreshAndDetail() throws Exception {
        AppRun.start();
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
        MerchantsActivity screen = Robolectric.buildActivity(MerchantsActivity.class).setup().get();
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        deny(screen);
        RecyclerView list = screen.findViewById(R.id.rvMerchants);
        TextView count = screen.findViewById(R.id.tvMerchantsCount);
        assertTrue(AppRun.until(() -> rows(list) == 10 && list.findViewHolderForAdapterPosition(0) != null, 20));
        assertEquals("12 " + screen.getString(R.string.merchants_found), count.getText().toString());
        assertEquals("Bar Centrale", name(list, 0));
        assertEquals("Bar", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCategory)).getText().toString());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDistance).getVisibility());
        assertFalse(AppRun.until(() -> rows(list) > 10, 1));
        list.scrollToPosition(9);
        assertTrue(AppRun.until(() -> rows(list) == 12, 20));

        EditText search = screen.findViewById(R.id.etSearch);
        search.setText("rimini");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.until(() -> rows(list) == 2 && list.findViewHolderForAdapterPosition(1) != null, 20));
        assertEquals("Gelateria Marina", name(list, 0));
        assertEquals("Osteria del Borgo", name(list, 1));
        search.setText("ristorante");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.until(() -> count.getText().toString().startsWith("3 "), 20));

        search.setText("");
        pull(screen.findViewById(R.id.srlMerchants));
        deny(screen);
        assertTrue(AppRun.until(() -> rows(list) == 10 && list.findViewHolderForAdapterPosition(0) != null, 20));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, next(screen, MerchantDetailActivity.class)).setup().get();
        assertEquals("Bar Centrale", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Piazza del Popolo, 1", ((TextView) detail.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("0547 100001", ((TextView) detail.findViewById(R.id.tvTelephone)).getText().toString());
        assertEquals("12 transazioni", ((TextView) detail.findViewById(R.id.tvTransactionsCount)).getText().toString());
    }

    /** The user denies the location: the answer reaches the activity as the system delivers it. */
    private static void deny(Activity screen) {
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", DENIED);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 100), ClassParameter.from(Intent.class, answer));
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvName)).getText().toString();
    }
}
