package app.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The access-token refresh answer: status "S" on success and the encrypted data.
 */
public class TokenRefreshResult {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("data")
    private String data;

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
