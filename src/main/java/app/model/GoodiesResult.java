/*
 * Gson-mapped reply with the same "status", "message" and "record" keys as CouponResponse, but its
 * records are parsed as GoodiesItem entries. Gson sets the private fields directly, with no
 * setters.
 */
package app.model;

import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The member's coupon events.
 */
public class GoodiesResult {
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("record")
    private List<GoodiesItem> items;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null rather than an empty list when "record" is absent.
     */
    public List<GoodiesItem> getItems() {
        return items;
    }
}
