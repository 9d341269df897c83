package app.response;

import F3.a_2;
import F3.c_2;

/**
 * Same three keys as StatusResponse, but nothing is exposed.
 */
public class ResponseFields {
    @a_2
    @c_2("ver")
    private String version;

    @a_2
    @c_2("status")
    private String status;

    @a_2
    @c_2("message")
    private String message;

    public ResponseFields() {
    }
}
