/*
 * Gson-serialized request body naming a member id and a device id, with client id, app key, app
 * version, a timestamp and a signature. Values go in only through setters; Gson reads the private
 * fields when writing the JSON.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The quick-login page's request: the bound member and this device, with the signed timestamp.
 */
public class BiometricAuthRequest {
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
    @SerializedName("mid")
    private String mid;
    @Expose
    @SerializedName("device_id")
    private String deviceId;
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
     * Sent under the JSON key "mid".
     */
    public void setMid(String mid) {
        this.mid = mid;
    }

    /**
     * Sent as "device_id"; left unset, it stays null and default Gson omits it.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
