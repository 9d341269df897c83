/*
 * Gson-serialized request body built field by field through setters, carrying the client id, app
 * key, app version, access token, member id, timestamp and signature under snake_case keys.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The member queries' request (MID, GID, Vcode): the access token and, once known, the
 * member id, with the signed timestamp.
 */
public class MemberQueryRequest {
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
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("mid")
    private String mid;
    @Expose
    @SerializedName("timestamp")
    private String timestamp;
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

    /**
     * Sent under "access_token".
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * If this is never called the field stays null, and default Gson drops "mid" from the JSON
     * rather than sending null.
     */
    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
