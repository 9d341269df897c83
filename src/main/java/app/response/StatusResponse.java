package app.response;

import F3.a_2;
import F3.c_2;

/**
 * Maps only version, status and message; version has no getter.
 */
public class StatusResponse {
    @a_2
    @c_2("ver")
    private String version;

    @a_2
    @c_2("status")
    private String status;

    @a_2
    @c_2("message")
    private String message;

    public StatusResponse() {
    }

    public String getMessage() {
        return this.message;
    }

    public String getStatus() {
        return this.status;
    }
}
