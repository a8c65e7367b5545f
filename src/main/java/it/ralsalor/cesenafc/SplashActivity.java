/*
 * Startup screen that asks the server whether this app version is still supported and, if it is,
 * moves on to the next screen after a short pause. onCreate builds a Retrofit client and queues
 * the check without waiting for it. While the check runs, it shows any popup passed in the
 * launching intent. The reply alone decides what happens: a false update flag sends the user on, a
 * missing item or a required update shows an alert dialog, and an HTTP or network error shows an
 * error snackbar and keeps the user here.
 */
package it.ralsalor.cesenafc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import it.ralsalor.cesenafc.auth.AuthActivity;
import it.ralsalor.cesenafc.cashback.CashbackMerchantActivity;
import it.ralsalor.cesenafc.squads.SquadsActivity;
import it.ralsalor.cesenafc.utils.CesenaSnackbar;
import it.ralsalor.cesenafc.utils.Constants;
import it.ralsalor.cesenafc.utils.Preferences;
import it.ralsalor.cesenafc.utils.Utilities;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class SplashActivity extends AppCompatActivity{

    /**
     * The snackbars are anchored to this view, both for server errors and for the popup passed in
     * the intent.
     */
    private RelativeLayout rlPopupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        rlPopupDialog = (RelativeLayout) findViewById(R.id.rlPopupDialog);

        // init retrofit client
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies of every call made through this
        // client.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(interceptor);

        Retrofit retrofitClient = new Retrofit.Builder()
                .baseUrl("https://api.club.example/v3/")
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit builds the implementation from the private interface below and resolves its
        // relative path against the base URL, which must end in a slash.
        API api = retrofitClient.create(API.class);
        Call<JsonObject> call = api.checkVersion();
        // enqueue runs the call off the main thread and, on Android, delivers onResponse or
        // onFailure back on the main thread, so the view and navigation calls below are allowed
        // there.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseBody = response.body();
                // A non-2xx status or an empty body shows the same message as a network failure.
                if (response.isSuccessful() && responseBody != null) {
                    // A reply without "item" is treated the same as a required update.
                    if (responseBody.has("item")) {
                        JsonObject responseBodyItem = responseBody.get("item").getAsJsonObject();
                        if (!responseBodyItem.get("updateRequired").getAsBoolean()) {
                            // The 900 ms pause keeps the splash visible before it leaves; the
                            // no-argument Handler posts to the main looper this callback runs on.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Left or rotated meanwhile: that screen opens nothing.
                                    if (isFinishing() || isDestroyed()) {
                                        return;
                                    }
                                    // With the POS flag on, a stored merchant-features preference
                                    // picks the cashback merchant screen, and otherwise the auth
                                    // screen; with the flag off, the squads screen opens. Each
                                    // branch calls finish so Back does not return to the splash.
                                    if (Constants.POS_IS_ENABLED) {
                                        if (Preferences.getProfileMerchantFeaturesEnabled(SplashActivity.this)) {
                                            startActivity(new Intent(SplashActivity.this, CashbackMerchantActivity.class));
                                            finish();
                                        } else {
                                            startActivity(new Intent(SplashActivity.this, AuthActivity.class));
                                            finish();
                                        }
                                    } else {
                                        startActivity(new Intent(SplashActivity.this, SquadsActivity.class));
                                        finish();
                                    }
                                }
                            }, 900);
                        } else {
                            // The dialog says this version is no longer supported and asks for an
                            // update from the Play Store; nothing navigates afterwards, so the
                            // user stays on this screen.
                            Utilities.createAndShowAlertDialog(
                                    SplashActivity.this,
                                    "Attenzione",
                                    "Questa versione dell'app non è più supportata. Per favore aggiornala dal Play Store.",
                                    "Chiudi",
                                    true);
                        }
                    } else {
                        Utilities.createAndShowAlertDialog(
                                SplashActivity.this,
                                "Attenzione",
                                "Questa versione dell'app non è più supportata. Per favore aggiornala dal Play Store.",
                                "Chiudi",
                                true);
                    }
                } else {
                    CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                CesenaSnackbar.make(rlPopupDialog, "popupType_ERROR", getString(R.string.info), getString(R.string.oops), 0).show();
            }
        });

        // mostra un eventuale messaggio passato negli extra dell'intent
        try {
            // This runs right after the check is queued, so the popup can appear before the reply
            // arrives.
            Intent mIntent = getIntent();
            // An intent without extras gives a null bundle; the exception that follows is caught
            // below and only logged, so nothing is shown.
            Bundle bundle = mIntent.getExtras();
            if (bundle.containsKey("popupType") && bundle.containsKey("popupMessage")) {
                String popupType = bundle.getString("popupType");
                String popupMessage = bundle.getString("popupMessage");

                Utilities.showSnackbarCustom(this, popupType, popupMessage, rlPopupDialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrofit service for the version check; its body is kept as a raw JsonObject and read by key
     * above.
     */
    private interface API {
        @GET("version/checkUpdate")
        Call<JsonObject> checkVersion();
    }
}
