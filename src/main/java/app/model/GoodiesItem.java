/*
 * Gson-mapped list entry with the JSON "event_id" and "title" values; either is null when its key
 * is missing.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One coupon event of the member.
 */
public class GoodiesItem {
    @Expose
    @SerializedName("event_id")
    private String eventId;
    @Expose
    @SerializedName("title")
    private String title;

    public String getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }
}
