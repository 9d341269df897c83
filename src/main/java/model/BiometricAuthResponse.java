package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The quick-login page's answer: an auth code for the token chain and the quick-login token.
 */
public class BiometricAuthResponse {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("token")
    private String token;

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
