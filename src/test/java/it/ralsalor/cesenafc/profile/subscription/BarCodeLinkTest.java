/*
 * Robolectric tests of linking a subscription by scanning its barcode. setUp starts the app and
 * logs in on the application context, so each test builds ManageSubscriptionsActivity or
 * BarCodeScanActivity straight from an intent. Scans are fed to BarCodeScanActivity.handleResult
 * as ZXing Result objects instead of coming from the camera, and the tests check the screen each
 * answer leads to: the linked confirmation, a message in the popup area, or an invitation sent to
 * the subscription's owner. follow asserts and builds the next activity started, texts gathers the
 * text under a view, and camera reads the scanner view's camera field to tell whether it is open.
 */
package it.ralsalor.cesenafc.profile.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.profile.ManageSubscriptionsActivity;
import it.ralsalor.cesenafc.profile.ManageSubscriptionsTest;
import it.ralsalor.cesenafc.profile.invitation.InvitationOkActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarCodeLinkTest {

    @Before
    public void setUp() throws Exception {
        AppRun.start();
        // Logging in on the application context makes the session available to every activity the
        // tests build.
        AppRun.login(RuntimeEnvironment.getApplication(), "mario.rossi@example.com", "Forza1940");
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void scannedSubscriptionIsLinkedAndListed() {
        ActivityController<ManageSubscriptionsActivity> manage = Robolectric.buildActivity(ManageSubscriptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageSubscriptionsActivity.class)).setup();
        ManageSubscriptionsActivity m = manage.get();
        // the scanner opens once the camera is granted
        m.findViewById(R.id.ivAdd).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity; taking it here leaves
        // the scanner's intent as the next one started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(m).getNextStartedActivity().getAction());
        shadowOf(m).grantPermissions(Manifest.permission.CAMERA);
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The scanner is built from the intent the list started after the grant.
        BarCodeScanActivity scan = Robolectric.buildActivity(BarCodeScanActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The Result carries only the text and format; raw bytes and result points are null.
        scan.handleResult(new Result("CL0009001", null, null, BarcodeFormat.CODE_128));
        SubscriptionOkActivity ok = follow(scan, SubscriptionOkActivity.class);
        // After a successful link the scanner finishes, leaving the confirmation screen.
        assertTrue(scan.isFinishing());
        assertEquals("CL0009001", ((TextView) ok.findViewById(R.id.tvSubscriptionCode)).getText().toString());
        ok.findViewById(R.id.bClose).performClick();
        assertTrue(ok.isFinishing());

        // Pausing and resuming the list reloads it, so the new subscription appears among the
        // linked rows.
        manage.pause().resume();
        assertTrue(AppRun.until(() -> ManageSubscriptionsTest.rows(m, R.id.rvLinkedSubscriptions).contains("Associato Mario Rossi CL0009001"), 20));
    }

    @Test
    public void unknownOwnAndOthersSubscriptionsAreAnswered() throws Exception {
        // With the camera granted on the application, the scanner opens without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarCodeScanActivity scan = scanner();
        // An unknown club number is answered with the subscription_does_not_exists message.
        scan.handleResult(new Result("CL0000000", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> texts(scan.findViewById(R.id.rlPopupDialog)).contains(scan.getString(R.string.subscription_does_not_exists)), 20));
        AppRun.messageGone();
        // A subscription the account already has is answered with subscription_already_linked.
        scan.handleResult(new Result("CL0001011", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> texts(scan.findViewById(R.id.rlPopupDialog)).contains(scan.getString(R.string.subscription_already_linked)), 20));

        // Paolo's subscription: the request goes to Paolo instead
        scan.handleResult(new Result("CL0001006", null, null, BarcodeFormat.CODE_128));
        InvitationOkActivity sent = follow(scan, InvitationOkActivity.class);
        assertEquals("CL0001006", ((TextView) sent.findViewById(R.id.tvSubscriptionCode)).getText().toString());
        // The invitation is checked from the owner's side: it must carry the club number and the
        // sender's first name.
        String invitations = ManageSubscriptionsTest.getAs("paolo.conti@example.com", "Curva1940", "/v2.1/profiles/Me/Subscriptions/Invitations");
        assertTrue(invitations.contains("\"clubNumber\":\"CL0001006\"") && invitations.contains("\"senderFirstName\":\"Mario\""));

        // asked again while the request is pending: refused, once
        AppRun.messageGone();
        // A new scanner is used, as the list would open it again.
        BarCodeScanActivity again = scanner();
        again.handleResult(new Result("CL0001006", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> texts(again.findViewById(R.id.rlPopupDialog)).contains(again.getString(R.string.subscription_already_linked)), 20));
        // The repeated request starts no activity and leaves the scanner visible for another scan.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, again.findViewById(R.id.zxScanner).getVisibility());
    }

    @Test
    public void leavingTheAppNoConnectionAndARefusedInvitationGiveTheScannerBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarCodeScanActivity> screen = Robolectric.buildActivity(BarCodeScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarCodeScanActivity.class)).setup();
        BarCodeScanActivity scan = screen.get();
        // the camera is closed while the app is left, and open again on return
        assertTrue(AppRun.until(() -> camera(scan) != null, 10));
        screen.pause().stop();
        assertNull(camera(scan));
        screen.restart().resume();
        assertTrue(AppRun.until(() -> camera(scan) != null, 10));

        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored once the offline case is checked.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan.handleResult(new Result("CL0001006", null, null, BarcodeFormat.CODE_128));
        assertTrue(AppRun.until(() -> texts(scan.findViewById(R.id.rlPopupDialog)).contains(scan.getString(R.string.no_internet_connection)), 10));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.zxScanner).getVisibility());
        // After the no-connection message the scanner is visible again and the cover layout is
        // hidden.
        assertEquals(View.GONE, scan.findViewById(R.id.llCoverLayout).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Paolo's subscription, when the server refuses the invitation too with a 409: asked once
        AppRun.messageGone();
        // The backend setting makes the server refuse the invitation with 409.
        AppRun.backendSettings("{\"invitationsConflict\": true}");
        scan.handleResult(new Result("CL0001006", null, null, BarcodeFormat.CODE_128));
        // The refusal is reported with the generic oops message, and the scanner is given back.
        assertTrue(AppRun.until(() -> texts(scan.findViewById(R.id.rlPopupDialog)).contains(scan.getString(R.string.oops)), 20));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.zxScanner).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.llCoverLayout).getVisibility());
    }

    /** The camera the scanner holds open, or null. */
    private static Object camera(BarCodeScanActivity scan) {
        // The scanner view's camera is read by reflection from its mCameraWrapper field; the field
        // holds null while the camera is closed.
        return ReflectionHelpers.getField(scan.findViewById(R.id.zxScanner), "mCameraWrapper");
    }

    /** The scanner as the subscriptions list opens it. */
    private static BarCodeScanActivity scanner() {
        return Robolectric.buildActivity(BarCodeScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarCodeScanActivity.class)).setup().get();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        // Fails the test if no activity is started in time, then takes that intent so the next
        // peek sees a later one.
        assertTrue(AppRun.until(() -> shadowOf(from).peekNextStartedActivity() != null, 20));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /**
     * Collects text recursively: a TextView gives its own text, a ViewGroup its children's texts
     * each followed by a space, and any other view or null an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return out.toString();
    }
}
