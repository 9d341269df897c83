package app.response;

import java.util.List;

import F3.a_2;
import F3.c_2;

/**
 * Exposes only the record list; version, status and message have no getters.
 */
public class ReceiptListResponse {
    @a_2
    @c_2("ver")
    private String version;

    @a_2
    @c_2("status")
    private String status;

    @a_2
    @c_2("message")
    private String message;

    @a_2
    @c_2("record")
    private List<ReceiptInfo> records;

    public ReceiptListResponse() {
    }

    public List<ReceiptInfo> getRecords() {
        return this.records;
    }
}
