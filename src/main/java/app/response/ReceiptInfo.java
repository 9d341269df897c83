package app.response;

import F3.a_2;
import F3.c_2;

/**
 * Only the track letters and the start and end track numbers have getters; type name and period
 * fields are held but not exposed.
 */
public class ReceiptInfo {
    @a_2 @c_2("type_name") private String typeName;
    @a_2 @c_2("receipt_period_s") private String receiptPeriodStart;
    @a_2 @c_2("receipt_period_e") private String receiptPeriodEnd;
    @a_2 @c_2("receipt_track_eng") private String receiptTrackEng;
    @a_2 @c_2("receipt_track_num_s") private String receiptTrackNumStart;
    @a_2 @c_2("receipt_track_num_e") private String receiptTrackNumEnd;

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
