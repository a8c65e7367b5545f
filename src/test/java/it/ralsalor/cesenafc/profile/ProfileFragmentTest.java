/*
 * Robolectric tests of the profile tab in the main screen, run against a backend that AppRun
 * starts and that each test changes directly through AppRun.backend. Every test reaches the tab
 * the same way: mainLoggedIn logs in from the squads screen and builds MainActivity from the
 * intent that screen starts, then openProfileTab opens the drawer's profile entry and waits for
 * the loaded layout. Backend changes made while the activity is paused become visible only after a
 * pause/resume, which is how the reload on resume is checked. Photo tests answer the chooser's
 * capture intent through camera and judge the outcome with the two shows helpers, one reading
 * snackbar text, the other the colour at the photo's centre.
 */
package it.ralsalor.cesenafc.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.ranking.RankingFragment;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.upload.NetworkClient;
import it.ralsalor.cesenafc.utils.Preferences;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes bitmaps hold real pixels, so the JPEG written by camera and the
 * centre pixel read by shows(ImageView, int) carry actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    /**
     * Seeded account whose profile has one subscription, CL0000501, plus the cashback rows; most
     * tests log in with it.
     */
    static final String GIULIA = "giulia.bianchi@example.com";
    static final String GIULIA_PASSWORD = "Romagna2024";

    @Before
    public void setUp() {
        // Each test starts from AppRun.start; tearDown's backendReset undoes what tests change
        // with AppRun.backend, so every test sees the seeded profiles again.
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void profileTabShowsTheProfileAndReloadsOnResume() throws Exception {
        ActivityController<MainActivity> main = mainLoggedIn(GIULIA, GIULIA_PASSWORD);
        View tab = openProfileTab(main.get());

        // Values seeded for this account: full name, the subscription's club number and an empty
        // money box shown with two decimals.
        assertEquals("Giulia Bianchi", text(tab, R.id.tvCompleteName));
        assertEquals("CL0000501", text(tab, R.id.tvSubscriptionCodeValue));
        assertEquals("0.00", text(tab, R.id.tvYourMoneyBoxValue));
        // With a subscription and cashback, all five rows are visible; the next test checks the
        // opposite case.
        for (int row : new int[] {R.id.rlShowCode, R.id.rlCashback, R.id.rlYourMoneyBox, R.id.rlMerchant, R.id.rlChangePassword}) {
            assertEquals(View.VISIBLE, tab.findViewById(row).getVisibility());
        }
        ImageView photo = tab.findViewById(R.id.ivProfileImg);
        // The photo counts as loaded once it is a bitmap not created from the ic_anonymous
        // placeholder resource, so the check fails if only the placeholder is ever shown.
        assertTrue(AppRun.until(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_anonymous, 20));

        // the profile changes on the backend while the app is in the background; back on screen the tab reloads it
        AppRun.backend("POST", "/v2.1/profiles/Me", "{\"firstName\":\"Giulia Maria\",\"lastName\":\"Bianchi\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        // and her only subscription is removed: the turnstiles code goes with it
        AppRun.backend("DELETE", "/v2.1/profiles/Me/Subscriptions/501", "{\"clubNumber\":\"CL0000501\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        // The backend calls above take effect only on the next reload, which pausing and resuming
        // the activity triggers.
        main.pause().resume();
        assertTrue(AppRun.until(() -> "Giulia Maria Bianchi".equals(text(tab, R.id.tvCompleteName)), 20));
        // With the subscription deleted, the turnstiles row and the club number are hidden again.
        assertEquals(View.GONE, tab.findViewById(R.id.rlShowCode).getVisibility());
        // and so does the removed card's number
        assertEquals(View.GONE, tab.findViewById(R.id.tvSubscriptionCodeValue).getVisibility());
        // The club number stored in Preferences is cleared as well, so screens that read it there
        // follow the removal.
        assertNull(Preferences.getProfileClubNumber(main.get()));
    }

    /**
     * Seeded account without subscription or cashback, checking the hidden rows and the
     * placeholder photo.
     */
    @Test
    public void profileWithoutSubscriptionOrCashbackHidesTheirRows() throws Exception {
        // her profile comes with no subscription and no cashback at all
        ActivityController<MainActivity> main = mainLoggedIn("elena.moretti@example.com", "Curva2024");
        View tab = openProfileTab(main.get());

        assertEquals("Elena Moretti", text(tab, R.id.tvCompleteName));
        // Both the subscription label and its value are hidden, together with every row that needs
        // a subscription or cashback.
        for (int row : new int[] {R.id.tvSubscriptionCode, R.id.tvSubscriptionCodeValue, R.id.rlShowCode, R.id.rlCashback,
                R.id.rlYourMoneyBox, R.id.rlMerchant}) {
            assertEquals(View.GONE, tab.findViewById(row).getVisibility());
        }
        // Without a profile image the tab keeps the ic_anonymous placeholder resource.
        assertEquals(R.drawable.ic_anonymous, shadowOf(((ImageView) tab.findViewById(R.id.ivProfileImg)).getDrawable()).getCreatedFromResId());

        // she links a card elsewhere and comes back: the tab, then the drawer at the next resume, show its number
        AppRun.backend("POST", "/v2.1/profiles/Me/Subscriptions", "{\"clubNumber\":\"CL0009001\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        // The first resume reloads the tab, which shows the newly linked number.
        main.pause().resume();
        assertTrue(AppRun.until(() -> tab.findViewById(R.id.tvSubscriptionCodeValue).isShown(), 20));
        assertEquals("CL0009001", text(tab, R.id.tvSubscriptionCodeValue));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvSubscriptionCode).getVisibility());
        // Only after a second pause/resume is the drawer's number checked, so it relies on the
        // reload that followed the first resume.
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tvSubscriptionNumber).getVisibility());
        assertEquals("CL0009001", ((TextView) main.get().findViewById(R.id.tvSubscriptionNumber)).getText().toString());
    }

    @Test
    public void photoFromTheCameraIsUploadedAndShown() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        View tab = openProfileTab(main);
        ImageView photo = tab.findViewById(R.id.ivProfileImg);

        // one tap: each grant, answered as the system does, brings the next request, then the chooser
        photo.performClick();
        // The order is fixed: CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE; each pass
        // asserts that the latest request asks for the expected permission before answering it.
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            shadowOf(main).grantPermissions(permission);
            // Robolectric does not deliver permission results by itself, so the test grants in the
            // shadow and calls onRequestPermissionsResult as the system would.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        camera(main, Color.RED);

        assertTrue(AppRun.until(() -> shows(tab, main.getString(R.string.image_updated)), 20));
        // The stored image URL must point at the account's image path once the upload is accepted.
        assertTrue(AppRun.until(() -> Preferences.getProfileImageUrl(main).contains("/v2.1/profiles/1005/Image/"), 20));
        // Red must show at the centre of the displayed bitmap, not just the success message.
        assertTrue(AppRun.until(() -> shows(photo, Color.RED), 20));
    }

    @Test
    public void refusedUploadIsReportedAndNotSentAgainWithTheNextPhoto() throws Exception {
        ActivityController<MainActivity> controller = mainLoggedIn(GIULIA, GIULIA_PASSWORD);
        MainActivity main = controller.get();
        View tab = openProfileTab(main);
        ImageView photo = tab.findViewById(R.id.ivProfileImg);
        // With every permission already granted, a tap on the photo goes straight to the chooser
        // dialog.
        shadowOf(main).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        // an image from a provider that has no file path for it is not sent
        Uri picked = Uri.parse("content://photos.example/image/7");
        // The fake cursor reports a first row and column 0 but returns null for any string, so
        // resolving the picked URI to a file path yields null.
        shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return null; }
            @Override public void close() {}
        });
        photo.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bUpdateProfileFromGallery).performClick();
        // The gallery request is answered with the picked URI as the intent's data, as a gallery
        // app would return it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

        // with an expired access token the upload is refused (401): the tab says so
        String expired = Preferences.getAccessToken(main);
        // Revoking the access token makes the next upload answer 401.
        AppRun.backend("POST", "/connect/revocation", "token=" + expired, "application/x-www-form-urlencoded", null);
        photo.performClick();
        camera(main, Color.RED);
        assertTrue(AppRun.until(() -> shows(tab, main.getString(R.string.oops)), 20));

        // back on the tab its reload renews the token; the next photo is the one that stays
        AppRun.messageGone();
        controller.pause().resume();
        // A different stored access token shows that the resume's reload renewed it.
        assertTrue(AppRun.until(() -> !expired.equals(Preferences.getAccessToken(main)), 20));
        photo.performClick();
        camera(main, Color.GREEN);
        assertTrue(AppRun.until(() -> shows(tab, main.getString(R.string.image_updated)), 20));
        // Green in the centre shows that the latest photo is the one displayed after the refused
        // red one.
        assertTrue(AppRun.until(() -> shows(photo, Color.GREEN), 20));
    }

    @Test
    public void leavingTheTabRightAfterAnUploadKeepsTheApp() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        View tab = openProfileTab(main);
        shadowOf(main).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tab.findViewById(R.id.ivProfileImg).performClick();
        camera(main, Color.RED);

        // the upload is answered, and the user opens the ranking before the tab's message (2 s later)
        Dispatcher uploads = ((OkHttpClient) NetworkClient.getRetrofitClient(main).callFactory()).dispatcher();
        // No running calls means the upload has been answered, so its follow-up message is now
        // pending.
        assertTrue(AppRun.until(() -> uploads.runningCallsCount() == 0, 20));
        main.findViewById(R.id.tvRanking).performClick();
        // Running the main looper 3 seconds ahead passes the tab's 2-second delayed message while
        // the ranking fragment has replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The test passes if the app still shows the ranking fragment after the delayed message
        // has run.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof RankingFragment);
    }

    @Test
    public void logoutOfASessionEndedOnTheServerStillLogsOut() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        View tab = openProfileTab(main);
        // the session ended on the server meanwhile: removing the device's token and the device is refused
        AppRun.backend("POST", "/connect/revocation", "token=" + Preferences.getRefreshToken(main), "application/x-www-form-urlencoded", null);

        tab.findViewById(R.id.rlLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout ends by starting the splash screen; the wait allows up to 30 instead of the usual
        // 20.
        assertTrue(AppRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 30));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The stored access token is cleared even though the server refused the logout requests.
        assertEquals(null, Preferences.getAccessToken(main));
    }

    @Test
    public void logoutRemovesTheDeviceAndReturnsToSplashWithTheLoginInTheDrawer() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        View tab = openProfileTab(main);
        // The bearer header is built before logout so the revoked token can be tried afterwards.
        String revoked = "Bearer " + Preferences.getAccessToken(main);

        tab.findViewById(R.id.rlLogout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 30));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Main finishes after starting the splash screen, so back navigation can't return to the
        // logged-out screen.
        assertTrue(main.isFinishing());
        assertEquals(null, Preferences.getAccessToken(main));

        // Splash, squads and main are each built from the intent the previous one started, as the
        // app opens them after logout.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 30));
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        MainActivity after = Robolectric.buildActivity(MainActivity.class, shadowOf(squads).getNextStartedActivity()).setup().get();
        // Logged out, the drawer shows the login entry and hides the profile entry.
        assertEquals(View.VISIBLE, after.findViewById(R.id.rlLogin).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.rlProfile).getVisibility());

        // the old access token is revoked, and the device's push token is gone from the account
        try {
            AppRun.backend("GET", "/v2.1/profiles/Me", null, "application/json", revoked);
            fail("the access token still works");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
        // A fresh password-grant login yields a token to query the account after the old session
        // ended.
        String token = AppRun.backend("POST", "/connect/token", "grant_type=password&client_id=mobile&username=" + GIULIA
                + "&password=" + GIULIA_PASSWORD, "application/x-www-form-urlencoded", null);
        // The regex keeps only the access_token value from the JSON body; (?s) lets the
        // surrounding .* cross line breaks, and without a match replaceAll leaves the whole body.
        String access = token.replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        try {
            // A 404 for the device's push token shows logout removed it from the account.
            AppRun.backend("GET", "/v2.1/profiles/Me/Settings/Notifications/push-1005", null, "application/json", "Bearer " + access);
            fail("the push token is still registered");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    /** Logged in as the login screen leaves it (with this device registered), then squads and main as the app opens them. */
    static ActivityController<MainActivity> mainLoggedIn(String username, String password) throws IOException {
        Activity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        AppRun.login(squads, username, password);
        Preferences.setDeviceId(squads, "android-1005");
        Preferences.setDeviceToken(squads, "push-1005");
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(squads).getNextStartedActivity()).setup();
    }

    /** The chooser's camera, which writes a 1600x1200 photo of this colour to the file behind the URI it was given, and answers OK. */
    static void camera(MainActivity main, int colour) throws IOException {
        // as on a device, the public DCIM folder lies in the external storage (the FileProvider's "external" root); the
        // provider keeps the roots it found in a static that outlives this test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // External storage is set to the parent of the public DCIM folder so the file written
        // below lies where the provider's external root resolves the URI.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // Tapping the camera button makes the fragment start the capture intent for a result.
        chooser.findViewById(R.id.bUpdateProfileFromCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider authority, not a raw file URI.
        assertEquals("it.ralsalor.cesenafc.provider", output.getAuthority());
        // A 1600x1200 picture filled with one colour leaves the displayed centre at that colour
        // even after scaling.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(colour);
        // The URI path begins with the provider's /external/ root; stripping it gives the path
        // under external storage, e.g. /external/a/b.jpg becomes a/b.jpg.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", "")))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture result carries no data intent, so the fragment must read the photo from the
        // URI it passed in EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Whether the photo shows a loaded image of about this colour in its centre. */
    static boolean shows(ImageView photo, int colour) {
        // Only bitmaps wider than 64 pixels count, so a small drawable isn't taken for the photo.
        if (!(photo.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() <= 64) return false;
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Each channel may differ by less than 55, allowing for JPEG loss: for red (255,0,0) a
        // centre of (230,20,10) passes, while (190,0,0) fails because 65 is not below 55.
        return Math.abs(Color.red(centre) - Color.red(colour)) < 55 && Math.abs(Color.green(centre) - Color.green(colour)) < 55
                && Math.abs(Color.blue(centre) - Color.blue(colour)) < 55;
    }

    /** The drawer's profile entry; the tab's view once its profile has loaded. */
    static View openProfileTab(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.llProfile).performClick();
        // Idling the main looper runs the pending fragment transaction so flContent holds the
        // profile fragment's view.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        // The scroll container becomes visible once the profile has loaded, which the caller's
        // assertions rely on.
        assertTrue(AppRun.until(() -> tab.findViewById(R.id.svContainer).getVisibility() == View.VISIBLE, 20));
        return tab;
    }

    static String text(View root, int id) {
        // A ClassCastException results if the id does not name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a snackbar in the view's rlPopupDialog shows this text. */
    static boolean shows(View root, String message) {
        // AppRun.texts gathers the text shown under rlPopupDialog, so the match succeeds whenever
        // that text contains the message.
        return AppRun.texts(root.findViewById(R.id.rlPopupDialog)).contains(message);
    }
}
