package it.ralsalor.cesenafc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.settle();
        AppRun.backendSettings("{\"updateRequired\":false,\"versionCheckUnavailable\":false}");
    }

    @Test
    public void supportedVersionOpensSquads() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 30));
        assertEquals(SquadsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateRequiredShowsTheDialogAndOpensNothing() throws Exception {
        AppRun.backendSettings("{\"updateRequired\":true}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("versione dell'app non è più supportata"));
        AppRun.until(() -> false, 2);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedVersionCheckShowsTheGenericError() throws Exception {
        AppRun.backendSettings("{\"versionCheckUnavailable\":true}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppRun.until(() -> AppRun.texts(splash.findViewById(R.id.rlPopupDialog)).contains(splash.getString(R.string.oops)), 30));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
