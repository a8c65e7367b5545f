package it.ralsalor.cesenafc;

import android.app.Application;

import com.onesignal.OneSignal;

import it.ralsalor.cesenafc.pushnotification.CesenaFCNotificationOpenedHandler;

/**
 * Starts OneSignal once per process, so its subscription state is there for the login screens
 * and a tapped notification opens its screen.
 */
public class CesenaFCApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new CesenaFCNotificationOpenedHandler(this))
                .init();
    }
}
