package app.response;

import java.util.List;

import F3.a_2;
import F3.c_2;

public class IndexedListResponse {
    @a_2@c_2("ver")
    private String version;

    @a_2 @c_2("status")
    private String status;

    @a_2 @c_2("message")
    private String message;

    /**
     * Typed as IndexedRecord, so each record built by its constructor starts at index -1 until
     * setIndex.
     */
    @a_2
    @c_2("record")
    private List<IndexedRecord> records;

    public IndexedListResponse() {
    }

    public String getMessage() {
        return this.message;
    }

    public List<IndexedRecord> getRecords() {
        return this.records;
    }

    public String getStatus() {
        return this.status;
    }
}
