/*
 * Gson model of a list reply that holds version, status, message and a list of IndexedRecord from
 * the record key. The version field has no getter.
 */
package app.response;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IndexedListResponse {
    @Expose@SerializedName("ver")
    private String version;

    @Expose @SerializedName("status")
    private String status;

    @Expose @SerializedName("message")
    private String message;

    /**
     * Left null when the reply has no record key.
     */
    @Expose
    @SerializedName("record")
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
