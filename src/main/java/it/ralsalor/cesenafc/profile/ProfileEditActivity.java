/*
 * Lets the user edit their name, surname, IBAN and birth date, prefilling the form from
 * Preferences and sending it as a JSON POST through APIAsyncTask, with this activity as the
 * callback. A click on the edit button copies the form into fields, validates them, swaps the
 * button for a spinner and starts the request. onSuccess writes that same copy back to Preferences
 * and finishes with RESULT_OK. Every other callback shows a message and swaps the spinner back for
 * the button. A layout listener also hides the button while the soft keyboard is up, and shows it
 * again only when the spinner is not visible.
 */
package it.ralsalor.cesenafc.profile;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBookEditText;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProfileEditActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    private static final String TAG = "PROFILE_EDIT_ACTIVITY";

    /**
     * Passed as the request id to APIAsyncTask.doRequest. The callbacks receive it back but do not
     * check it, because this activity starts only this one kind of request.
     */
    private static final int EDIT_PROFILE_REQUEST_ID = 0;

    /**
     * These four fields hold a copy of the form taken on each edit click. _apiEditProfile sends
     * them and onSuccess stores them, so both read the values the user submitted, not what the
     * inputs hold later.
     */
    private String name;
    private String surname;
    private String IBAN;
    private String birthDate;
    private RelativeLayout rlRootView;

    private SharedPreferences settings;
    private GothamBoldButton bEdit;
    private GothamBookEditText etName;
    private GothamBookEditText etSurname;
    private GothamBookEditText etIBAN;
    private GothamBookTextView tvBirthDate;
    private ImageView ivClose;

    private RelativeLayout rlPopupDialog;

    private Calendar currentDate;
    private DatePickerDialog datePicker;
    /**
     * Start date for the picker. The month is zero-based, as in Calendar.MONTH, so March is 2.
     */
    int year = 0, month= 0, day= 0;
    /**
     * The last date picked, with a one-based month (March is 3), as shown in the birth date text.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;

    /**
     * Set back to true at the start of each click, so an earlier failed check does not block a
     * later submit.
     */
    private Boolean formIsValid = true;

    private ProgressBar pbLoading;

    /**
     * Handle returned by APIAsyncTask.doRequest for the running edit request.
     */
    private AsyncTask asyncTaskEditProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bEdit = (GothamBoldButton) findViewById(R.id.bEdit);
        etName = (GothamBookEditText) findViewById(R.id.etName);
        etSurname = (GothamBookEditText) findViewById(R.id.etSurname);
        etIBAN = (GothamBookEditText) findViewById(R.id.etIBAN);
        ivClose =(ImageView) findViewById(R.id.ivClose);
        rlRootView = (RelativeLayout) findViewById(R.id.rlMainContent);
        tvBirthDate = (GothamBookTextView)findViewById(R.id.tvBirthDate);
        pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout)findViewById(R.id.rlPopupDialog);

        Utilities.restoreDefaultStyleEditTextLogin(this, etIBAN);
        Utilities.restoreDefaultStyleEditTextLogin(this, etName);
        Utilities.restoreDefaultStyleEditTextLogin(this, etSurname);

        // mutate() gives this ImageView its own drawable state, so the white tint does not spread
        // to other views that share the same drawable resource.
        ivClose.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);


        etName.setText(Preferences.getProfileFirstName(this));
        etSurname.setText(Preferences.getProfileLastName(this));
        etIBAN.setText(Preferences.getProfileIBAN(this));
        // Prefill from the values stored after the last successful edit; a profile without a birth
        // date leaves the field empty.
        if (Preferences.getProfileBirthdate(this) != null) {
            tvBirthDate.setText(Utilities.formatLocalDateTime(Preferences.getProfileBirthdate(this)));
        }

        bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name = etName.getText().toString().trim();
                surname = etSurname.getText().toString().trim();
                IBAN = etIBAN.getText().toString().trim();
                birthDate = tvBirthDate.getText().toString();

                formIsValid = true;
                // Name and surname are required. IBAN may be empty, unless all three are empty, in
                // which case all three are marked. Only the first missing required field is
                // marked: with name and surname both empty but IBAN filled, only etName gets the
                // error style.
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(surname) && TextUtils.isEmpty(IBAN)) {
                    Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etIBAN);
                    Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etName);
                    Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etSurname);
                    formIsValid = false;
                } else if (TextUtils.isEmpty(name)) {
                    Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etName);
                    formIsValid = false;
                } else if (TextUtils.isEmpty(surname)) {
                    Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etSurname);
                    formIsValid = false;
                }

                if (!formIsValid) {
                    // duration 0 == LENGTH_LONG
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.all_fields_mandatory), 0).show();
                } else {
                    // The button is hidden before the request starts so it cannot be pressed
                    // twice. Each failure callback shows it again, and onSuccess finishes the
                    // activity instead.
                    bEdit.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.VISIBLE);

                    _apiEditProfile();
                }
            }
        });

        tvBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDate = Calendar.getInstance();

                // The picker opens on the current birth date when the text parses as dd/MM/yyyy.
                // For example, "07/03/1990" gives year 1990, month 2 and day 7. It opens on today
                // when the text is empty or cannot be parsed.
                if (TextUtils.isEmpty(tvBirthDate.getText().toString())) {
                    year = currentDate.get(Calendar.YEAR);
                    month = currentDate.get(Calendar.MONTH);
                    day = currentDate.get(Calendar.DAY_OF_MONTH);
                } else {
                    try {
                        Date date = new SimpleDateFormat("dd/MM/yyyy").parse(tvBirthDate.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);

                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                    } catch (Exception e) {
                        year = currentDate.get(Calendar.YEAR);
                        month = currentDate.get(Calendar.MONTH);
                        day = currentDate.get(Calendar.DAY_OF_MONTH);
                    }
                }

                datePicker = new DatePickerDialog(ProfileEditActivity.this,
                        R.style.DateTimePickerTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                currentDate = Calendar.getInstance();

                                selectedDay = dayOfMonth;
                                selectedMonth = monthOfYear + 1;
                                selectedYear = year;

                                StringBuilder sb = new StringBuilder();
                                sb.append(String.format("%02d", selectedDay));
                                sb.append("/");
                                sb.append(String.format("%02d", selectedMonth));
                                sb.append("/");
                                sb.append(selectedYear);

                                tvBirthDate.setTextColor(ContextCompat.getColor(ProfileEditActivity.this, R.color.white));
                                tvBirthDate.setText(sb);
                            }
                        }, year, month, day);
                datePicker.setTitle(getResources().getString(R.string.select_time));
                datePicker.show();

                // Set max date: Now
                datePicker.getDatePicker().setMaxDate(new Date().getTime());
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        try {
            rlRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // hide the edit button while the soft keyboard takes screen space
                    int navigationBarHeight = 0;
                    // Bar heights are read from the platform's dimen resources and stay 0 when the
                    // identifier is not found.
                    int navigationBarHeightId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    if (navigationBarHeightId > 0) {
                        navigationBarHeight = getResources().getDimensionPixelSize(navigationBarHeightId);
                    }

                    int statusBarHeight = 0;
                    int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (statusBarHeightId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
                    }

                    Rect r = new Rect();
                    View view = getWindow().getDecorView();
                    view.getWindowVisibleDisplayFrame(r);
                    int statusBarnavigationBarHeight = statusBarHeight + navigationBarHeight;

                    // Extra height not covered by the visible frame and the two bars is taken as
                    // the keyboard. For example, root 1920 px, status bar 72 and navigation bar
                    // 126: a visible frame of 1722 gives 0, so the keyboard counts as closed,
                    // while a frame of 1000 gives 722, so the button is hidden.
                    int heightDiff = rlRootView.getRootView().getHeight() - (statusBarnavigationBarHeight + r.height());

                    if (heightDiff <= 0) {
                        // The button is shown again 50 ms later rather than at once, unless the
                        // request is running then (its spinner shows).
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pbLoading.getVisibility() != View.VISIBLE) {
                                    bEdit.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 50);
                    } else {
                        bEdit.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the HTTPS path v2.1/profiles/Me and posts the copied form as firstName, lastName,
     * iban and birthDate. The birth date is the displayed dd/MM/yyyy text passed through
     * Utilities.formatToDateTimeGlobal. The response body is read as a plain Object because only
     * the outcome is used, and the result arrives on this activity's Callback methods.
     */
    public void _apiEditProfile() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("api.football.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me");

        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("firstName", name);
        postParams.put("lastName", surname);
        postParams.put("iban", IBAN);
        postParams.put("birthDate", Utilities.formatToDateTimeGlobal(birthDate));

        asyncTaskEditProfile = APIAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, postParams), Object.class, this, EDIT_PROFILE_REQUEST_ID, false, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        Preferences.setProfileFirstName(this, name);
        Preferences.setProfileLastName(this, surname);
        Preferences.setProfileIBAN(this, IBAN);
        Preferences.setProfileBirthdate(this, birthDate);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // A 404 shows the generic "oops" message. A 406 means the server refused the IBAN, so the
        // IBAN field is also marked. Any other status, or a null response, shows the generic error
        // snackbar.
        if (response != null) {
            if (response.getHttpStatus() == 404) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
                Log.e(TAG ,"onFailure 404");
            } else if (response.getHttpStatus() == 406) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.iban_not_acceptable), 0).show();
                Utilities.setErrorStyleFormControl(ProfileEditActivity.this, etIBAN);
            } else {
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
            }
        } else {
            Utilities.getSnackbarGenericError(this, rlPopupDialog);
        }

        // Restores the button so the user can correct the form and submit again.
        bEdit.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        // Handling of the 401 case is passed to Utilities together with the shared preferences.
        // The form stays open with its button restored.
        Utilities.onUnauthorizedResponse(this, response, settings);

        bEdit.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        // The forbidden case is passed to Utilities, and the button is restored as on any other
        // failure.
        Utilities.onForbiddenAction(this);

        bEdit.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // No request reached the server, so only the connection error is shown and the form stays
        // as it was, ready to resend.
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);

        bEdit.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
