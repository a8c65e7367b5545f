package it.ralsalor.cesenafc.auth;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("access_token") private String accessToken;
    @SerializedName("refresh_token") private String refreshToken;
    @SerializedName("token_type") private String tokenType;
    @SerializedName("privacyMustAccepted") private String privacyMustAccepted;
    private transient int httpStatus;
    private transient AuthError authError;

    public AuthResponse() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getPrivacyMustAccepted() {
        return privacyMustAccepted;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public AuthError getAuthError() {
        return authError;
    }

    public void setAuthError(AuthError authError) {
        this.authError = authError;
    }
}
