/*
 * Keeps login, social-login and profile data as key/value pairs in two SharedPreferences stores.
 * The app's default store holds the tokens, the username and the facebook_profile_* keys. The
 * private "profilePreference" file holds the profile fields, device id and token, notification and
 * feature flags, and the squad and team strings. Every setter opens its store, edits it and calls
 * commit, which writes synchronously before returning, so a getter called afterwards sees the new
 * value. Getters return null for a missing string, 0 for the profile id and false for a flag. No
 * clear method resets the device id or token, the notification flags, or the squad and team keys.
 */
package it.ralsalor.cesenafc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.ralsalor.cesenafc.profile.Profile;
import it.ralsalor.cesenafc.profile.Subscription;

public class Preferences {

    public static final String TAG = "Preferences";

    /**
     * Runs three separate commits in the order auth, Facebook, profile, rather than one combined
     * edit.
     */
    public static void clearAllPreferences(Context ctx) {
        clearAuthPreferences(ctx);
        clearFacebookPrefs(ctx);
        clearProfilePreferences(ctx);
    }

    /**
     * Writes the access token, refresh token, token type and username to the default store in a
     * single commit.
     */
    public static void setAuthPreferences(Context ctx, String accessToken, String refreshToken, String tokenType, String username, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accessToken", accessToken);
        editor.putString("refreshToken", refreshToken);
        editor.putString("tokenType", tokenType);
        editor.putString("username", username);
        // The password is not kept: nothing reads it back, and the refresh token renews the session.
        editor.remove("password");
        editor.commit();
    }

    public static void clearAuthPreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null to putString acts as remove, so afterwards getAccessToken and
        // getRefreshToken fall back to their null default.
        editor.putString("accessToken", null);
        editor.putString("refreshToken", null);
        editor.putString("tokenType", null);
        editor.putString("username", null);
        editor.putString("password", null);
        editor.commit();
    }

    /**
     * The Facebook keys live in the default store next to the auth keys. Of them, only
     * facebook_profile_access_token has a getter here, getFacebookAccessToken.
     */
    public static void clearFacebookPrefs(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("facebook_profile_access_token", null);
        editor.putString("facebook_profile_email", null);
        editor.putString("facebook_profile_id", null);
        editor.putString("facebook_profile_image_url", null);
        editor.putString("facebook_profile_first_name", null);
        editor.putString("facebook_profile_last_name", null);
        editor.commit();
    }

    /**
     * Returns null before any setAuthPreferences call and after clearAuthPreferences.
     */
    public static String getAccessToken(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("accessToken", null);
    }

    /**
     * Same null rule as the access token. Both tokens are written and cleared together.
     */
    public static String getRefreshToken(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("refreshToken", null);
    }

    /**
     * Overwrites the profile snapshot in "profilePreference" in one commit.
     * profile.getSubscriptions() must not be null, because size() is called on it. The
     * notification, device and squad keys are left untouched.
     */
    public static void setProfile(Context ctx, Profile profile) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prefProfileId", profile.getProfileID());
        editor.putString("prefFirstName", profile.getFirstName());
        editor.putString("prefLastName", profile.getLastName());
        editor.putString("prefClubBarcode", profile.getBarcodeImage());
        editor.putString("prefImageUrl", profile.getImageUrl());
        editor.putString("prefIBAN", profile.getIban());
        editor.putString("prefBirthdate", profile.getBirthDate());
        // With an empty list, both subscription keys are removed, so their getters return null.
        if (profile.getSubscriptions().size()>0) {
            Integer subscriptionId = 0;
            String clubNumber = "";
            // The loop keeps the last subscription flagged as main. For [id 5 main, id 7 main] it
            // stores "7" and the club number of 7. If no entry is main, it still stores club
            // number "" and id "0".
            for (Subscription subscription: profile.getSubscriptions()) {
                if (subscription.getMain()) {
                    subscriptionId = subscription.getSubscriptionID();
                    clubNumber = subscription.getClubNumber();
                }
            }
            editor.putString("prefClubNumber", clubNumber);
            // The id is saved as a string, and getProfileSubscription reads it back as a string.
            editor.putString("prefSubscripitonId", subscriptionId.toString());
        } else {
            editor.remove("prefClubNumber");
            editor.remove("prefSubscripitonId");
        }
        try {
            // The two feature flags are written only when a cashback object exists. Otherwise the
            // values stored earlier remain.
            if (profile.getCashback()!=null) {
                editor.putBoolean("prefMerchantFeatures", profile.getCashback().getMerchantFeaturesEnabled());
                editor.putBoolean("prefCustomerFeatures", profile.getCashback().getCustomerFeaturesEnabled());
            }
        } catch (Exception e) {
            // Do Nothing
        }
        editor.commit();
    }

    /**
     * Device id and token go to the profile file. Because no clear method resets them, they
     * survive clearAllPreferences.
     */
    public static void setDeviceId(Context ctx, String deviceId) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefDeviceId", deviceId);
        editor.commit();
    }

    public static void setDeviceToken(Context ctx, String deviceToken) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefDeviceToken", deviceToken);
        editor.commit();
    }

    /**
     * The single-field setters like this one change one key and leave the rest of the snapshot
     * written by setProfile as it is.
     */
    public static void setProfileFirstName(Context ctx, String firstName) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefFirstName", firstName);
        editor.commit();
    }

    public static void setProfileLastName(Context ctx, String lastName) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefLastName", lastName);
        editor.commit();
    }

    public static void setProfileIBAN(Context ctx, String iban) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefIBAN", iban);
        editor.commit();
    }

    public static void setProfileBirthdate(Context ctx, String birthdate) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefBirthdate", birthdate);
        editor.commit();
    }

    /**
     * b is unboxed for putBoolean, so passing null throws a NullPointerException. The same holds
     * for the other two notification setters.
     */
    public static void setProfileNotificationsNews(Context ctx, Boolean b) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefNotificationsNews", b);
        editor.commit();
    }

    public static void setProfileNotificationsCashback(Context ctx, Boolean b) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefNotificationsCashback", b);
        editor.commit();
    }

    public static void setProfileNotificationsDeals(Context ctx, Boolean b) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefNotificationsDeals", b);
        editor.commit();
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Null, "1" or "yes" all
     * store false.
     */
    public static void setProfileMerchantFeaturesEnabled(Context ctx, String b) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as boolean, as read by getProfileMerchantFeaturesEnabled
        editor.putBoolean("prefMerchantFeatures", Boolean.parseBoolean(b));
        editor.commit();
    }

    /**
     * Squad, current squad and current team are stored as given. Passing null removes the key.
     */
    public static void setSquads(Context ctx, String squads) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefSquads", squads);
        editor.commit();
    }

    public static void setCurrentSquad(Context ctx, String currentSquad) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefCurrentSquad", currentSquad);
        editor.commit();
    }

    public static void setCurrentTeam(Context ctx, String currentTeam) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefCurrentTeam", currentTeam);
        editor.commit();
    }

    /**
     * Returns null until setDeviceId has stored a value.
     */
    public static String getDeviceId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefDeviceId", null);
    }

    public static String getDeviceToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefDeviceToken", null);
    }

    public static String getFacebookAccessToken(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("facebook_profile_access_token", null);
    }

    public static String getProfileFirstName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefFirstName", null);
    }

    public static String getProfileLastName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefLastName", null);
    }

    /**
     * 0 is both the default when no profile was saved and the value clearProfilePreferences
     * writes, so the two states read the same.
     */
    public static int getProfileId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getInt("prefProfileId", 0);
    }

    public static String getProfileImageUrl(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefImageUrl", null);
    }

    /**
     * Returns "0" when the saved subscriptions had no main entry, and null when the list was empty
     * or the profile was cleared.
     */
    public static String getProfileSubscription(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefSubscripitonId", null);
    }

    /**
     * The barcode string is stored exactly as profile.getBarcodeImage() returned it.
     */
    public static String getProfileClubBarcode(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefClubBarcode", null);
    }

    public static String getProfileClubNumber(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefClubNumber", null);
    }

    public static String getProfileIBAN(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefIBAN", null);
    }

    public static String getProfileBirthdate(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefBirthdate", null);
    }

    /**
     * Defaults to false when never set. clearProfilePreferences does not reset it.
     */
    public static Boolean getProfileNotificationsNews(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("prefNotificationsNews", false);
    }

    public static Boolean getProfileNotificationsCashback(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("prefNotificationsCashback", false);
    }

    public static Boolean getProfileNotificationsDeals(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("prefNotificationsDeals", false);
    }

    /**
     * Reads false after clearProfilePreferences, when the stored string was not "true", or when no
     * cashback data was ever saved.
     */
    public static Boolean getProfileMerchantFeaturesEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("prefMerchantFeatures", false);
    }

    public static Boolean getProfileCustomerFeaturesEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getBoolean("prefCustomerFeatures", false);
    }

    /**
     * Returns the squad string exactly as stored, with no parsing.
     */
    public static String getSquads(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefSquads", null);
    }

    public static String getCurrentSquad(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefCurrentSquad", null);
    }

    public static String getCurrentTeam(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        return prefs.getString("prefCurrentTeam", null);
    }

    /**
     * Resets the snapshot keys written by setProfile in one commit. The strings become absent, the
     * id becomes 0, and both feature flags become false. A false flag reads the same as an absent
     * one.
     */
    public static void clearProfilePreferences(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("profilePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefSubscripitonId", null);
        editor.putString("prefFirstName", null);
        editor.putString("prefLastName", null);
        editor.putInt("prefProfileId", 0);
        editor.putString("prefClubNumber", null);
        editor.putBoolean("prefMerchantFeatures", false);
        editor.putString("prefClubBarcode", null);
        editor.putString("prefIBAN", null);
        editor.putString("prefImageUrl", null);
        editor.putString("prefBirthdate", null);
        editor.putBoolean("prefCustomerFeatures", false);
        editor.commit();
    }

}
