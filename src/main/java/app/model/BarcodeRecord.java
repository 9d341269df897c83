package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One coupon of an event, as the coupon queries return it.
 */
public class BarcodeRecord {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("flags")
    private String flags;

    public String getCode() {
        return code;
    }

    public String getFlags() {
        return flags;
    }
}
