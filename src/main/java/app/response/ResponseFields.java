package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Same three keys as StatusResponse, but nothing is exposed.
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
}
