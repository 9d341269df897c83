/*
 * Gson-mapped reply carrying a status, a message and the list under the "record" key. Each field
 * has @Expose, so a Gson built to require that annotation still fills it.
 */
package app.model;

import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The coupons of one event with their redeem state.
 */
public class CouponResponse {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("record")
    private List<BarcodeRecord> records;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null, not empty, when the reply has no "record" key, since Gson leaves an absent field
     * unset.
     */
    public List<BarcodeRecord> getRecords() {
        return records;
    }
}
