/*
 * Checks the screen that links a club subscription to the logged-in profile. Both the number and
 * the birth date are required, and an unknown number is refused. A known number opens the
 * confirmation screen and then appears in the profile's subscriptions on the backend. setUp starts
 * AppRun before each test, and tearDown resets the backend after it.
 */
package it.ralsalor.cesenafc.profile;

import static it.ralsalor.cesenafc.profile.ProfileFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import it.ralsalor.cesenafc.AppRun;
import it.ralsalor.cesenafc.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectSubscriptionTest {

    @Before
    public void setUp() {
        AppRun.start();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.backendReset();
    }

    @Test
    public void bothFieldsAreRequiredThenAKnownNumberIsLinkedAndConfirmed() throws Exception {
        AppRun.login(RuntimeEnvironment.getApplication(), "elena.moretti@example.com", "Curva2024");
        ConnectSubscriptionActivity connect = Robolectric.buildActivity(ConnectSubscriptionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectSubscriptionActivity.class)).setup().get();
        View screen = connect.getWindow().getDecorView();
        View divider = connect.findViewById(R.id.vDividerDateOfBirth);

        // the number alone is not enough: the date row turns red
        ((EditText) connect.findViewById(R.id.etSubscriptionNumber)).setText("CL0009001");
        // With the date still empty, the screen shows the mandatory-fields message, colors the
        // date row's divider brick red and starts nothing.
        connect.findViewById(R.id.bContinue).performClick();
        assertTrue(AppRun.until(() -> shows(screen, connect.getString(R.string.all_fields_mandatory)), 10));
        assertEquals(ContextCompat.getColor(connect, R.color.brick_red), ((ColorDrawable) divider.getBackground()).getColor());
        assertNull(shadowOf(connect).getNextStartedActivity());

        // the date comes from its picker
        connect.findViewById(R.id.tvDateOfBirth).performClick();
        assertEquals(ContextCompat.getColor(connect, R.color.nobel), ((ColorDrawable) divider.getBackground()).getColor());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero, so month 2 is March. The field reads 5/3/2000: day
        // first, with no leading zeros.
        picker.updateDate(2000, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.until(() -> "5/3/2000".equals(((TextView) connect.findViewById(R.id.tvDateOfBirth)).getText().toString()), 5));

        // the date alone is not enough either
        ((EditText) connect.findViewById(R.id.etSubscriptionNumber)).setText("");
        connect.findViewById(R.id.bContinue).performClick();
        assertNull(shadowOf(connect).getNextStartedActivity());

        // an unknown number is refused by the backend
        AppRun.messageGone();
        ((EditText) connect.findViewById(R.id.etSubscriptionNumber)).setText("CL0009999");
        connect.findViewById(R.id.bContinue).performClick();
        // The backend refuses this number, so the generic error shows and no screen is started.
        assertTrue(AppRun.until(() -> shows(screen, connect.getString(R.string.error)), 20));
        assertNull(shadowOf(connect).getNextStartedActivity());

        ((EditText) connect.findViewById(R.id.etSubscriptionNumber)).setText("CL0009001");
        connect.findViewById(R.id.bContinue).performClick();
        // The start is awaited because it follows the backend's answer. The link screen then
        // finishes itself, so back does not return to it.
        assertTrue(AppRun.until(() -> shadowOf(connect).peekNextStartedActivity() != null, 20));
        Intent next = shadowOf(connect).getNextStartedActivity();
        assertEquals(ConnectSubscriptionConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(connect.isFinishing());
        ConnectSubscriptionConfirmationActivity confirmation = Robolectric.buildActivity(ConnectSubscriptionConfirmationActivity.class, next).setup().get();
        assertFalse(confirmation.isFinishing());
        assertEquals("CL0009001", ((TextView) confirmation.findViewById(R.id.tvSubscriptionNumber)).getText().toString());
        // The link is checked on the backend as the same user, through the helper that gets a
        // token with the password grant.
        assertTrue(ManageSubscriptionsTest.getAs("elena.moretti@example.com", "Curva2024", "/v2.1/profiles/Me/Subscriptions").contains("CL0009001"));
        confirmation.findViewById(R.id.bClose).performClick();
        assertTrue(confirmation.isFinishing());
    }
}
