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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.utils.Preferences;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    static final String GIULIA = "giulia.bianchi@example.com";
    static final String GIULIA_PASSWORD = "Romagna2024";

    @Before
    public void setUp() {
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

        assertEquals("Giulia Bianchi", text(tab, R.id.tvCompleteName));
        assertEquals("CL0000501", text(tab, R.id.tvSubscriptionCodeValue));
        assertEquals("0.00", text(tab, R.id.tvYourMoneyBoxValue));
        for (int row : new int[] {R.id.rlShowCode, R.id.rlCashback, R.id.rlYourMoneyBox, R.id.rlMerchant, R.id.rlChangePassword}) {
            assertEquals(View.VISIBLE, tab.findViewById(row).getVisibility());
        }
        ImageView photo = tab.findViewById(R.id.ivProfileImg);
        assertTrue(AppRun.until(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_anonymous, 20));

        // the profile changes on the backend while the app is in the background; back on screen the tab reloads it
        AppRun.backend("POST", "/v2.1/profiles/Me", "{\"firstName\":\"Giulia Maria\",\"lastName\":\"Bianchi\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        // and her only subscription is removed: the turnstiles code goes with it
        AppRun.backend("DELETE", "/v2.1/profiles/Me/Subscriptions/501", "{\"clubNumber\":\"CL0000501\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        main.pause().resume();
        assertTrue(AppRun.until(() -> "Giulia Maria Bianchi".equals(text(tab, R.id.tvCompleteName)), 20));
        assertEquals(View.GONE, tab.findViewById(R.id.rlShowCode).getVisibility());
        // and so does the removed card's number
        assertEquals(View.GONE, tab.findViewById(R.id.tvSubscriptionCodeValue).getVisibility());
        assertNull(Preferences.getProfileClubNumber(main.get()));
    }

    @Test
    public void profileWithoutSubscriptionOrCashbackHidesTheirRows() throws Exception {
        ActivityController<MainActivity> main = mainLoggedIn("elena.moretti@example.com", "Curva2024");
        View tab = openProfileTab(main.get());

        assertEquals("Elena Moretti", text(tab, R.id.tvCompleteName));
        for (int row : new int[] {R.id.tvSubscriptionCode, R.id.tvSubscriptionCodeValue, R.id.rlShowCode, R.id.rlCashback,
                R.id.rlYourMoneyBox, R.id.rlMerchant}) {
            assertEquals(View.GONE, tab.findViewById(row).getVisibility());
        }
        assertEquals(R.drawable.ic_anonymous, shadowOf(((ImageView) tab.findViewById(R.id.ivProfileImg)).getDrawable()).getCreatedFromResId());

        // she links a card elsewhere and comes back: the tab, then the drawer at the next resume, show its number
        AppRun.backend("POST", "/v2.1/profiles/Me/Subscriptions", "{\"clubNumber\":\"CL0009001\"}",
                "application/json", "Bearer " + Preferences.getAccessToken(main.get()));
        main.pause().resume();
        assertTrue(AppRun.until(() -> tab.findViewById(R.id.tvSubscriptionCodeValue).isShown(), 20));
        assertEquals("CL0009001", text(tab, R.id.tvSubscriptionCodeValue));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvSubscriptionCode).getVisibility());
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tvSubscriptionNumber).getVisibility());
        assertEquals("CL0009001", ((TextView) main.get().findViewById(R.id.tvSubscriptionNumber)).getText().toString());
    }

    @Test
    public void photoFromTheCameraIsUploadedAndShown() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        // as on a device, the public DCIM folder lies in the external storage (the FileProvider's "external" root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        View tab = openProfileTab(main);
        ImageView photo = tab.findViewById(R.id.ivProfileImg);

        // one tap: each grant, answered as the system does, brings the next request, then the chooser
        photo.performClick();
        for (String permission : new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            shadowOf(main).grantPermissions(permission);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        chooser.findViewById(R.id.bUpdateProfileFromCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // the camera writes a red 1600x1200 photo to the file behind the URI it was given, and answers OK
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.ralsalor.cesenafc.provider", output.getAuthority());
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", "")))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        assertTrue(AppRun.until(() -> shows(tab, main.getString(R.string.image_updated)), 20));
        assertTrue(AppRun.until(() -> Preferences.getProfileImageUrl(main).contains("/v2.1/profiles/1005/Image/"), 20));
        assertTrue(AppRun.until(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 64, 20));
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
    }

    @Test
    public void logoutRemovesTheDeviceAndReturnsToSplashWithTheLoginInTheDrawer() throws Exception {
        MainActivity main = mainLoggedIn(GIULIA, GIULIA_PASSWORD).get();
        View tab = openProfileTab(main);
        String revoked = "Bearer " + Preferences.getAccessToken(main);

        tab.findViewById(R.id.rlLogout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.until(() -> shadowOf(main).peekNextStartedActivity() != null, 30));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(null, Preferences.getAccessToken(main));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 30));
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(squads).peekNextStartedActivity() != null, 30));
        MainActivity after = Robolectric.buildActivity(MainActivity.class, shadowOf(squads).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, after.findViewById(R.id.rlLogin).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.rlProfile).getVisibility());

        // the old access token is revoked, and the device's push token is gone from the account
        try {
            AppRun.backend("GET", "/v2.1/profiles/Me", null, "application/json", revoked);
            fail("the access token still works");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
        String token = AppRun.backend("POST", "/connect/token", "grant_type=password&client_id=mobile&username=" + GIULIA
                + "&password=" + GIULIA_PASSWORD, "application/x-www-form-urlencoded", null);
        String access = token.replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        try {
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

    /** The drawer's profile entry; the tab's view once its profile has loaded. */
    static View openProfileTab(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.llProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        assertTrue(AppRun.until(() -> tab.findViewById(R.id.svContainer).getVisibility() == View.VISIBLE, 20));
        return tab;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a snackbar in the view's rlPopupDialog shows this text. */
    static boolean shows(View root, String message) {
        return AppRun.texts(root.findViewById(R.id.rlPopupDialog)).contains(message);
    }
}
