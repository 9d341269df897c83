/*
 * Gson model of one activity whose two exposed strings come from the activity_id and activity_name
 * JSON keys and are read through getters.
 */
package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivityItem {
    @Expose
    @SerializedName("activity_id")
    private String activityId;
    @Expose
    @SerializedName("activity_name")
    private String activityName;

    public ActivityItem() {
    }

    public String getActivityId() {
        return this.activityId;
    }

    public String getActivityName() {
        return this.activityName;
    }
}
