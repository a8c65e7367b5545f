package it.ralsalor.cesenafc.utils;

import com.google.gson.annotations.SerializedName;

import it.ralsalor.cesenafc.auth.AuthError;

public class RefreshTokenResponse {
    @SerializedName("access_token") private String accessToken;
    @SerializedName("refresh_token") private String refreshToken;
    @SerializedName("token_type") private String tokenType;
    private transient int httpStatus;
    private transient AuthError authError;

    public RefreshTokenResponse() {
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
