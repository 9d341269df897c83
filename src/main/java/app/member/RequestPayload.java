/*
 * Gson serializes these fields under the JSON names in their annotations.
 * ApiRequestSigner.buildRequest sets the client, app key, device, nonce and signature. The
 * member's token and id are set only where a request needs them, and if they are unset they stay
 * null and Gson's defaults omit them.
 */
package app.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A member-auth request: client, app key, device, the member's token and id, and the
 * timestamp nonce with its signature.
 */
public class RequestPayload {
    @Expose
    @SerializedName("client_id")
    private String clientId;
    @Expose
    @SerializedName("app_key")
    private String appKey;
    @Expose
    @SerializedName("device_info")
    private String deviceInfo;
    @Expose
    @SerializedName("access_token")
    private String accessToken;
    /**
     * Written under the key "mid", so the JSON name differs from the field name.
     */
    @Expose
    @SerializedName("mid")
    private String memberId;
    /**
     * buildRequest puts the timestamp here and signs that same value. The nonce and signature
     * therefore have to be set from one timestamp.
     */
    @Expose
    @SerializedName("nonce")
    private String nonce;
    @Expose
    @SerializedName("signature")
    private String signature;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
