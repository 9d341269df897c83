package app.response;

import java.util.List;

import F3.a_2;
import F3.c_2;

public class ActivityListResponse {
    @a_2
    @c_2("ver")
    private String version;

    @a_2
    @c_2("status")
    private String status;

    @a_2
    @c_2("message")
    private String message;

    /**
     * Entries come from the "record" key; version is mapped but has no getter.
     */
    @a_2 @c_2("record")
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
