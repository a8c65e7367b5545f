/*
 * Merchant home screen for the cashback programme. On every resume it fetches the merchant's own
 * record and fills in the name, debit, total amount and transaction count, replacing the loading
 * spinner with the scroll content once data arrives. Tapping the stats block or the detail link
 * opens the customers' transaction list. The scan button opens the barcode transaction screen once
 * camera permission is held, passing along the merchant name fetched earlier. When the POS flag is
 * on, a logout icon runs a four-request sequence in which each success callback starts the next
 * request, ending by clearing stored preferences and returning to the splash screen.
 */
package it.ralsalor.cesenafc.cashback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonDeleteRequest;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.customer.CustomersTransactionsActivity;
import it.ralsalor.cesenafc.merchant.MerchantMeResponse;
import it.ralsalor.cesenafc.profile.Profile;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.Constants;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CashbackMerchantActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request ids are passed to APIAsyncTask.doRequest and handed back to the callbacks; onSuccess
     * switches on them, so each must stay distinct within this group.
     */
    private static final int MERCHANT_ME_REQUEST_ID = 0;
    private static final int PROFILE_ME_REQUEST_ID = 1;
    private static final int REVOCATION_ACCESS_TOKEN_REQUEST_ID = 2;
    private static final int REVOCATION_REFRESH_TOKEN_REQUEST_ID = 3;
    private static final int DEVICES_REQUEST_ID = 4;
    private static final int TOKENS_REQUEST_ID = 5;
    /**
     * The permission code and the started-activity code come back through their own callbacks, so
     * they need not differ from the API ids above.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int SAVE_TRANSACTION_REQUEST_ID = 1000;

    private SharedPreferences settings;
    private GothamBoldButton bScanBarcode;
    private ImageView ivLogout;
    private GothamBoldTextView tvName, tvDebitAmount, tvTotalAmount, tvTotalClients;
    private GothamBookTextView tvSeeDetail;
    private LinearLayout llStats;
    /**
     * Holds the last merchant record received and is replaced on each successful load.
     */
    private MerchantMeResponse merchantMeResponse;

    /**
     * Handles to in-flight requests, kept so onPause can cancel them; each field is overwritten
     * whenever its request is started again.
     */
    private AsyncTask asyncTaskMerchantMe = null, asyncTaskProfileMe = null, asyncTaskRevocationAccessToken = null, asyncTaskRevocationRefreshToken = null, asyncTaskDevices = null, asyncTaskTokens = null;


    /**
     * Formats with exactly two decimals: 12.5 becomes "12.50" and 3 becomes "3.00", rounding in
     * DecimalFormat's default half-even mode.
     */
    private DecimalFormat precision = new DecimalFormat("0.00");

    private ScrollView svContainer;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;
    /**
     * Copied from the merchant record; it stays null until the first merchant load succeeds, so a
     * scan started before then passes a null name.
     */
    private String merchantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback_merchant);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bScanBarcode = findViewById(R.id.bScanBarcode);
        ivLogout = findViewById(R.id.ivLogout);
        llStats = findViewById(R.id.llStats);
        pbLoading = findViewById(R.id.pbLoading);
        rlPopupDialog = findViewById(R.id.rlPopupDialog);
        svContainer = findViewById(R.id.svContainer);
        tvDebitAmount = findViewById(R.id.tvDebitAmount);
        tvName = findViewById(R.id.tvName);
        tvSeeDetail = findViewById(R.id.tvSeeDetail);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvTotalClients = findViewById(R.id.tvTotalClients);

        // Content stays hidden until the merchant reply arrives; the failure callbacks only hide
        // the spinner, so after a failed load both stay hidden.
        pbLoading.setVisibility(View.VISIBLE);
        svContainer.setVisibility(View.GONE);

        llStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CashbackMerchantActivity.this, CustomersTransactionsActivity.class);
                startActivity(intent);
            }
        });

        tvSeeDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CashbackMerchantActivity.this, CustomersTransactionsActivity.class);
                startActivity(intent);
            }
        });

        bScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera grant the barcode screen is not opened here;
                // onRequestPermissionsResult opens it if the user then grants access.
                if (ContextCompat.checkSelfPermission(CashbackMerchantActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
                else {
                    _openBarCodeTransactionActivity();
                }

            }
        });

        // The logout icon is tinted, shown and given a listener only when the POS flag is set;
        // otherwise it keeps its layout visibility and does nothing on tap.
        if (Constants.POS_IS_ENABLED){
            // SRC_IN keeps the drawable's shape and replaces its colours with white, changing the
            // drawable object itself.
            ivLogout.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
            ivLogout.setVisibility(View.VISIBLE);
            ivLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final TextView title = new TextView(CashbackMerchantActivity.this);
                    title.setText(getString(R.string.alert));
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    title.setTextColor(ContextCompat.getColor(CashbackMerchantActivity.this, R.color.black));
                    title.setTypeface(Utilities.getGothamFontBold(CashbackMerchantActivity.this), Typeface.BOLD);

                    AlertDialog.Builder builder = new AlertDialog.Builder(CashbackMerchantActivity.this, R.style.CesenaAlertDialog);
                    builder.setCustomTitle(title);
                    builder.setMessage(getString(R.string.logout_confirm));
                    builder.setCancelable(true);

                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming starts the logout sequence with the device-token
                                    // deletion; each later step is started from onSuccess.
                                    _apiTokens();
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();

                    // Widens the dialog to about 95% of the screen width. Integer division runs
                    // first, so a 1080 px screen gives 1080 / 100 = 10, times 95 = 950 px rather
                    // than 1026.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(alert.getWindow().getAttributes());
                    lp.width = (displayMetrics.widthPixels / 100 * 95);
                    alert.getWindow().setAttributes(lp);

                    // The message view and the buttons are looked up after show(), and each lookup
                    // is null-checked before it is styled.
                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    if (textView != null){
                        textView.setGravity(Gravity.CENTER);
                        textView.setTypeface(Utilities.getGothamFontRegular(CashbackMerchantActivity.this));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(20,40,20,0);
                    title.setLayoutParams(params);

                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null){
                        params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        params.setMargins(20,0,20,0);
                        params.gravity = Gravity.CENTER;
                        positiveButton.setLayoutParams(params);
                        positiveButton.setTypeface(Utilities.getGothamFontBold(CashbackMerchantActivity.this), Typeface.BOLD);
                        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        // Centres the button bar and hides its second child, taking that index as
                        // the spacer's fixed position; the negative-button block below repeats
                        // this on the same parent.
                        LinearLayout parent = (LinearLayout) positiveButton.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View leftSpacer = parent.getChildAt(1);
                        leftSpacer.setVisibility(View.GONE);
                    }

                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negativeButton != null){
                        params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        params.setMargins(20,0,20,0);
                        params.gravity = Gravity.CENTER;
                        negativeButton.setLayoutParams(params);
                        negativeButton.setTypeface(Utilities.getGothamFontBold(CashbackMerchantActivity.this), Typeface.BOLD);
                        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        LinearLayout parent = (LinearLayout) negativeButton.getParent();
                        parent.setGravity(Gravity.CENTER);
                        View leftSpacer = parent.getChildAt(1);
                        leftSpacer.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloads the merchant record on every resume, including the return from the barcode
        // screen, so the figures refresh after a saved transaction.
        _apiMerchantMe();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (asyncTaskMerchantMe != null) {
            asyncTaskMerchantMe.cancel(true);
        }
        if (asyncTaskProfileMe != null) {
            asyncTaskProfileMe.cancel(true);
        }
        if (asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }
        if (asyncTaskRevocationAccessToken != null) {
            asyncTaskRevocationAccessToken.cancel(true);
        }
        if (asyncTaskRevocationRefreshToken != null) {
            asyncTaskRevocationRefreshToken.cancel(true);
        }
        if (asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }
    }

    /**
     * Fetches the user's profile, which onSuccess stores through Preferences; this is the only
     * request sent with true as the last doRequest argument.
     */
    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me");

        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, true);
    }

    /**
     * GET of the merchant's own record, parsed into MerchantMeResponse; onSuccess uses the reply
     * to fill the screen.
     */
    public void _apiMerchantMe(){
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("cashback")
                .appendPath("merchants")
                .appendPath("Me");

        asyncTaskMerchantMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), MerchantMeResponse.class, this, MERCHANT_ME_REQUEST_ID, true, settings, false);
    }

    /**
     * Second logout step: a DELETE carrying this device's id, after which onSuccess starts the
     * access-token revocation.
     */
    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Devices");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceID", Preferences.getDeviceId(this));

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonDeleteRequest(builder, params), Object.class, this, DEVICES_REQUEST_ID, true, settings, false);
    }

    /**
     * First logout step, started from the confirmation dialog: a DELETE carrying the stored device
     * token, whose success leads to _apiDevices.
     */
    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Tokens");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceToken", Preferences.getDeviceToken(this));

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonDeleteRequest(builder, params), Object.class, this, TOKENS_REQUEST_ID, true, settings, false);
    }

    /**
     * Third logout step: a form-encoded POST revoking the access token. The client id is "mobile"
     * when the stored token preference is missing or empty, and the alternative id otherwise.
     */
    public void _apiRevocationAccessToken() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("connect")
                .appendPath("revocation");

        Map<String, Object> params = new HashMap<>();
        params.put("client_id", (settings.getString("facebook_profile_access_token", "").equals("")? "mobile" : "mobile-facebook"));
        params.put("token_type_hint", "access_token");
        params.put("token", Preferences.getAccessToken(this));

        asyncTaskRevocationAccessToken = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), Object.class, this, REVOCATION_ACCESS_TOKEN_REQUEST_ID, true, settings, false);
    }

    /**
     * Final network step: the same revocation request, this time with the refresh token; its
     * success clears local state.
     */
    public void _apiRevocationRefreshToken() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportsclub.example")
                .appendPath("connect")
                .appendPath("revocation");

        Map<String, Object> params = new HashMap<>();
        params.put("client_id", (settings.getString("facebook_profile_access_token", "").equals("")? "mobile" : "mobile-facebook"));
        params.put("token_type_hint", "refresh_token");
        params.put("token", Preferences.getRefreshToken(this));

        asyncTaskRevocationRefreshToken = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"), Object.class, this, REVOCATION_REFRESH_TOKEN_REQUEST_ID, true, settings, false);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // Logout chain: tokens -> devices -> access token revocation -> refresh token revocation -> splash
        switch (requestId){
            case MERCHANT_ME_REQUEST_ID:
                // A null reply leaves the spinner showing and the content hidden.
                if (response != null){
                    pbLoading.setVisibility(View.GONE);
                    svContainer.setVisibility(View.VISIBLE);

                    merchantMeResponse = (MerchantMeResponse) response.getResponseItem();
                    tvName.setText(merchantMeResponse.getName());
                    merchantName = merchantMeResponse.getName();

                    tvDebitAmount.setText(precision.format(merchantMeResponse.getCurrentDebitAmount()));
                    // Only the total gets the currency suffix from resources; the debit amount is
                    // shown as a bare number.
                    tvTotalAmount.setText(precision.format(merchantMeResponse.getTotalAmount()) + " " + getString(R.string.euro));
                    tvTotalClients.setText(String.format("%s", merchantMeResponse.getTransactionsCount()));
                }
                break;
            case PROFILE_ME_REQUEST_ID:
                Preferences.setProfile(this, (Profile) response.getResponseItem());
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                // The logout helper and preference clearing run before finish() and the splash
                // start, so the splash screen sees an emptied preference store.
                Utilities._facebookLogout(this);
                Preferences.clearAllPreferences(this);
                openSplashActivity();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            case TOKENS_REQUEST_ID:
                _apiDevices();
                break;
        }
    }

    /**
     * Any failure, for any request id, hides the spinner and hands the message to Utilities; a
     * failed logout step ends the sequence there and no later step is sent.
     */
    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        pbLoading.setVisibility(View.GONE);
        Utilities.onFailureAction(this, response, rlPopupDialog);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        pbLoading.setVisibility(View.GONE);
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        pbLoading.setVisibility(View.GONE);
        Utilities.onForbiddenAction(this);
    }

    /**
     * Unlike the other failure callbacks, this one leaves the spinner as it is.
     */
    @Override
    public void onConnectionUnvailable() {
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks only the first result, which is the camera because that is the only permission
        // requested; a denial or an empty result array does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            _openBarCodeTransactionActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only an OK result from the barcode screen shows the success snackbar; other result codes
        // and request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SAVE_TRANSACTION_REQUEST_ID:
                    // The Handler binds to the calling thread's looper, which here is the main
                    // thread, and shows the snackbar 300 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS", getString(R.string.info), getString(R.string.transaction_saved), 0).show();
                         }
                     }, 300);
                    break;
            }
        }
    }

    /**
     * Starts the barcode screen for a result, with the merchant name in its extras; its OK result
     * arrives in onActivityResult under SAVE_TRANSACTION_REQUEST_ID.
     */
    private void _openBarCodeTransactionActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("merchantName", merchantName);
        Intent intent = new Intent(CashbackMerchantActivity.this, BarCodeTransactionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, SAVE_TRANSACTION_REQUEST_ID);
    }

    /**
     * The splash screen still launches after finish(), and this screen is left off the back stack.
     */
    public void openSplashActivity() {
        finish();
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
    }
}
