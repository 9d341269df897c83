package app.response;

import F3.a_2;
import F3.c_2;

/**
 * Only status and trade date have getters; pin code, trade time and store fields are held without
 * getters.
 */
public class StoreTradeResponse {

    @a_2 @c_2("traceid")
    private String traceId;


    @a_2
    @c_2("status")
    private String status;

    @a_2
    @c_2("message")
    private String message;

    @a_2
    @c_2("pincode")
    private String pinCode;

    @a_2
    @c_2("tradedate")
    private String tradeDate;

    @a_2
    @c_2("tradetime")
    private String tradeTime;


    @a_2
    @c_2("storeid")
    private String storeId;

    @a_2
    @c_2("store")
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
