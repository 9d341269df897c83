/*
 * Gson-serialized request body for exchanging an auth code: client id, app key, app version, the
 * code, a timestamp and a signature. It has only setters, so Gson reads the private fields when it
 * writes the JSON.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The AccessToken page's request: the auth code to exchange, with the signed timestamp.
 */
public class AccessTokenRequest {
    @Expose
    @SerializedName("client_id")
    private String clientId;
    @Expose
    @SerializedName("app_key")
    private String appKey;
    @Expose
    @SerializedName("app_version")
    private String appVersion;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("timestamp")
    private String timestamp;
    /**
     * Any field never set stays null, and Gson leaves null fields out of the JSON unless it is
     * built with serializeNulls.
     */
    @Expose
    @SerializedName("signature")
    private String signature;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
