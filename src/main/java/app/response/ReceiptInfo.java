/*
 * Gson model of one receipt entry with six strings mapped from snake_case JSON keys. Only
 * receiptTrackEng and the start and end track numbers have getters.
 */
package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReceiptInfo {
    /**
     * The type name and both period strings are filled by Gson but cannot be read from outside.
     */
    @Expose @SerializedName("type_name") private String typeName;
    @Expose @SerializedName("receipt_period_s") private String receiptPeriodStart;
    @Expose @SerializedName("receipt_period_e") private String receiptPeriodEnd;
    @Expose @SerializedName("receipt_track_eng") private String receiptTrackEng;
    @Expose @SerializedName("receipt_track_num_s") private String receiptTrackNumStart;
    @Expose @SerializedName("receipt_track_num_e") private String receiptTrackNumEnd;

    public ReceiptInfo() {
    }

    public String getReceiptTrackEng() {
        return this.receiptTrackEng;
    }

    public String getReceiptTrackNumEnd() {
        return this.receiptTrackNumEnd;
    }

    public String getReceiptTrackNumStart() {
        return this.receiptTrackNumStart;
    }
}
