/*
 * Gson model of a transaction list reply that can also be passed between Android components as a
 * Parcelable. Gson fills the trace id, status, message and a results list of TransactionItem.
 * writeToParcel and the Parcel constructor copy those fields in one fixed order. The nested list
 * is written through each item's own writeToParcel and rebuilt with TransactionItem.CREATOR. The
 * no-argument constructors are for Gson, and the Parcel constructors are for the CREATOR fields.
 */
package app.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TransactionListResponse implements Parcelable {

    @Expose
    @SerializedName("traceid")
    private String traceId;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;

    /**
     * One transaction entry, parcelled the same way as the outer reply. Only four of its seven
     * fields have getters, while tradeTime, storeId and store travel through the parcel but cannot
     * be read.
     */
    public static class TransactionItem implements Parcelable {
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("cardno")
        private String cardNo;
        @Expose
        @SerializedName("last_amt")
        private String lastAmount;
        @Expose
        @SerializedName("tradetime")
        private String tradeTime;
        @Expose
        @SerializedName("storeid")
        private String storeId;
        @Expose
        @SerializedName("store")
        private String store;

        public TransactionItem() { }

        public String getCardNo() {
            return cardNo;
        }

        public String getLastAmount() {
            return lastAmount;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }

        @Override
        public int describeContents() {
            // Returning 0 declares that the parcelled contents hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the read order in the Parcel constructor field for
            // field. Swapping two lines would put one field's value into another without any
            // error, since all seven are strings.
            dest.writeString(this.status);
            dest.writeString(this.message);
            dest.writeString(this.cardNo);
            dest.writeString(this.lastAmount);
            dest.writeString(this.tradeTime);
            dest.writeString(this.storeId);
            dest.writeString(this.store);
        }

        /**
         * Reads the seven strings back in exactly the sequence writeToParcel wrote them.
         */
        protected TransactionItem(Parcel in) {
            this.status = in.readString();
            this.message = in.readString();
            this.cardNo = in.readString();
            this.lastAmount = in.readString();
            this.tradeTime = in.readString();
            this.storeId = in.readString();
            this.store = in.readString();
        }

        /**
         * Android looks up this static CREATOR by name to rebuild items, and the outer constructor
         * passes it to createTypedArrayList for the results list.
         */
        public static final Creator<TransactionItem> CREATOR = new Creator<TransactionItem>() {
            @Override
            public TransactionItem createFromParcel(Parcel source) {
                return new TransactionItem(source);
            }

            @Override
            public TransactionItem[] newArray(int size) {
                return new TransactionItem[size];
            }
        };
    }

    @Expose @SerializedName("results")
    private List<TransactionItem> results;

    public TransactionListResponse() { }

    public String getMessage() {
        return message;
    }

    public List<TransactionItem> getResults() {
        return results;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.traceId);
        dest.writeString(this.status);
        dest.writeString(this.message);
        // writeTypedList marks a null list, and createTypedArrayList returns null for that mark,
        // so a null results value survives the round trip.
        dest.writeTypedList(this.results);
    }

    protected TransactionListResponse(Parcel in) {
        this.traceId = in.readString();
        this.status = in.readString();
        this.message = in.readString();
        // Must stay the last read, to match the list being written last.
        this.results = in.createTypedArrayList(TransactionItem.CREATOR);
    }

    public static final Creator<TransactionListResponse> CREATOR = new Creator<TransactionListResponse>() {
        @Override
        public TransactionListResponse createFromParcel(Parcel source) {
            return new TransactionListResponse(source);
        }

        @Override
        public TransactionListResponse[] newArray(int size) {
            return new TransactionListResponse[size];
        }
    };
}
