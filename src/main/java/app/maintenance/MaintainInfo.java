package app.maintenance;

/**
 * One maintenance notice: its id, the period it applies to and the message shown.
 */
public class MaintainInfo {
    public String id;
    public String startTime;
    public String endTime;
    public String message;
}
