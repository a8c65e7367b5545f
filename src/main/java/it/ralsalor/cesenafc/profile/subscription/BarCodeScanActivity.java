/*
 * Reads a CODE_128 barcode with the camera and posts its text as clubNumber to the profile
 * subscriptions endpoint; if that call answers 409, the same number is posted to the invitations
 * endpoint. onStart opens the camera after a delay, onResume reopens scanning, and onPause, onStop
 * and onDestroy hide the scanner, release the camera and drop pending handler callbacks. The
 * scanner's visibility gates handleResult: a request hides it and shows a cover with a progress
 * bar. A successful answer opens a confirmation screen and finishes. Any other outcome restores
 * scanning through scanQRCodeAgain and shows a snackbar.
 */
package it.ralsalor.cesenafc.profile.subscription;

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
import it.ralsalor.cesenafc.profile.invitation.InvitationOkActivity;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarCodeScanActivity extends AppCompatActivity implements
        APIAsyncTask.Callback,
        ZXingScannerView.ResultHandler {

    /* Request id used to identify the specific request */
    private final static int PROFILE_INVTATION_REQUEST_ID                   = 0;
    /**
     * Passed to APIAsyncTask.doRequest and handed back to the callbacks, so onSuccess and
     * onFailure can tell which endpoint answered.
     */
    private final static int PROFILE_SUBSCRIPTION_REQUEST_ID                = 1;
    /* Log tag to identify log entries */
    private static final String TAG                                         = "BARCODE_SCAN_ACTIVITY";

    /**
     * Set to null in onDestroy, which is why the lifecycle methods check it first.
     */
    private ZXingScannerView scannerView;
    /**
     * Text of the last decoded barcode, kept so the invitation fallback and the confirmation
     * screens reuse the same number.
     */
    private String clubNumber;
    private ImageView ivClose;
    /**
     * Each request task is kept only so onDestroy can cancel it.
     */
    private AsyncTask asyncTaskInvitation;
    private AsyncTask asyncTaskSubscription;
    private RelativeLayout rlPopupDialog;
    private LinearLayout llCoverLayout;
    private ProgressBar pbLoading;
    /**
     * Carries the delayed camera start and preview resumes; onStop and onDestroy clear all its
     * pending callbacks.
     */
    private Handler handler;
    /**
     * Passed to every request and to the unauthorized handler.
     */
    private SharedPreferences settings;
    private GothamBookTextView
            tvScanBarcodeSuggestion;

    /**
     * Standard function called when the activity is created
     *
     * @param savedInstanceState    reference to the instance previously saved
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_barcode);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        /* Setup handler for posting delayed tasks */
        handler = new Handler();

        ivClose             = (ImageView)           findViewById(R.id.ivClose);
        llCoverLayout       = (LinearLayout)        findViewById(R.id.llCoverLayout);
        pbLoading           = (ProgressBar)         findViewById(R.id.pbLoading);
        rlPopupDialog       = (RelativeLayout)      findViewById(R.id.rlPopupDialog);
        scannerView         = (ZXingScannerView)    findViewById(R.id.zxScanner);

        scannerView.setAutoFocus(true);

        tvScanBarcodeSuggestion  = (GothamBookTextView)  findViewById(R.id.tvScanBarcodeSuggestion);

        /* Close button color filter*/
        ivClose.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        /* Barcode formats that will be focus */
        List<BarcodeFormat> formats = new ArrayList<>();
        // The scanner decodes only CODE_128, so other symbologies in view are not reported.
        formats.add(BarcodeFormat.CODE_128);

        scannerView.setFormats(formats);

        /* Setup Click Listener */
        ivClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    finish();
                    }
                }
        );
    }

    @Override
    public void onStart(){
        super.onStart();

        // onStop closed the camera, so it is reopened on every start, not once in onCreate.
        startCamera();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Returning to the screen undoes onPause, which hid the scanner and stopped the preview.
        scanQRCodeAgain();
    }

    /**
     * Start Barcode Scan Camera Service
     */
    public void startCamera (){

        // The camera opens 1500 ms after onStart, so the 500 ms resume that onResume schedules
        // runs first; this runnable therefore resumes the preview itself once the camera is open.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Stopping first closes any camera still open before it is started again.
                if (scannerView != null) {
                    scannerView.stopCamera();
                }

                scannerView.startCamera();
                scannerView.resumeCameraPreview(BarCodeScanActivity.this);
                // Visibility is what handleResult checks, so results are accepted only from this
                // point.
                scannerView.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }

    @Override
    public void onPause(){
        super.onPause();

        if (scannerView != null) {
            // Hiding the scanner also closes the gate in handleResult while the activity is
            // paused.
            scannerView.stopCameraPreview();
            scannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        // The camera is closed while the screen is hidden, and a start still pending is dropped:
        // onStart opens it again.
        handler.removeCallbacksAndMessages(null);
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        /* Cancel background task */
        if (asyncTaskInvitation != null) {
            // cancel(true) asks the running task to stop so its callbacks do not run against a
            // destroyed activity.
            asyncTaskInvitation.cancel(true);
        }

        if (asyncTaskSubscription  != null) {
            asyncTaskSubscription.cancel(true);
        }

        /* Close Barcode Camera Service */
        if (scannerView != null) {

            scannerView.stopCameraPreview();
            scannerView.stopCamera();
            scannerView = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handleResult(Result rawResult) {

        // The request hides the scanner, so a second decode that arrives while a request is
        // running is ignored rather than sending the number twice.
        if(scannerView.getVisibility() == View.VISIBLE) {

            clubNumber = rawResult.getText();

            _apiProfileSubscription();

            // The scanner is GONE by the time this runs, so new results still fail the visibility
            // gate until a failure path makes it visible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannerView.resumeCameraPreview(BarCodeScanActivity.this);
                }
            }, 1000);
        }
    }

    /**
     * Subscription API call.
     *
     * @method POST
     * @call            [scheme]://[server]/[v2.x]/profiles/Me/Subscriptions
     */
    private void _apiProfileSubscription() {

        // Hiding happens before the request starts so the gate is closed for the whole call.
        scannerView.setVisibility(View.GONE);
        scannerView.stopCameraPreview();

        // The cover and progress bar stay up until a callback hides them or a success screen
        // replaces this one.
        pbLoading.setVisibility(View.VISIBLE);
        llCoverLayout.setVisibility(View.VISIBLE);

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https")
                .authority("api.club.example");

        uriBuilder
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions");

        Map<String, Object> params = new HashMap<>();

        // The body has a single key, clubNumber, holding the raw barcode text.
        params.put("clubNumber", this.clubNumber);

        JsonPostRequest jsonPostRequest = new JsonPostRequest(uriBuilder, params);

        // The task is stored for cancellation in onDestroy, and the request id routes the answer
        // to the subscription branches.
        asyncTaskSubscription = APIAsyncTask.doRequest(this, jsonPostRequest, Object.class, this,
                PROFILE_SUBSCRIPTION_REQUEST_ID, true, settings, false);
    }

    /**
     * Invitation Request API call.
     *
     * @method POST
     * @call            [scheme]://[server]/[v2.x]/profiles/Me/Subscriptions/Invitations
     */
    private void _apiProfileInvitation() {

        // Same steps as the subscription call, with Invitations appended to the path and its own
        // request id.
        scannerView.setVisibility(View.GONE);
        scannerView.stopCameraPreview();

        pbLoading.setVisibility(View.VISIBLE);
        llCoverLayout.setVisibility(View.VISIBLE);

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https")
                .authority("api.club.example");

        uriBuilder
                .appendPath("v2.1")
                .appendPath("profiles")
                .appendPath("Me")
                .appendPath("Subscriptions")
                .appendPath("Invitations");

        Map<String, Object> params = new HashMap<>();

        params.put("clubNumber", this.clubNumber);

        JsonPostRequest jsonPostRequest = new JsonPostRequest(uriBuilder, params);

        asyncTaskInvitation = APIAsyncTask.doRequest(this, jsonPostRequest, Object.class, this,
                PROFILE_INVTATION_REQUEST_ID, true, settings, false);
    }

    /**
     * On success received from server.
     *
     * @param response
     * @param requestId
     * @param <T>
     */
    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {

        // Only 200, 201 and 204 count as success; a 202 that reaches this method, for example, is
        // treated as an error.
        switch (requestId) {

            /* Handle service response to the invitation request */
        case PROFILE_INVTATION_REQUEST_ID:
            if (response.getHttpStatus() != 200 && response.getHttpStatus() != 201 && response.getHttpStatus() != 204) {

                invitationValidateError();

                return;
            }

            invitationValidateOk();

            break;

            /* Handle service response to the subscription request */
        case PROFILE_SUBSCRIPTION_REQUEST_ID:
            // Any other status shows the subscription error and leaves scanning open again.
            if (response.getHttpStatus() != 200 && response.getHttpStatus() != 201 && response.getHttpStatus() != 204) {

                subscriptionValidateError();

                return;
            }

            subscriptionValidateOk();

            break;
        }
    }

    /**
     * On failure received from server.
     *
     * @param response
     * @param requestId
     * @param <T>
     */
    @Override
    public <T> void onFailure(Response<T> response, int requestId) {

        // Scanning is restored first, then the cover is removed and one snackbar is chosen by
        // status.
        scanQRCodeAgain();

        llCoverLayout.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);

        // A null response means no HTTP status is available, so only the generic message can be
        // shown.
        if (response == null) {

            Utilities.getSnackbarGenericError(this, rlPopupDialog);

            return;
        }

        // 404 and 406 get specific messages for both requests.
        if (response.getHttpStatus() == 404) {

            CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_does_not_exists), 0).show();

            return;
        }

        if (response.getHttpStatus() == 406) {

            CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.subscription_already_linked), 0).show();

            return;
        }

        // A 409 on the subscription call falls back to the invitation call with the same
        // clubNumber; a 409 on the invitation call is an error. scanQRCodeAgain has already run
        // above, so its delayed resume may fire while the invitation request hides the scanner
        // again; the visibility gate keeps that resume harmless.
        if (response.getHttpStatus() == 409 && requestId == PROFILE_SUBSCRIPTION_REQUEST_ID) {

            _apiProfileInvitation();

            return;
        }

        // Every other status ends here, including a 409 from the invitation call.
        Utilities.getSnackbarGenericError(this, rlPopupDialog);
    }

    /**
     * Expired Token handler.
     *
     * @param response
     * @param requestId
     * @param <T>
     */
    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {

        // Expired-token handling is delegated along with the preferences.
        Utilities.onUnauthorizedResponse(this, response, settings);
    }

    /**
     * Handle HTTP 403 Forbidden Action error.
     *
     * @param response
     * @param requestId
     * @param <T>
     */
    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {

        // Forbidden responses are delegated without touching the cover or the scanner.
        Utilities.onForbiddenAction(this);
    }

    /**
     * Handle internet connection unvailable error showed on a Snackbar.
     */
    @Override
    public void onConnectionUnvailable() {

        // Restores scanning and removes the cover before the connection-error snackbar appears.
        scanQRCodeAgain();

        llCoverLayout.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);

        Utilities.showSnackbarInternetConnectionError(this, rlPopupDialog);
    }

    /**
     * Subscription Activation error.
     */
    private void subscriptionValidateError() {

        // Reopens scanning so the user can try another barcode.
        scanQRCodeAgain();

        pbLoading.setVisibility(View.GONE);
        llCoverLayout.setVisibility(View.GONE);

        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.profile_subscription_error), 0).show();
    }

    /**
     * Subscription Activation flow (with success result).
     */
    private void subscriptionValidateOk() {

        // Stopping the preview before leaving prevents another decode while the next screen opens.
        scannerView.stopCameraPreview();
        scannerView.setVisibility(View.GONE);

        /* Open Subscription ok activity */
        Bundle bundle                                   = new Bundle();

        // The confirmation screen receives the number under the key clubNumber.
        bundle.putString("clubNumber", this.clubNumber);

        Intent intent                                   = new Intent(this, SubscriptionOkActivity.class);

        intent.putExtras(bundle);

        startActivity(intent);

        // Finishing removes the scanner from the back stack; onDestroy then cancels the tasks and
        // releases the camera.
        finish();
    }

    /**
     * Invitation Activation error.
     */
    private void invitationValidateError() {

        // Same recovery as the subscription error, with the invitation message.
        scanQRCodeAgain();

        pbLoading.setVisibility(View.GONE);
        llCoverLayout.setVisibility(View.GONE);

        CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.profile_invitation_error), 0).show();
    }

    /**
     * Invitation Activation process (with success result).
     */
    private void invitationValidateOk() {

        // Same exit sequence as subscriptionValidateOk, but it opens InvitationOkActivity.
        scannerView.stopCameraPreview();
        scannerView.setVisibility(View.GONE);

        /* Open Invitation ok activity */
        Bundle bundle                                   = new Bundle();

        bundle.putString("clubNumber", this.clubNumber);

        Intent intent                                   = new Intent(this, InvitationOkActivity.class);

        intent.putExtras(bundle);

        startActivity(intent);

        finish();
    }

    /**
     * Making the view visible at once reopens the handleResult gate, and the preview resumes 500
     * ms later. onResume and every failure path call this method.
     */
    private void scanQRCodeAgain() {

        scannerView.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                scannerView.resumeCameraPreview(BarCodeScanActivity.this);
            }
        }, 500);
    }
}
