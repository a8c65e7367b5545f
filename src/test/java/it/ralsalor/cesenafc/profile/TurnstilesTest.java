/*
 * One Robolectric test of the turnstiles screen: it logs in with the account defined in
 * ManageSubscriptionsTest through ProfileFragmentTest's helpers, taps the profile tab's show-code
 * row and builds TurnstilesActivity from the intent that tap started. The screen must show the
 * holder's name and club number, and the barcode bitmap, read back with ZXing's Code 128 reader,
 * must encode that same club number. Closing the screen must finish the activity.
 */
package it.ralsalor.cesenafc.profile;

import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.MainActivity;
import it.ralsalor.cesenafc.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives the barcode bitmap real pixels that the decoder can read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TurnstilesTest {
    @After
    public void tearDown() {
        // The test makes no AppRun.backend changes, so tearDown calls AppRun.settle rather than a
        // backend reset.
        AppRun.settle();
    }

    @Before
    public void setUp() {
        AppRun.start();
    }

    @Test
    public void showsTheMainSubscriptionsBarcode() throws Exception {
        MainActivity main = ProfileFragmentTest.mainLoggedIn(ManageSubscriptionsTest.MARIO, ManageSubscriptionsTest.MARIO_PASSWORD).get();
        View code = ProfileFragmentTest.openProfileTab(main).findViewById(R.id.rlShowCode);
        assertEquals(View.VISIBLE, code.getVisibility());
        code.performClick();
        TurnstilesActivity turnstiles = Robolectric.buildActivity(TurnstilesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        View screen = turnstiles.getWindow().getDecorView();
        assertEquals("Mario Rossi", text(screen, R.id.tvName));
        assertEquals("CL0001001", text(screen, R.id.tvClubNumber));
        Bitmap shown = ((BitmapDrawable) ((ImageView) turnstiles.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap();
        // The pixels are copied as ARGB ints, the input RGBLuminanceSource expects.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // HybridBinarizer turns luminance into black and white bars for the one-dimensional
        // reader.
        BinaryBitmap bars = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)));
        // decode throws if no Code 128 symbol is found, which fails the test, so a missing or
        // unreadable barcode is caught as well as a wrong value.
        assertEquals("CL0001001", new Code128Reader().decode(bars).getText());
        turnstiles.findViewById(R.id.bClose).performClick();
        assertTrue(turnstiles.isFinishing());
    }
}
