/*
 * Gson fills every annotated field from the coupon JSON, and the class exposes them through
 * getters. Only status and state can be changed after parsing, which lets the list record redeem
 * results locally. state has no @Expose or @SerializedName. A Gson built to require @Expose
 * therefore neither reads nor writes it, so every parsed record starts at -1 until the list checks
 * it.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One coupon of an event, as the coupon queries return it.
 */
public class BarcodeRecord {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("flags")
    private String flags;
    @Expose
    @SerializedName("pin_code")
    private String pinCode;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("barcode")
    private String barcode;
    @Expose
    @SerializedName("second_barcode")
    private String secondBarcode;
    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    @SerializedName("start_date")
    private String startDate;
    @Expose
    @SerializedName("end_date")
    private String endDate;
    @Expose
    @SerializedName("link_text")
    private String linkText;
    @Expose
    @SerializedName("link_url")
    private String linkUrl;
    @Expose
    @SerializedName("store_name")
    private String storeName;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Redeem state shown in the list: -1 not checked yet, 0 not redeemed, 1 redeemed, 2 updating.
     */
    private int state = -1;

    public String getCode() {
        return code;
    }

    public String getFlags() {
        return flags;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSecondBarcode() {
        return secondBarcode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Overwrites the status that came from the server with one found later, in this object only.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    /**
     * Any int is accepted. Nothing here keeps state within the documented -1 to 2 range.
     */
    public void setState(int state) {
        this.state = state;
    }
}
