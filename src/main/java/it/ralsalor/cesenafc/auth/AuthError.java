/*
 * Gson maps the JSON keys "error" and "error_description" onto error and description, and leaves
 * either null when absent.
 */
package it.ralsalor.cesenafc.auth;

import com.google.gson.annotations.SerializedName;

public class AuthError {
    @SerializedName("error") private String error;
    @SerializedName("error_description") private String description;

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
