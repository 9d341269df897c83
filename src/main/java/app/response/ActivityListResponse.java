/*
 * Gson model of a list reply with version, status and message strings plus a list of ActivityItem
 * taken from the record key. The version field is parsed but has no getter.
 */
package app.response;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivityListResponse {
    @Expose
    @SerializedName("ver")
    private String version;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * Stays null when the reply has no record key, because Gson leaves absent fields at their
     * default.
     */
    @Expose @SerializedName("record")
    private List<ActivityItem> records;

    public ActivityListResponse() {
    }

    public String getMessage() {
        return this.message;
    }

    public List<ActivityItem> getRecords() {
        return this.records;
    }

    public String getStatus() {
        return this.status;
    }
}
