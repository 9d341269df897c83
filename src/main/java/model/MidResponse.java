package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The MID query's answer: the member id and the member's status.
 */
public class MidResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("mid")
    private String custId;

    public String getStatus() {
        return status;
    }

    public String getCustId() {
        return custId;
    }
}
