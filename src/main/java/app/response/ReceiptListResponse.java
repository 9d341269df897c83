/*
 * Gson model of a list reply whose record key fills a list of ReceiptInfo. Version, status and
 * message are parsed too, but only the records list has a getter.
 */
package app.response;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceiptListResponse {
    @Expose
    @SerializedName("ver")
    private String version;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("record")
    private List<ReceiptInfo> records;

    public ReceiptListResponse() {
    }

    public List<ReceiptInfo> getRecords() {
        return this.records;
    }
}
