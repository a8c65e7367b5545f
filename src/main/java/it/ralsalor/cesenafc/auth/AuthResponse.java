package it.ralsalor.cesenafc.auth;

import com.google.gson.annotations.SerializedName;

import it.ralsalor.cesenafc.utils.RefreshTokenResponse;

/** The token endpoint's answer to a login: the tokens, and whether the consent is still owed. */
public class AuthResponse extends RefreshTokenResponse {
    @SerializedName("privacyMustAccepted") private String privacyMustAccepted;

    public AuthResponse() {
    }

    public String getPrivacyMustAccepted() {
        return privacyMustAccepted;
    }
}
