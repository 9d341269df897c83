/*
 * Gson model holding the ver, status and message keys of a reply, with getters for status and
 * message only. Each field stays null when its key is absent.
 */
package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Same three keys as StatusResponse.
 */
public class ResponseFields {
    @Expose
    @SerializedName("ver")
    private String version;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    public ResponseFields() {
    }

    public String getMessage() {
        return this.message;
    }

    public String getStatus() {
        return this.status;
    }
}
