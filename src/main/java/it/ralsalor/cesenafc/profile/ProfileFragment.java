/*
 * Shows the signed-in user's profile screen and runs the actions started from it: reloading the
 * profile, changing the profile photo and logging out. Each onResume asks the profile endpoint
 * again through APIAsyncTask. onSuccess fills in the name, photo, subscription code and cashback
 * rows, and the other callbacks route on the request ID. Logout is a chain in which a success,
 * failure, unauthorized or forbidden reply to one call starts the next: delete the device token,
 * delete the device, revoke the access token, revoke the refresh token, then clear preferences and
 * restart at the splash screen. A photo change passes the permission checks, a bottom dialog and
 * the camera or gallery; onActivityResult then scales the image and uploads it with Retrofit as a
 * multipart body.
 */
package it.ralsalor.cesenafc.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.SplashActivity;
import it.ralsalor.cesenafc.api.APIAsyncTask;
import it.ralsalor.cesenafc.api.Attachment;
import it.ralsalor.cesenafc.api.JsonDeleteRequest;
import it.ralsalor.cesenafc.api.JsonGetRequest;
import it.ralsalor.cesenafc.api.JsonPostRequest;
import it.ralsalor.cesenafc.api.Response;
import it.ralsalor.cesenafc.cashback.CashbackInfoActivity;
import it.ralsalor.cesenafc.cashback.CashbackMerchantActivity;
import it.ralsalor.cesenafc.cashback.CashbackSubscriberActivity;
import it.ralsalor.cesenafc.profile.notifications.NotificationsActivity;
import it.ralsalor.cesenafc.profile.subscription.BarCodeScanActivity;
import it.ralsalor.cesenafc.upload.APIs;
import it.ralsalor.cesenafc.upload.NetworkClient;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.CircleTransform;
import it.ralsalor.cesenafc.utils.GothamBoldButton;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.GothamRegularButton;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Implements APIAsyncTask.Callback, so each request started with doRequest reports back to
 * onSuccess, onFailure, onUnauthorized or onForbidden with the request ID it was given, and that
 * ID picks the branch; onConnectionUnvailable gets no ID.
 */
public class ProfileFragment extends Fragment implements APIAsyncTask.Callback {

    private String PROFILE_TAG = "FRAGMENT_PROFILE";

    /**
     * Default SharedPreferences, assigned in onCreateView. The request builders read it, so none
     * of them may run before the view is created.
     */
    private SharedPreferences settings;

    /**
     * Request codes for startActivityForResult, checked in onActivityResult.
     * UPDATE_PROFILE_REQUEST_ID and NOTIFICATIONS_REQUEST_ID below belong to the same group.
     */
    private static final int CAMERA_REQUEST_ID = 1002;
    private static final int GALLERY_REQUEST_ID = 1003;
    /**
     * Permission request codes. onRequestPermissionsResult does not check which one came back and
     * only reads the first grant result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 101;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 102;
    /**
     * IDs passed to APIAsyncTask.doRequest and matched in the callback switches: 0 reloads the
     * profile, and 1 to 4 are the logout steps.
     */
    private static final int PROFILE_ME_REQUEST_ID = 0;
    private static final int REVOCATION_ACCESS_TOKEN_REQUEST_ID = 1;
    private static final int REVOCATION_REFRESH_TOKEN_REQUEST_ID = 2;
    private static final int DEVICES_REQUEST_ID = 3;
    private static final int TOKENS_REQUEST_ID = 4;
    private static final int UPDATE_PROFILE_REQUEST_ID = 1000;
    private static final int NOTIFICATIONS_REQUEST_ID = 1001;

    private RelativeLayout rlContent, rlCashback, rlLogout, rlPopupDialog, rlEditProfile, rlMoneyBox, rlMerchant,
            rlYourMoneyBox, rlShowCode,rlConfigurePushNotifications,rlChangePassword,rlManageSubscriptions;
    private GothamBoldTextView tvCompleteName, tvYourMoneyBoxValue, tvLinkPrivacy1, tvLinkPrivacy2;
    private GothamBookTextView tvLogout, tvSubscriptionCode, tvSubscriptionCodeValue;

    private View vDividerCashback, vDividerMerchant;

    private ProgressBar pbLoading;
    /**
     * Handles of the requests in flight, kept so that onPause and onStop can cancel them. Each
     * handle is overwritten when its request is started again.
     */
    private AsyncTask asyncTaskProfileMe, asyncTaskDevices, asyncTaskTokens, asyncTaskRevocationAccessToken, asyncTaskRevocationRefreshToken;

    /**
     * Images waiting to upload, used as a stack. onActivityResult appends to the end, the upload
     * always sends the last element, and the element is removed once the server accepts it.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * cameraFilePath and imgFile carry the image between the capture or pick step and
     * onActivityResult. createImageFile sets both before the camera opens, and the gallery branch
     * overwrites them with the picked image.
     */
    private String cameraFilePath;
    private File imgFile;

    private Boolean isRefreshing = false;

    private ScrollView svContainer;

    private ImageView ivProfileImg;

    private FrameLayout flAskInfo;

    /**
     * Formats the cashback credit with two fixed decimals and the default locale's separator:
     * 3.456 becomes "3.46", or "3,46" in an Italian locale.
     */
    private DecimalFormat precision = new DecimalFormat("0.00");

    /**
     * Public no-argument constructor, which the system needs to recreate the fragment.
     */
    public ProfileFragment() {
    }

    /**
     * Takes no arguments and sets no Bundle, so every instance starts the same and loads its data
     * in onResume.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_layout, container, false);
        // Must be assigned before any _api method runs, because those methods pass it to
        // APIAsyncTask or read tokens from it.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        svContainer = (ScrollView) v.findViewById(R.id.svContainer);
        ivProfileImg = (ImageView) v.findViewById(R.id.ivProfileImg);
        flAskInfo = (FrameLayout) v.findViewById(R.id.flAskInfo);
        rlEditProfile = (RelativeLayout) v.findViewById(R.id.rlEditProfile);
        rlShowCode = (RelativeLayout) v.findViewById(R.id.rlShowCode);
        rlConfigurePushNotifications = (RelativeLayout) v.findViewById(R.id.rlConfigurePushNotifications);
        rlContent = (RelativeLayout) v.findViewById(R.id.rlContent);
        rlCashback = (RelativeLayout) v.findViewById(R.id.rlCashback);
        rlChangePassword = (RelativeLayout) v.findViewById(R.id.rlChangePassword);
        rlLogout = (RelativeLayout) v.findViewById(R.id.rlLogout);
        rlPopupDialog = (RelativeLayout) v.findViewById(R.id.rlPopupDialog);
        rlManageSubscriptions = (RelativeLayout) v.findViewById(R.id.rlManageSubscriptions);
        rlMerchant = (RelativeLayout) v.findViewById(R.id.rlMerchant);
        // Both rlMoneyBox and rlYourMoneyBox are looked up by R.id.rlYourMoneyBox, so they refer
        // to the same view.
        rlMoneyBox = (RelativeLayout) v.findViewById(R.id.rlYourMoneyBox);
        rlYourMoneyBox = (RelativeLayout) v.findViewById(R.id.rlYourMoneyBox);

        tvCompleteName = (GothamBoldTextView) v.findViewById(R.id.tvCompleteName);
        tvLinkPrivacy1 = (GothamBoldTextView) v.findViewById(R.id.tvLinkPrivacy1);
        tvLinkPrivacy2 = (GothamBoldTextView) v.findViewById(R.id.tvLinkPrivacy2);
        tvLogout = (GothamBookTextView) v.findViewById(R.id.tvLogout);
        tvYourMoneyBoxValue = (GothamBoldTextView) v.findViewById(R.id.tvYourMoneyBoxValue);
        tvSubscriptionCode = (GothamBookTextView) v.findViewById(R.id.tvSubscriptionCode);
        tvSubscriptionCodeValue = (GothamBookTextView) v.findViewById(R.id.tvSubscriptionCodeValue);

        vDividerCashback = v.findViewById(R.id.vDividerCashback);
        vDividerMerchant = v.findViewById(R.id.vDividerMerchant);

        // The scroll content stays hidden until the first profile reply reaches onSuccess, which
        // also hides pbLoading.
        svContainer.setVisibility(View.GONE);

        rlShowCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), TurnstilesActivity.class);
                startActivity(i);

            }
        });

        rlManageSubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), ManageSubscriptionsActivity.class);
                startActivity(i);

            }
        });

        rlConfigurePushNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), NotificationsActivity.class);
                // Started for a result so that a RESULT_OK from that screen shows the confirmation
                // snackbar in onActivityResult.
                startActivityForResult(i, NOTIFICATIONS_REQUEST_ID);

            }
        });

        ivProfileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                // Starts the permission walk. The media chooser opens only once camera, write
                // storage and read storage are all granted.
                _checkCameraPermission();

            }
        });

        rlLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds a confirm dialog whose OK starts the logout chain. The styling below runs
                // after show(); getButton and findViewById return null when a view is absent,
                // hence the null checks.
                TextView titleView = new TextView(getActivity());
                titleView.setText(getString(R.string.alert));
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                titleView.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CesenaAlertDialog);
                builder.setCustomTitle(titleView);
                builder.setMessage(getString(R.string.logout_confirm));
                builder.setCancelable(true);

                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the first step. Each later step is started from the
                                // callbacks when the previous one returns.
                                _apiTokens();
                            }
                        });

                builder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alert.getWindow().getAttributes());
                // Integer math divides first. A 1080-pixel-wide screen gives 1080 / 100 = 10, then
                // 10 * 95 = 950 pixels, a little under the exact 95 percent (1026).
                lp.width = displayMetrics.widthPixels / 100 * 95;

                alert.getWindow().setAttributes(lp);

                TextView textView = (TextView) alert.findViewById(android.R.id.message);

                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(Utilities.getGothamFontRegular((AppCompatActivity) getActivity()));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

                LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels, not dp, so the spacing changes with screen density.
                layoutParamsTitle.setMargins(20, 40, 20, 0);

                titleView.setLayoutParams(layoutParamsTitle);

                Button buttonOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                if (buttonOK != null) {
                    // Width 0 with weight 1 lets OK and Cancel share the button row equally.
                    LinearLayout.LayoutParams layoutParamsOK = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParamsOK.setMargins(20, 0, 20, 0);
                    layoutParamsOK.gravity = Gravity.CENTER;
                    buttonOK.setLayoutParams(layoutParamsOK);
                    buttonOK.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
                    buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    LinearLayout parent = (LinearLayout) buttonOK.getParent();
                    parent.setGravity(Gravity.CENTER);
                    // Hides the child at index 1 of the button's parent, which the code treats as
                    // a divider. When both buttons sit in the same parent, the Cancel block below
                    // hides that same child again.
                    View divider = parent.getChildAt(1);
                    divider.setVisibility(View.GONE);
                }

                Button buttonCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

                if (buttonCancel != null) {
                    LinearLayout.LayoutParams layoutParamsCancel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParamsCancel.setMargins(20, 0, 20, 0);
                    layoutParamsCancel.gravity = Gravity.CENTER;
                    buttonCancel.setLayoutParams(layoutParamsCancel);
                    buttonCancel.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
                    buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    LinearLayout parent = (LinearLayout) buttonCancel.getParent();
                    parent.setGravity(Gravity.CENTER);
                    View divider = parent.getChildAt(1);
                    divider.setVisibility(View.GONE);
                }

            }
        });

        rlMoneyBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), CashbackSubscriberActivity.class);
                startActivity(i);
            }
        });

        flAskInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), CashbackInfoActivity.class);
                startActivity(i);
            }
        });

        rlEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), ProfileEditActivity.class);
                // Started for a result, and only RESULT_OK leads to the success snackbar. The
                // profile itself is reloaded by onResume when this fragment comes back.
                startActivityForResult(i, UPDATE_PROFILE_REQUEST_ID);
            }
        });

        rlMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), CashbackMerchantActivity.class);
                startActivity(i);
            }
        });

        tvLinkPrivacy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hands the document link to an app that handles ACTION_VIEW for it. The second
                // privacy link below works the same way.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://club.example/content/download/Cashback%20-%20Informativa%20privacy.pdf"));
                startActivity(i);
            }
        });

        tvLinkPrivacy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://club.example/content/download/Cashback%20-%20Condizioni%20utilizzo.pdf"));
                startActivity(i);
            }
        });

        // TextUtils.isEmpty is true for null or empty, so the change-password row is shown only
        // when Preferences.getFacebookAccessToken returns no token. Otherwise the row keeps the
        // visibility set in the layout.
        if (TextUtils.isEmpty(Preferences.getFacebookAccessToken(getActivity()))) {
            rlChangePassword.setVisibility(View.VISIBLE);
            rlChangePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
                    startActivity(i);

                }
            });
        }


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the profile on every resume, including returns from the edit, notification and
        // photo screens, so the shown data follows changes made there.
        _apiProfileMe();
    }

    @Override
    public void onPause() {
        Log.i("Lifecycle", "onpause");
        super.onPause();
        // Dismisses the progress dialog and cancels every request started here once the fragment
        // leaves the foreground. A logout chain cancelled at this point does not reach its later
        // steps from here.
        Utilities.dismissProgressDialog(getActivity());

        if (asyncTaskProfileMe != null) asyncTaskProfileMe.cancel(true);
        if (asyncTaskDevices != null) asyncTaskDevices.cancel(true);
        if (asyncTaskRevocationAccessToken != null) asyncTaskRevocationAccessToken.cancel(true);
        if (asyncTaskRevocationRefreshToken != null) asyncTaskRevocationRefreshToken.cancel(true);
        if (asyncTaskTokens != null) asyncTaskTokens.cancel(true);


    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("Lifecycle", "onstop");

        Utilities.dismissProgressDialog(getActivity());

        // Only the profile request and the two revocation requests are handled at stop; the token
        // and device requests were already cancelled in onPause.
        if(asyncTaskProfileMe != null )asyncTaskProfileMe.cancel(true);


        // A revocation still RUNNING here means logout was under way. Preferences are cleared so
        // the local session ends even though the chain is cut short; the access-token check below
        // does the same.
        if (asyncTaskRevocationRefreshToken != null && asyncTaskRevocationRefreshToken.getStatus() == AsyncTask.Status.RUNNING){

            asyncTaskRevocationRefreshToken.cancel(true);
            Preferences.clearAllPreferences(getActivity());

        }


        if (asyncTaskRevocationAccessToken != null && asyncTaskRevocationAccessToken.getStatus() == AsyncTask.Status.RUNNING){

            asyncTaskRevocationAccessToken.cancel(true);
            Preferences.clearAllPreferences(getActivity());

        }

    }

    public void _apiProfileMe() {



        Uri.Builder b = new Uri.Builder();
        // Builds the path v2.1/profiles/Me on the API host; appendPath percent-encodes each
        // segment.
        b.scheme("https").authority("api.club.example").appendPath("v2.1").appendPath("profiles").appendPath("Me");

        JsonGetRequest request = new JsonGetRequest(b, null);

        // The reply is parsed into Profile and returns to the callbacks under
        // PROFILE_ME_REQUEST_ID. The handle lets onPause and onStop cancel the request.
        asyncTaskProfileMe = APIAsyncTask.doRequest(getActivity(), request, Profile.class, this, PROFILE_ME_REQUEST_ID, true, settings, true);

    }

    public void _apiDevices() {

        Uri.Builder b = new Uri.Builder();
        // Second logout step: a DELETE on profiles/Me/Devices whose body carries this device's ID.
        b.scheme("https").authority("api.club.example").appendPath("v2.1").appendPath("profiles").appendPath("Me").appendPath("Devices");

        Map<String, Object> post = new HashMap<>();
        post.put("deviceID", Preferences.getDeviceId(getActivity()));

        JsonDeleteRequest request = new JsonDeleteRequest(b, post);

        // Object.class because the reply body is not read. The callbacks only use the ID to move
        // on to _apiRevocationAccessToken.
        asyncTaskDevices = APIAsyncTask.doRequest(getActivity(), request, Object.class, this, DEVICES_REQUEST_ID, true, settings, false);

    }

    public void _apiTokens() {

        Uri.Builder b = new Uri.Builder();
        // First logout step: a DELETE on profiles/Me/Tokens carrying the stored device token,
        // started from the logout dialog.
        b.scheme("https").authority("api.club.example").appendPath("v2.1").appendPath("profiles").appendPath("Me").appendPath("Tokens");

        Map<String, Object> post = new HashMap<>();
        post.put("deviceToken", Preferences.getDeviceToken(getActivity()));

        JsonDeleteRequest request = new JsonDeleteRequest(b, post);

        // Any reply other than a missing connection leads to _apiDevices through the callback
        // switches.
        asyncTaskTokens = APIAsyncTask.doRequest(getActivity(), request, Object.class, this, TOKENS_REQUEST_ID, true, settings, false);

    }

    public void _apiRevocationAccessToken() {


        Uri.Builder b = new Uri.Builder();
        // Token revocation path on the API host. This method and _apiRevocationRefreshToken post
        // to the same place and differ only in token_type_hint and the token sent.
        b.scheme("https").authority("api.club.example").appendPath("connect").appendPath("revocation");

        Map<String, Object> post = new HashMap<>();
        String profileAccessToken = settings.getString("facebook_profile_access_token", "");
        String clientID = "";

        // The client ID depends on the stored "facebook_profile_access_token" value: if it is
        // missing (the default is "") or empty, the ID is "mobile"; any other value gives
        // "mobile-facebook".
        if (profileAccessToken.equals("")) {
            clientID = "mobile";
        } else {
            clientID = "mobile-facebook";
        }

        // Form fields of an OAuth 2.0 revocation request, sent URL-encoded as the content type
        // below says.
        post.put("client_id", clientID);
        post.put("token_type_hint", "access_token");
        post.put("token", Preferences.getAccessToken(getActivity()));

        JsonPostRequest request = new JsonPostRequest(b, post, "application/x-www-form-urlencoded");

        // Its reply, whatever the outcome apart from a missing connection, starts
        // _apiRevocationRefreshToken.
        asyncTaskRevocationAccessToken = APIAsyncTask.doRequest(getActivity(), request, Object.class, this, REVOCATION_ACCESS_TOKEN_REQUEST_ID, true, settings, false);

    }

    public void _apiRevocationRefreshToken() {


        Uri.Builder b = new Uri.Builder();
        b.scheme("https").authority("api.club.example").appendPath("connect").appendPath("revocation");

        Map<String, Object> post = new HashMap<>();
        String profileAccessToken = settings.getString("facebook_profile_access_token", "");
        String clientID = "";

        if (profileAccessToken.equals("")) {
            clientID = "mobile";
        } else {
            clientID = "mobile-facebook";
        }

        post.put("client_id", clientID);
        post.put("token_type_hint", "refresh_token");
        // Last network step of logout. On success the code calls Utilities._facebookLogout before
        // clearing preferences; the error branches only clear preferences and go to the splash
        // screen.
        post.put("token", Preferences.getRefreshToken(getActivity()));

        JsonPostRequest request = new JsonPostRequest(b, post, "application/x-www-form-urlencoded");

        // Kept in asyncTaskRevocationRefreshToken so that onStop can see it is RUNNING and clear
        // preferences.
        asyncTaskRevocationRefreshToken = APIAsyncTask.doRequest(getActivity(), request, Object.class, this, REVOCATION_REFRESH_TOKEN_REQUEST_ID, true, settings, false);

    }

    public void _apiUpdateProfileImg(Attachment a) {


        // Uploads one attachment with Retrofit instead of APIAsyncTask, so the result comes to the
        // anonymous Callback below and not to onSuccess or onFailure. The access token is read
        // from settings under "accessToken" and sent as a Bearer header.
        Retrofit retrofit = NetworkClient.getRetrofitClient(getActivity());

        APIs.UploadAPIs uploadAPIs = retrofit.create(APIs.UploadAPIs.class); //Create Retrofit call object from the API

        File file = a.getFile();

        // The body reads the File returned by a.getFile(), not the scaled JPEG bytes the
        // Attachment was built with, so the file on disk is what gets sent.
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file); //Creates a generic file body for retrofit

        // The form part is named "file" and keeps the file's own name; a camera shot keeps the
        // name built in createImageFile.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), requestBody); //Create final file object to upload
        RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), "image-type"); //Any extra data you want to send

        Call call = uploadAPIs.uploadImage(fileToUpload, filename, "Bearer " + settings.getString("accessToken", ""));

        // enqueue runs the call off the calling thread and returns at once; the result arrives in
        // one of the two methods below.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {

                // Retrofit calls onResponse for any HTTP reply, error statuses included: those
                // count as a failure. The list is used as a stack: the last item is removed and
                // the new last one is sent, until the list is empty.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                // Pops the image just sent. If the list is still non-empty, more images were
                // queued, and the new last one is sent the same way.
                attachments.remove(attachments.size() - 1);
                if (attachments.size() > 0) {

                    _apiUpdateProfileImg(attachments.get(attachments.size() - 1));

                } else {

                    // The last upload is done: the progress dialog is dismissed, and two seconds
                    // later the profile is reloaded and a success snackbar appears.
                    Utilities.dismissProgressDialog(getActivity());

                    // The no-argument Handler binds to the current thread's looper. Retrofit on
                    // Android delivers callbacks on the main thread, so the Runnable runs there
                    // too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The user may have left the tab meanwhile; it reloads on its next resume.
                            if (!isAdded()) return;
                            _apiProfileMe();
                            CesenaSnackbar alerter = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS",
                                    getString(R.string.info),
                                    getString(R.string.image_updated),
                                    0);
                            alerter.show();

                        }
                    }, 2000L);


                }

            }

            // Runs on network or I/O failure, and for an error status. The attachment leaves the
            // list, so it is not sent again after the next image picked.
            @Override
            public void onFailure(Call call, Throwable t) {

                // Removes this exact attachment wherever it sits in the list. The isAdded check
                // keeps getString from running on a detached fragment, where it would throw.
                attachments.remove(a);
                if (!isAdded()) return;
                CesenaSnackbar alerter = CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR",
                        getString(R.string.info),
                        getString(R.string.oops),
                        0);
                alerter.show();

            }

        });
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestID) {

        // Routes on the ID given to doRequest. Each logout ID starts the next step, so the chain's
        // order is fixed here and in the three error callbacks.
        switch (requestID) {

            case PROFILE_ME_REQUEST_ID:

                // Loading ends even for a null response; in that case only these two lines run and
                // the content keeps its previous state.
                pbLoading.setVisibility(View.GONE);
                svContainer.setVisibility(View.VISIBLE);

                if (response != null) {

                    final Profile profile = (Profile) response.getResponseItem();

                    // Stored before the Preferences reads further down in this branch.
                    Preferences.setProfile(getActivity(), profile);

                    //Check if customer has a main subscription
                    rlShowCode.setVisibility(View.GONE);
                    // An empty subscription list skips the loop and leaves the code button hidden.
                    if (profile.getSubscriptions().size() > 0){
                        // The code button becomes visible as soon as one subscription is marked
                        // main.
                        for (Subscription subscription: profile.getSubscriptions()){
                            if (subscription.getMain()){
                                rlShowCode.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }

                    if(!TextUtils.isEmpty(profile.getImageUrl())) {

                        // Picasso loads the image asynchronously and draws it through
                        // CircleTransform, which gets 5 dp converted to pixels and the white
                        // color. On success the view gets a white circle background; on error it
                        // falls back to the dark background and the anonymous icon, the same as a
                        // profile with no image URL.
                        Picasso.get().load(profile.getImageUrl()).transform(new CircleTransform((int)Utilities.convertDpToPixel(5), ContextCompat.getColor(getActivity(), R.color.white))).into(ivProfileImg, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                ivProfileImg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_background_white));
                            }

                            @Override
                            public void onError(Exception e) {
                                ivProfileImg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_background_mine_shaft));
                                ivProfileImg.setImageResource(R.drawable.ic_anonymous);
                            }
                        });
                    }
                    else{

                        ivProfileImg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_background_mine_shaft));
                        ivProfileImg.setImageResource(R.drawable.ic_anonymous);
                    }

                    // Read from Preferences, not from the profile object. An empty or null value
                    // hides both subscription code labels; a number shows them again.
                    String clubNumber = Preferences.getProfileClubNumber(getActivity());
                    if (clubNumber == null || clubNumber.equals("")){
                        tvSubscriptionCode.setVisibility(View.GONE);
                        tvSubscriptionCodeValue.setVisibility(View.GONE);
                    }
                    else{
                        tvSubscriptionCodeValue.setText(clubNumber);
                        tvSubscriptionCode.setVisibility(View.VISIBLE);
                        tvSubscriptionCodeValue.setVisibility(View.VISIBLE);
                    }

                    // These rows are only ever switched to VISIBLE here. Once a reload shows them,
                    // a later profile with customer features off leaves them as they are until the
                    // view is rebuilt.
                    if (profile.getCashback() != null && profile.getCashback().getCustomerFeaturesEnabled()){
                        rlMoneyBox.setVisibility(View.VISIBLE);
                        rlCashback.setVisibility(View.VISIBLE);
                        vDividerCashback.setVisibility(View.VISIBLE);
                    }

                    // Needs both a cashback object and a club number. Because rlYourMoneyBox is
                    // the same view as rlMoneyBox, this can show that row even when customer
                    // features are off.
                    if (profile.getCashback() != null && !TextUtils.isEmpty(Preferences.getProfileClubNumber(getActivity()))){
                        // The credit goes through precision: a credit of 12.5 shows as "12.50", or
                        // "12,50" in an Italian locale.
                        tvYourMoneyBoxValue.setText(precision.format(profile.getCashback().getCustomerCreditAmount()));
                        rlYourMoneyBox.setVisibility(View.VISIBLE);
                    }

                    // The merchant row and its divider are set both ways, so they follow the flag
                    // on every reload; a profile without cashback hides them.
                    rlMerchant.setVisibility(profile.getCashback() != null && profile.getCashback().getMerchantFeaturesEnabled() ? View.VISIBLE : View.GONE);
                    vDividerMerchant.setVisibility(profile.getCashback() != null && profile.getCashback().getMerchantFeaturesEnabled() ? View.VISIBLE : View.GONE);



                    tvCompleteName.setText(profile.getCompleteName());

                    rlCashback.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });

                    // Made visible last, after every field above is filled.
                    rlContent.setVisibility(View.VISIBLE);
                }
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                // The access token is revoked, so logout moves on to the refresh token.
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                // Only this success path calls _facebookLogout. The activity is then finished and
                // the splash screen started.
                Utilities._facebookLogout(getActivity());
                Preferences.clearAllPreferences(getActivity());
                openSplashActivity();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            // A failure of TOKENS or DEVICES moves on to the next step too, as below.
            case TOKENS_REQUEST_ID:
                _apiDevices();
                break;

        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {

        switch (requestID) {

            case PROFILE_ME_REQUEST_ID:
                // Profile errors go to Utilities.onFailureAction with the popup container. The
                // spinner is hidden, but svContainer stays hidden if no profile has loaded yet,
                // since only onSuccess shows it.
                Utilities.onFailureAction(getActivity(), response, rlPopupDialog);
                pbLoading.setVisibility(View.GONE);
                break;
            case TOKENS_REQUEST_ID:
                // Same order as in onSuccess: tokens, then devices, then the access token, then
                // the refresh token, then clear and restart.
                _apiDevices();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                // Error end of the chain. It clears preferences and restarts without the
                // _facebookLogout call of the success path.
                Preferences.clearAllPreferences(getActivity());
                openSplashActivity();
                break;

        }
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {
        switch (requestID) {

            case PROFILE_ME_REQUEST_ID:
                Utilities.onUnauthorizedResponse(getActivity(), response, settings);
                pbLoading.setVisibility(View.GONE);
                break;
            // The logout cases mirror onFailure, so an unauthorized reply still moves through
            // every step to the splash screen.
            case TOKENS_REQUEST_ID:
                _apiDevices();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                Preferences.clearAllPreferences(getActivity());
                openSplashActivity();
                break;

        }
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {
        switch (requestID) {

            case PROFILE_ME_REQUEST_ID:
                // Forbidden replies for the profile go to Utilities.onForbiddenAction. The logout
                // steps below advance exactly as in onFailure.
                Utilities.onForbiddenAction(getActivity());
                pbLoading.setVisibility(View.GONE);
                break;
            case TOKENS_REQUEST_ID:
                _apiDevices();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                Preferences.clearAllPreferences(getActivity());
                openSplashActivity();
                break;

        }
    }

    @Override
    public void onConnectionUnvailable() {

        // This callback carries no request ID and starts no further step, so the logout chain does
        // not advance from it; only the snackbar is shown.
        Utilities.showSnackbarInternetConnectionError(getActivity(), rlPopupDialog);

    }

    public void openSplashActivity(){

        // finish() only schedules the close, so getActivity() is still usable for the two lines
        // after it, and the splash screen starts from the finishing activity.
        getActivity().finish();
        Intent i = new Intent(getActivity(), SplashActivity.class);
        getActivity().startActivity(i);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted request goes on with the next missing permission, or opens the media chooser.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // requestCode is not checked: any grant runs the whole check again, which then asks
            // for the next missing permission. A denial ends the walk with nothing shown.
            _checkCameraPermission();
        }

    }

    /**
     * If a club number is already stored, asks for confirmation (subscription_already_used) before
     * opening BarCodeScanActivity; without one, it opens the scanner at once. The dialog is styled
     * the same way as the logout dialog, including the 95 percent integer width.
     */
    private void _openSubscriptionActivity(){
        if (!TextUtils.isEmpty(Preferences.getProfileClubNumber(getActivity()))){
            TextView titleView = new TextView(getActivity());
            titleView.setText(getString(R.string.alert));
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            titleView.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CesenaAlertDialog);
            builder.setCustomTitle(titleView);
            builder.setMessage(getString(R.string.subscription_already_used));
            builder.setCancelable(true);

            builder.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(getActivity(), BarCodeScanActivity.class);
                            startActivity(i);
                        }
                    });

            builder.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(alert.getWindow().getAttributes());
            lp.width = displayMetrics.widthPixels / 100 * 95;

            alert.getWindow().setAttributes(lp);

            TextView textView = (TextView) alert.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
                textView.setTypeface(Utilities.getGothamFontRegular((AppCompatActivity) getActivity()));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsTitle.setMargins(20, 40, 20, 0);

            titleView.setLayoutParams(layoutParamsTitle);

            Button buttonOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            if (buttonOK != null) {
                LinearLayout.LayoutParams layoutParamsOK = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParamsOK.setMargins(20, 0, 20, 0);
                layoutParamsOK.gravity = Gravity.CENTER;
                buttonOK.setLayoutParams(layoutParamsOK);
                buttonOK.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
                buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                LinearLayout parent = (LinearLayout) buttonOK.getParent();
                parent.setGravity(Gravity.CENTER);
                View divider = parent.getChildAt(1);
                divider.setVisibility(View.GONE);
            }

            Button buttonCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            if (buttonCancel != null) {
                LinearLayout.LayoutParams layoutParamsCancel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParamsCancel.setMargins(20, 0, 20, 0);
                layoutParamsCancel.gravity = Gravity.CENTER;
                buttonCancel.setLayoutParams(layoutParamsCancel);
                buttonCancel.setTypeface(Utilities.getGothamFontBold((AppCompatActivity) getActivity()), Typeface.BOLD);
                buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                LinearLayout parent = (LinearLayout) buttonCancel.getParent();
                parent.setGravity(Gravity.CENTER);
                View divider = parent.getChildAt(1);
                divider.setVisibility(View.GONE);
            }
        }
        else {
            startActivity(new Intent(getActivity(), BarCodeScanActivity.class));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, including a cancelled camera or picker, is ignored, so
        // cameraFilePath and imgFile keep the values they had before launch.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == UPDATE_PROFILE_REQUEST_ID) {

            // The snackbar is posted 300 ms later on the current thread's looper. The profile
            // itself is reloaded by onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    CesenaSnackbar alerter = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS",
                            getString(R.string.info),
                            getString(R.string.profile_updated),
                            0);
                    alerter.show();


                }
            }, 300L);
        } else if (requestCode == NOTIFICATIONS_REQUEST_ID) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    CesenaSnackbar alerter = CesenaSnackbar.make(rlPopupDialog, "popupType_SUCCESS",
                            getString(R.string.info),
                            getString(R.string.notifications_updated),
                            0);
                    alerter.show();


                }
            }, 300L);

        }
        else if (requestCode == CAMERA_REQUEST_ID || requestCode == GALLERY_REQUEST_ID) {

            Bitmap finalBitmap = null;
            // Camera result: the photo is read back from the file that createImageFile named in
            // cameraFilePath before launch. Any exception leaves finalBitmap null, and nothing new
            // is queued.
            if(requestCode == CAMERA_REQUEST_ID) {
                try {

                    finalBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(cameraFilePath));

                } catch (Exception e) {

                }
            } else {

                // Gallery result: the picked content URI is resolved through the MediaStore DATA
                // column to a file path, which feeds both the bitmap decode and imgFile.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Get the cursor
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();
                    finalBitmap = BitmapFactory.decodeFile(imgDecodableString);

                    // A provider may have no file path for the image: nothing is decoded or sent then.
                    imgFile = imgDecodableString != null ? new File(imgDecodableString) : null;
                }

                // Overwrites cameraFilePath with the picked URI; a later camera capture sets it
                // again in createImageFile.
                cameraFilePath = selectedImage.toString();

            }

            if (finalBitmap != null){

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // Scales to 1024 px wide and keeps the aspect ratio with integer math. A 3000 x
                // 4000 photo gives 4000 * 1024 / 3000 = 1365 px high, and narrower images are
                // scaled up to 1024.
                int reqSize = 1024;

                int finalWidth = reqSize;
                int finalHeight = finalBitmap.getHeight() * reqSize / finalBitmap.getWidth();

                // With filter set to false, the scaling samples pixels without smoothing.
                finalBitmap = Bitmap.createScaledBitmap(finalBitmap, finalWidth, finalHeight, false);

                // The Attachment holds these scaled JPEG bytes together with imgFile, the file the
                // upload reads.
                byte[] byteArray = Utilities.getByteFromBitmap(finalBitmap);

                attachments.add(new Attachment(byteArray, "file", "file.jpg", "image/jpeg", imgFile));

            }

            // Runs even when no new bitmap was added; a failed upload leaves no attachment behind.
            if (!attachments.isEmpty()) {
                _apiUpdateProfileImg(attachments.get(attachments.size() -1));
            }
        }
    }

    public void _retrieveMediaCustomDialog() {
        // A plain Dialog laid out as a bottom panel: no title, a transparent window background,
        // full width and bottom gravity.
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.bottom_dialog_update_profile_image);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        final GothamRegularButton bUpdateProfileFromCamera = ((GothamRegularButton) alertDialog.findViewById(R.id.bUpdateProfileFromCamera));
        final GothamRegularButton bUpdateProfileFromGallery = ((GothamRegularButton) alertDialog.findViewById(R.id.bUpdateProfileFromGallery));
        final GothamBoldButton bCancel = (GothamBoldButton) alertDialog.findViewById(R.id.bCancel);

        bUpdateProfileFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action closes the dialog first, then starts the camera or picker for a
                // result.
                alertDialog.cancel();
                _capturePhoto();
            }
        });

        bUpdateProfileFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                _pickFromGallery();
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    private void _capturePhoto() {

        try {

            // Through EXTRA_OUTPUT, the camera app writes the full-size photo to photoURI, and
            // onActivityResult reads it back through cameraFilePath.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // createImageFile can throw IOException when the folder cannot be written to; the
            // camera is then not started.
            File photoFile = createImageFile();
            // The authority must match a FileProvider declared for the app whose paths cover this
            // folder; otherwise getUriForFile throws IllegalArgumentException.
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "it.ralsalor.cesenafc.provider",photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, CAMERA_REQUEST_ID);

        } catch (IOException e) {

        }

    }

    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random digits between this prefix and ".jpg", so two shots in the
        // same second still get different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "ClubApp");

        // mkdir creates only the last folder, and its result is ignored. An existing folder is
        // fine, but if the parent is missing, createTempFile throws IOException.
        storageDir.mkdir();

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Set here because onActivityResult receives no file for a camera shot; these two fields
        // carry the target file across.
        imgFile = image;

        // Path used to read the captured photo back in onActivityResult
        cameraFilePath = "file://" + image.getAbsolutePath();

        return image;

    }

    private void _pickFromGallery(){

        // ACTION_PICK is limited to images, and EXTRA_MIME_TYPES narrows it to JPEG and PNG where
        // the picker honours that extra.
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(pickIntent, GALLERY_REQUEST_ID);
    }

    /**
     * Requests the first missing permission, in the order camera, write storage, read storage; each
     * grant comes back here. The chooser opens once all three are granted.
     */
    private void _checkCameraPermission(){

        // Each level checks one permission and returns after requesting it. The answer comes back
        // through onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

            } else {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }

        } else {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);

                } else {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                }

            } else {

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);

                    } else {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                    }

                } else {

                    // Reached only when camera, write storage and read storage are all granted.
                    _retrieveMediaCustomDialog();
                }
            }
        }
    }
}
