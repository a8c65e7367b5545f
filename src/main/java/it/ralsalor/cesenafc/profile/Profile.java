/*
 * Exposes the user's profile data, subscriptions and cashback through getters, and builds a
 * display name from the two name fields.
 */
package it.ralsalor.cesenafc.profile;

import android.text.TextUtils;

import it.ralsalor.cesenafc.cashback.Cashback;

import java.util.List;

/**
 * Gson model of the "item" of GET /v2.1/profiles/Me. JSON names are the field names.
 */
public class Profile {

    /**
     * A primitive int, so a profileID missing from the JSON parses as 0 rather than null.
     */
    private int profileID;
    private String firstName;
    private String lastName;
    private String barcodeImage;
    private String imageUrl;
    private String iban;
    private String birthDate;
    private List<Subscription> subscriptions;
    private Cashback cashback;

    public int getProfileID() {
        return profileID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The non-empty first and last names joined with one space.
     */
    public String getCompleteName() {
        // "Mario" and "Rossi" give "Mario Rossi"; a null first name and "Rossi" give "Rossi"; two
        // empty names give "".
        String completeName = "";
        if (!TextUtils.isEmpty(firstName)) {
            completeName += firstName;
        }
        if (!TextUtils.isEmpty(lastName)) {
            // The space goes in only when a first name is already there, so the result never
            // starts with a space.
            completeName += (!TextUtils.isEmpty(completeName) ? " " + lastName : lastName);
        }
        return completeName;
    }

    public String getBarcodeImage() {
        return barcodeImage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIban() {
        return iban;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public Cashback getCashback() {
        return cashback;
    }
}
