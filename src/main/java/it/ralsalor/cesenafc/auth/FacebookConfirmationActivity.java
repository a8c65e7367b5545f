/*
 * Collects and confirms a new account's name and birth date before registration continues.
 * onCreate fills the name fields from the launching intent's extras. It wires the birth-date text
 * to a date picker that writes the chosen date back as a dd/MM/yyyy string. It wires the continue
 * button to require all three fields. When they are filled, the button packs the edited names, the
 * birth-date text and the token extras copied from the incoming Bundle into a new Bundle, starts
 * PrivacyActivity with it and finishes. The birth-date text view is the state shared between the
 * two listeners: the picker reads and writes it, and the button reads it.
 */
package it.ralsalor.cesenafc.auth;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FacebookConfirmationActivity extends AppCompatActivity
{
    private GothamBoldButton bContinueRegistration;
    private GothamBookTextView tvBirthDate;
    /**
     * Kept as a field so the continue listener can copy username and the token and id extras from
     * the launching intent long after onCreate.
     */
    private Bundle bundleExtra;

    private RelativeLayout rlPopupDialog;
    private DatePickerDialog datePicker;
    private GothamBookEditText etName;
    private GothamBookEditText etSurname;

    private Calendar currentDate;

    /**
     * Start date handed to the picker, recomputed on every tap; month is zero-based as
     * Calendar.MONTH returns it, so March is 2.
     */
    int year = 0;
    int month = 0;
    int day = 0;

    /**
     * Last date chosen in the picker, with the month made one-based; used only to build the
     * displayed text.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_confirmation);

        bContinueRegistration = (GothamBoldButton) findViewById(R.id.bContinueRegistration);
        tvBirthDate = (GothamBookTextView) findViewById(R.id.tvBirthDate);
        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);
        etName = (GothamBookEditText) findViewById(R.id.etName);
        etSurname = (GothamBookEditText) findViewById(R.id.etSurname);

        bundleExtra = getIntent().getExtras();

        // The incoming extras must not be null, because getExtras() returns null when the intent
        // carries none. The "firstName" extra fills etName and "lastName" fills etSurname.
        etName.setText(bundleExtra.getString("firstName"));
        etSurname.setText(bundleExtra.getString("lastName"));

        tvBirthDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //obtenemos la fecha actual para que se despliegue inicialmente en el datePicker
                currentDate = Calendar.getInstance();
                // An empty field opens the picker on today; otherwise the current text is parsed
                // so reopening shows the previous choice.
                if (TextUtils.isEmpty(tvBirthDate.getText().toString()))
                {
                    year = currentDate.get(Calendar.YEAR);
                    month = currentDate.get(Calendar.MONTH);
                    day = currentDate.get(Calendar.DAY_OF_MONTH);
                }
                else
                {
                    try
                    {
                        // The pattern must match the one built in onDateSet: "05/03/1990" parses
                        // to year 1990, month 2, day 5.
                        Date date = new SimpleDateFormat("dd/MM/yyyy").parse(tvBirthDate.getText().toString());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        year = cal.get(Calendar.YEAR);
                        month = cal.get(Calendar.MONTH);
                        day = cal.get(Calendar.DAY_OF_MONTH);
                    }
                    catch (Exception e)
                    {
                        // Text that fails to parse opens the picker on today rather than on stale
                        // values from an earlier tap.
                        year = currentDate.get(Calendar.YEAR);
                        month = currentDate.get(Calendar.MONTH);
                        day = currentDate.get(Calendar.DAY_OF_MONTH);
                    }

                }
                datePicker = new DatePickerDialog(FacebookConfirmationActivity.this, R.style.DateTimePickerTheme, new DatePickerDialog.OnDateSetListener()
                {

                    @Override
                    public void onDateSet(DatePicker picker, int chosenYear, int chosenMonth, int chosenDay)
                    {
                        currentDate = Calendar.getInstance();

                        selectedDay = chosenDay;
                        // DatePicker months are zero-based, so 2 (March) becomes 3 for display.
                        selectedMonth = chosenMonth + 1;
                        selectedYear = chosenYear;

                        // Day and month are zero-padded to two digits: day 5, month 3, year 1990
                        // gives "05/03/1990", which the parser above reads back.
                        StringBuilder builder = new StringBuilder()
                                .append(String.format("%02d", selectedDay)).append("/")
                                .append(String.format("%02d", selectedMonth)).append("/")
                                .append(selectedYear);
                        tvBirthDate.setTextColor(ContextCompat.getColor(FacebookConfirmationActivity.this, R.color.white));
                        tvBirthDate.setText(builder);

                    }
                }, year, month, day);

                datePicker.setTitle(getResources().getString(R.string.select_time));
                datePicker.show();
                // Setting the max date to now keeps future birth dates out; it is applied to the
                // dialog's picker after show().
                datePicker.getDatePicker().setMaxDate(new Date().getTime());
            }
        });

        bContinueRegistration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name;
                String surname;

                name = etName.getText().toString().trim();
                surname = etSurname.getText().toString().trim();

                // Names are trimmed, so whitespace-only input counts as empty; the birth date
                // needs no trim because only the picker writes it.
                if (TextUtils.isEmpty(tvBirthDate.getText().toString()) || TextUtils.isEmpty(name) || TextUtils.isEmpty(surname))
                {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.all_fields_mandatory), Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putString("username", bundleExtra.getString("username"));
                    // The password is passed as an empty string, and isFacebookLogin is set true
                    // alongside the copied token and profile id, for PrivacyActivity to read.
                    args.putString("password", "");
                    args.putString("firstName", name);
                    args.putString("lastName", surname);
                    args.putString("birthDate", tvBirthDate.getText().toString());

                    args.putString("facebook_profile_access_token", bundleExtra.getString("facebook_profile_access_token"));
                    args.putString("facebook_profile_id", bundleExtra.getString("facebook_profile_id"));
                    args.putBoolean("isFacebookLogin", true);

                    Intent privacyIntent = new Intent(FacebookConfirmationActivity.this, PrivacyActivity.class);
                    privacyIntent.putExtras(args);
                    startActivity(privacyIntent);
                    // Finishing removes this screen from the back stack, so Back from the privacy
                    // screen does not return here.
                    finish();

                }
            }
        });

    }

}
