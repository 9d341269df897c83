/*
 * Gson model of a store trade reply with trace id, status, message, pin code, trade date, trade
 * time, store id and store name strings. Only status and trade date have getters, and the rest are
 * filled but not exposed.
 */
package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StoreTradeResponse {

    @Expose @SerializedName("traceid")
    private String traceId;


    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("pincode")
    private String pinCode;

    @Expose
    @SerializedName("tradedate")
    private String tradeDate;

    @Expose
    @SerializedName("tradetime")
    private String tradeTime;


    @Expose
    @SerializedName("storeid")
    private String storeId;

    @Expose
    @SerializedName("store")
    private String store;



    public StoreTradeResponse() {
    }

    public String getStatus() {
        return this.status;
    }

    public String getTradeDate() {
        return this.tradeDate;
    }
}
