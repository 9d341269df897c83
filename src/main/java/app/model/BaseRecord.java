/*
 * Gson fills every field from the activity JSON, and each field has a getter. exchangeStatus is
 * the only field that can be changed afterwards, through setStatusText, so the list can show an
 * exchange check's result in place of the parsed status.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One gift of a bonus activity, as the activity query returns it.
 */
public class BaseRecord {
    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    @SerializedName("exchange")
    private String exchange;
    @Expose
    @SerializedName("exchange_url")
    private String exchangeUrl;
    @Expose
    @SerializedName("gift_type")
    private String giftType;
    @Expose
    @SerializedName("gift_name")
    private String giftName;
    @Expose
    @SerializedName("key_1")
    private String key1;
    @Expose
    @SerializedName("key_2")
    private String key2;
    @Expose
    @SerializedName("key_3")
    private String key3;
    /**
     * The snake_case keys ending in _s and _e map to the start and end of the exchange period.
     */
    @Expose
    @SerializedName("exchange_date_s")
    private String exchangeDateStart;
    @Expose
    @SerializedName("exchange_date_e")
    private String exchangeDateEnd;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("exchange_status")
    private String exchangeStatus;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExchange() {
        return exchange;
    }

    public String getExchangeUrl() {
        return exchangeUrl;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getKey1() {
        return key1;
    }

    public String getKey2() {
        return key2;
    }

    public String getKey3() {
        return key3;
    }

    public String getExchangeDateStart() {
        return exchangeDateStart;
    }

    public String getExchangeDateEnd() {
        return exchangeDateEnd;
    }

    public String getDescription() {
        return description;
    }

    public String getExchangeStatus() {
        return exchangeStatus;
    }

    /**
     * The exchange status found by the list's check ("01" not exchanged, "02" exchanged).
     */
    public void setStatusText(String exchangeStatus) {
        // Writes the same field that getExchangeStatus returns, replacing the value Gson parsed.
        // Later reads see the checked status, not the server's.
        this.exchangeStatus = exchangeStatus;
    }
}
