/*
 * Robolectric tests of the merchant's side of cashback, with each test starting logged in as a
 * merchant. The first test reads the merchant's totals, then scans a customer card through
 * BarCodeTransactionActivity and saves a sale in SaveTransactionActivity. It hands the result back
 * to the paused merchant screen, checks the updated totals, and then logs in as the customer to
 * see the credit. The other tests cover refused cards, amount limits, a scan or save with no
 * connection, and a merchant whose service has ended. The helpers next, popup, offline and
 * tapOffline come from CashbackSubscriberTest.
 */
package it.ralsalor.cesenafc.cashback;

import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.next;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.offline;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.popup;
import static it.ralsalor.cesenafc.cashback.CashbackSubscriberTest.tapOffline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.customer.CustomersTransactionsActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import java.text.DecimalFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CashbackMerchantTest {

    /**
     * Expected amounts use two decimals with the default locale's separator, so 299.90 formats as
     * "299,90" under an Italian locale.
     */
    private final DecimalFormat precision = new DecimalFormat("0.00");

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // Each test starts signed in as this merchant; endedServiceGoesToSplashWithTrialExpired
        // logs in as a different one.
        AppRun.login(RuntimeEnvironment.getApplication(), "bar.centrale@example.com", "Centrale1940");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    /**
     * The merchant's totals; the scanned card's holder buys for 12,50 at the merchant's 10 %: the
     * sale is saved, the totals grow and the customer's credit grows by 1,25.
     */
    @Test
    public void scanVerifySaveAndTotals() throws Exception {
        ActivityController<CashbackMerchantActivity> controller = Robolectric.buildActivity(CashbackMerchantActivity.class).setup();
        CashbackMerchantActivity merchant = controller.get();
        assertTrue(AppRun.until(() -> merchant.findViewById(R.id.svContainer).isShown(), 20));
        assertEquals("Bar Centrale", text(merchant, R.id.tvName));
        // Totals before the sale; a 12,50 sale at 10 % turns them into 299.90 + 12.50 = 312.40 and
        // 19.99 + 1.25 = 21.24, with 12 clients becoming 13.
        assertEquals(precision.format(299.90) + " €", text(merchant, R.id.tvTotalAmount));
        assertEquals(precision.format(19.99), text(merchant, R.id.tvDebitAmount));
        assertEquals("12", text(merchant, R.id.tvTotalClients));
        merchant.findViewById(R.id.tvSeeDetail).performClick();
        assertEquals(CustomersTransactionsActivity.class.getName(), shadowOf(merchant).getNextStartedActivity().getComponent().getClassName());

        // The camera permission is granted before the tap so the tap goes on to the scanner
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        merchant.findViewById(R.id.bScanBarcode).performClick();
        Intent scan = next(merchant, BarCodeTransactionActivity.class);
        // The merchant screen is paused while the scanner and sale run, and resumed only after the
        // result is delivered, as the platform would do.
        controller.pause();
        BarCodeTransactionActivity scanner = Robolectric.buildActivity(BarCodeTransactionActivity.class, scan).setup().get();
        assertEquals("Bar Centrale", text(scanner, R.id.tvMerchantName));
        // Handled as if the camera had read a CODE_128 card; only the text is given, with no raw
        // bytes or points.
        scanner.handleResult(new Result("CL0001001", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(scanner::isFinishing, 20));

        // The intent the scanner started carries the card holder's data into the sale screen.
        SaveTransactionActivity sale = Robolectric.buildActivity(SaveTransactionActivity.class, next(scanner, SaveTransactionActivity.class)).setup().get();
        assertEquals("Mario Rossi", text(sale, R.id.tvBuyerName));
        // Typed digits fill from the cents, so "1250" reads "12,50".
        type(sale, "1250");
        assertEquals("12,50", text(sale, R.id.etAmount));
        sale.findViewById(R.id.bConfirm).performClick();
        // Enter in the amount field while the sale is being saved saves no second one
        sale.findViewById(R.id.etAmount).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppRun.until(sale::isFinishing, 20));
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());

        // Hands RESULT_OK for the scan intent back to the merchant screen, which then shows
        // transaction_saved and reloads its totals.
        shadowOf(merchant).receiveResult(scan, Activity.RESULT_OK, null);
        controller.resume();
        assertTrue(AppRun.until(() -> popup(merchant).contains(merchant.getString(R.string.transaction_saved)), 20));
        assertTrue(AppRun.until(() -> text(merchant, R.id.tvTotalClients).equals("13"), 20));
        assertEquals(precision.format(312.40) + " €", text(merchant, R.id.tvTotalAmount));
        assertEquals(precision.format(21.24), text(merchant, R.id.tvDebitAmount));

        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
        CashbackSubscriberActivity customer = Robolectric.buildActivity(CashbackSubscriberActivity.class).setup().get();
        assertTrue(AppRun.until(() -> customer.findViewById(R.id.svContainer).isShown(), 20));
        // The customer's credit grows by 1.25, which is 10 % of 12.50.
        assertEquals(precision.format(28.49 + 1.25), text(customer, R.id.tvAmount));
    }

    /** An unknown card (404), a holder without cashback (406) and a scan with no connection; amounts outside 1 to 9999,99. */
    @Test
    public void unknownAndInvalidCardsAndAmountLimits() throws Exception {
        // The scanner is built directly with the merchant name extra, without going through the
        // merchant screen.
        BarCodeTransactionActivity scanner = Robolectric.buildActivity(BarCodeTransactionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarCodeTransactionActivity.class).putExtra("merchantName", "Bar Centrale")).setup().get();
        // An unknown card is refused with subscription_does_not_exists, and a holder without
        // cashback with subscription_not_valid; neither closes the scanner.
        scanner.handleResult(new Result("CL0009999", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> popup(scanner).contains(scanner.getString(R.string.subscription_does_not_exists)), 20));
        AppRun.messageGone();
        scanner.handleResult(new Result("CL0001002", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> popup(scanner).contains(scanner.getString(R.string.subscription_not_valid)), 20));
        assertFalse(scanner.isFinishing());
        // with no connection the scanner shows again for another try
        AppRun.messageGone();
        // offline runs the scan with no connection, after which the scanner is visible again and
        // its cover is hidden.
        offline(scanner, () -> scanner.handleResult(new Result("CL0001001", null, null, BarcodeFormat.CODE_128)));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.zxScanner).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.llCoverLayout).getVisibility());

        // a sale that the backend refuses keeps its own message
        SaveTransactionActivity refused = Robolectric.buildActivity(SaveTransactionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveTransactionActivity.class).putExtra("clubNumber", "CL0001002")).setup().get();
        AppRun.messageGone();
        type(refused, "1250");
        refused.findViewById(R.id.bConfirm).performClick();
        assertTrue(AppRun.until(() -> popup(refused).contains(refused.getString(R.string.subscription_not_valid)), 20));
        assertFalse(refused.isFinishing());

        SaveTransactionActivity sale = Robolectric.buildActivity(SaveTransactionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveTransactionActivity.class).putExtra("clubNumber", "CL0001001")
                        .putExtra("firstName", "Mario").putExtra("lastName", "Rossi").putExtra("merchantName", "Bar Centrale")).setup().get();
        AppRun.messageGone();
        // "99" is 0,99, below 1, and "1000000" is 10000,00, above 9999,99; both are refused with
        // amount_not_valid and the screen stays open.
        for (String digits : new String[] {"99", "1000000"}) {
            ((EditText) sale.findViewById(R.id.etAmount)).setText("");
            type(sale, digits);
            sale.findViewById(R.id.bConfirm).performClick();
            assertTrue(AppRun.until(() -> popup(sale).contains(sale.getString(R.string.amount_not_valid)), 5));
            AppRun.messageGone();
            assertFalse(sale.isFinishing());
        }
        ((EditText) sale.findViewById(R.id.etAmount)).setText("");
        // "999999" is 9999,99, the highest amount accepted.
        type(sale, "999999");
        tapOffline(sale, R.id.bConfirm);
        // The first tap happens with no connection; this second tap saves the sale and closes the
        // screen.
        sale.findViewById(R.id.bConfirm).performClick();
        assertTrue(AppRun.until(sale::isFinishing, 20));
    }

    /** A 403 on the merchant's screen: the service of this merchant has ended. */
    @Test
    public void endedServiceGoesToSplashWithTrialExpired() throws Exception {
        AppRun.login(RuntimeEnvironment.getApplication(), "chiosco.vecchio@example.com", "Chiosco1940");
        CashbackMerchantActivity merchant = Robolectric.buildActivity(CashbackMerchantActivity.class).setup().get();
        // The ended merchant's screen closes itself and starts SplashActivity, which shows
        // trial_expired and leaves an empty access token.
        assertTrue(AppRun.until(merchant::isFinishing, 20));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next(merchant, SplashActivity.class)).setup().get();
        assertTrue(popup(splash).contains(splash.getString(R.string.trial_expired)));
        assertEquals("", Preferences.getAccessToken(splash));
    }

    /** Types the digits one by one, as the keyboard does. */
    private static void type(Activity screen, String digits) {
        // Digits are appended one at a time, so the amount field sees each keystroke as it would
        // from the keyboard.
        for (char c : digits.toCharArray()) ((EditText) screen.findViewById(R.id.etAmount)).append(String.valueOf(c));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
