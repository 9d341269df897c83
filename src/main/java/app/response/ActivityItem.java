package app.response;

import F3.a_2;
import F3.c_2;

/**
 * One activity list entry: an id and a display name, both strings.
 */
public class ActivityItem {
    @a_2
    @c_2("activity_id")
    private String activityId;
    @a_2
    @c_2("activity_name")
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
