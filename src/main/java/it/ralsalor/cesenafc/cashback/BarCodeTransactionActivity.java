/*
 * Scans a CODE_128 barcode with the camera and sends its text as a club number to a merchant
 * verification endpoint. If verification succeeds, it opens SaveTransactionActivity with the club
 * number, the merchant name and the returned first and last names, then finishes. The camera
 * follows the activity lifecycle: onStart opens it after 1.5 s, onResume and every error path
 * resume the preview through scanQRCodeAgain, onPause stops the preview, onStop closes the camera,
 * and onDestroy cancels the request and releases the scanner. handleResult acts only while the
 * scanner view is visible, and starting a request hides that view, so decodes that arrive during a
 * request are dropped.
 */
package it.ralsalor.cesenafc.cashback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodeTransactionActivity extends AppCompatActivity implements APIAsyncTask.Callback, ZXingScannerView.ResultHandler {
    private static final int CHECK_CLUB_NUMBER_REQUEST_ID = 0;
    private ZXingScannerView scannerView;
    private ImageView ivClose;
    private Handler handler;
    private SharedPreferences settings;
    /**
     * Intent extras; they must contain "merchantName", which is read straight away without a null
     * check.
     */
    private Bundle b;

    private LinearLayout llCoverLayout;
    private ProgressBar pbLoading;
    private RelativeLayout rlPopupDialog;

    private String merchantName;

    //Widgets
    private GothamBoldTextView tvMerchantName;
    private GothamBookTextView tvScanBarcodeSuggestion;

    //API Requests
    private AsyncTask asyncTaskCheckClubNumber;

    private String clubNumber;
    private String firstName;
    private String lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_barcode_transaction);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Replaced by a fresh Handler on each delayed post below; the field always points to the
        // most recent one.
        handler = new Handler();
        b = this.getIntent().getExtras();
        merchantName = b.getString("merchantName");
        ivClose = (ImageView) findViewById(R.id.ivClose);
        llCoverLayout = (LinearLayout)findViewById(R.id.llCoverLayout);
        pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        rlPopupDialog = (RelativeLayout)findViewById(R.id.rlPopupDialog);
        scannerView = (ZXingScannerView) findViewById(R.id.zxScanner);
        scannerView.setAutoFocus(true);
        tvMerchantName = (GothamBoldTextView) findViewById(R.id.tvMerchantName);
        tvScanBarcodeSuggestion = (GothamBookTextView) findViewById(R.id.tvScanBarcodeSuggestion);

        tvMerchantName.setText(merchantName);
        // Tints the close icon white, drawing the colour over the icon's own pixels.
        ivClose.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Only CODE_128 barcodes are scanned
        List<BarcodeFormat> listBarcodeFormat = new ArrayList<>();
        listBarcodeFormat.add(BarcodeFormat.CODE_128);
        scannerView.setFormats(listBarcodeFormat);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        startCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanQRCodeAgain();
    }

    /**
     * After a 1500 ms delay, closes any camera the scanner still holds, reopens it, resumes the
     * preview with this activity as result handler, and shows the view. Exceptions thrown inside
     * the delayed run are ignored, so a camera that fails to open only leaves the view as it was.
     */
    public void startCamera(){
        try {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scannerView != null) {
                        scannerView.stopCamera();
                    }
                    try {
                        scannerView.startCamera();
                        scannerView.resumeCameraPreview(BarCodeTransactionActivity.this);
                        scannerView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            }, 1500);
        } catch (Exception e) {
            scannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Only the preview stops here; the camera is closed in onStop and restarted by the next
        // onStart.
        super.onPause();
        try {
            if (scannerView != null) {
                scannerView.stopCameraPreview();
                scannerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            scannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( asyncTaskCheckClubNumber != null ) {
            asyncTaskCheckClubNumber.cancel(true);
        }
        try{
            if (scannerView != null) {
                scannerView.stopCameraPreview();
                scannerView.stopCamera();
                scannerView = null;
            }
        }catch (Exception e){}
        // Removes pending delayed runnables, but only from the handler the field currently holds.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The decoded text is used exactly as read as the club number. The visibility check stops a
     * second decode from sending another request, because _apiVerifyClubNumber hides the view
     * first.
     */
    @Override
    public void handleResult(final Result result) {
        if ( scannerView.getVisibility() == View.VISIBLE){
            clubNumber = result.getText();

            _apiVerifyClubNumber();

            // If you would like to resume scanning, call this method below:
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The preview resumes 1000 ms later, but since the view is now hidden,
                        // results are ignored until scanQRCodeAgain shows it again.
                        scannerView.resumeCameraPreview(BarCodeTransactionActivity.this);
                    } catch (Exception e) {
                    }
                }
            }, 1000);

        }
    }

    /**
     * Hides the scanner and stops its preview before sending, then covers the screen with a
     * spinner. It POSTs a JSON body holding the single key "clubNumber" to
     * v2.1/cashback/merchants/verifyclubnumber and expects a VerifyClubNumberResponse.
     */
    private void _apiVerifyClubNumber() {

        scannerView.setVisibility(View.GONE);
        scannerView.stopCameraPreview();

        //Show Loading
        pbLoading.setVisibility(View.VISIBLE);
        llCoverLayout.setVisibility(View.VISIBLE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.sportclub.example")
                .appendPath("v2.1")
                .appendPath("cashback")
                .appendPath("merchants")
                .appendPath("verifyclubnumber");

        Map<String, Object> map = new HashMap<>();
        map.put("clubNumber", clubNumber);

        asyncTaskCheckClubNumber = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, map), VerifyClubNumberResponse.class, this, CHECK_CLUB_NUMBER_REQUEST_ID, true, settings, false);

    }

    @Override
    public  <T> void onSuccess(Response<T> response, int requestID) {
        // Only CHECK_CLUB_NUMBER_REQUEST_ID is ever sent, so the default branch does nothing.
        switch (requestID) {
            case CHECK_CLUB_NUMBER_REQUEST_ID:
                // A success callback carrying a null response is treated as a validation error,
                // not as a pass.
                if (response != null) {
                    // The cast holds because VerifyClubNumberResponse.class was the response type
                    // given to doRequest.
                    VerifyClubNumberResponse bcResponse = (VerifyClubNumberResponse) response.getResponseItem();
                    firstName = bcResponse.getFirstName();
                    lastName = bcResponse.getLastName();
                    subscriptionValidateOk();
                } else {
                    subscriptionValidateError();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {
        // Scanning restarts before the message is shown. Status 404 maps to "subscription does not
        // exist", 406 to "subscription not valid", and any other status or a null response to the
        // generic error.
        scanQRCodeAgain();
        llCoverLayout.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        if (response != null) {
            if (response.getHttpStatus() == 404) {
                //Popup di errore
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_does_not_exists), 0).show();
            } else if (response.getHttpStatus() == 406) {
                //Popup di errore
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_not_valid), 0).show();
            } else {
                //Popup errore generico.
                Utilities.getSnackbarGenericError(this, rlPopupDialog);
            }
        } else {
            //Popup errore generico.
            Utilities.getSnackbarGenericError(this, rlPopupDialog);
        }
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {
        // Only delegates to Utilities; unlike onFailure, it does not touch the scanner, the cover
        // or the spinner.
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {
        Utilities.onForbiddenAction(this);
    }

    @Override
    public void onConnectionUnvailable() {
        // As on a failure, scanning restarts and the cover and spinner go.
        scanQRCodeAgain();
        llCoverLayout.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    /**
     * Reached when the verification succeeds with no response object; it restarts scanning and
     * removes the loading cover.
     */
    private void subscriptionValidateError() {
        scanQRCodeAgain();
        pbLoading.setVisibility(View.GONE);
        llCoverLayout.setVisibility(View.GONE);
        //Popup di errore
        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.profile_subscription_error), 0).show();
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes the result request on to SaveTransactionActivity. Any
     * result it sets then goes to whatever started this activity, which finishes at once. The four
     * extras are the only data handed over.
     */
    private void subscriptionValidateOk() {
        scannerView.stopCameraPreview();
        scannerView.setVisibility(View.GONE);

        Bundle info = new Bundle();
        info.putString("clubNumber", clubNumber);
        info.putString("merchantName", merchantName);
        info.putString("firstName", firstName);
        info.putString("lastName", lastName);

        Intent i = new Intent(this, SaveTransactionActivity.class);
        i.putExtras(info);
        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);
        finish();
    }

    /**
     * Makes the scanner visible at once, so handleResult accepts decodes again, and resumes the
     * preview 500 ms later; exceptions from the resume are ignored.
     */
    private void scanQRCodeAgain() {
        scannerView.setVisibility(View.VISIBLE);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    scannerView.resumeCameraPreview(BarCodeTransactionActivity.this);
                } catch (Exception e) {
                }
            }
        }, 500);
    }

}
