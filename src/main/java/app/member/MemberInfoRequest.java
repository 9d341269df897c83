/*
 * Gson writes each field under the snake_case key in its annotation, for example accessToken as
 * access_token. The fields are set only through setters, and the class has no getters. A field
 * that is never set stays null, and Gson's default settings leave null fields out of the JSON.
 */
package app.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The member-info query's request: the key and IV for its answer, the member's token and id,
 * and the signed timestamp.
 */
public class MemberInfoRequest {
    @Expose
    @SerializedName("client_id")
    private String clientId;
    @Expose
    @SerializedName("key")
    private String key;
    @Expose
    @SerializedName("iv")
    private String iv;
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

    public void setKey(String key) {
        this.key = key;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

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
