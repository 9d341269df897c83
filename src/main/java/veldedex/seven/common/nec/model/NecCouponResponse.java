package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.nec.model.pojo.Coupon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the coupon array of a successful list reply into Coupon objects. It parses three dates per
 * entry with the same pattern as the detail reply. If the array is missing, coupons stays null.
 */
public class NecCouponResponse extends NecBaseResponse
{
    /**
     * Dates must look like a four-digit year, month and day with slashes, then a 24-hour hour and
     * minute. Text that does not match becomes null.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm";

    private Coupon[] coupons;

    public NecCouponResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            JSONArray couponsArray = response.optJSONArray("coupon");

            if (couponsArray != null) {
                // The result keeps the length of the JSON array, so an empty array gives an empty
                // Coupon array.
                this.coupons = new Coupon[couponsArray.length()];

                for (int counter = 0; counter < this.coupons.length; counter++) {
                    JSONObject couponObject = couponsArray.optJSONObject(counter);
                    // The 21 arguments are positional and their order must follow Coupon's
                    // constructor. coupon_id is read with optInt here, and my_coupon_flag becomes
                    // true only for the value 1.
                    this.coupons[counter] = new Coupon(couponObject.optString("shop_id"),
                            couponObject.optString("shop_name"),
                            couponObject.optString("category_code"),
                            couponObject.optString("shop_img_logo"),
                            couponObject.optInt("coupon_id"),
                            couponObject.optInt("coupon_type"),
                            couponObject.optString("coupon_code"),
                            couponObject.optString("coupon_name"),
                            couponObject.optString("intro_msg1"),
                            couponObject.optString("intro_msg2"),
                            couponObject.optString("intro_msg3"),
                            couponObject.optString("intro_msg4"),
                            (couponObject.optInt("my_coupon_flag") == 1),
                            couponObject.optString("img_content_photo"),
                            couponObject.optString("img_content_l"),
                            couponObject.optString("img_content_m"),
                            couponObject.optString("img_content_s"),
                            parseDate(couponObject.optString("avail_date_to")),
                            parseDate(couponObject.optString("open_date")),
                            parseDate(couponObject.optString("close_date")),
                            couponObject.optDouble("distance"));
                }
            }
        }
    }

    /**
     * Builds a fresh formatter on each call. A ParseException is printed and gives null instead of
     * aborting the loop.
     */
    private Date parseDate(String date) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date parsedDate = null;

        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public Coupon[] getCoupons() {
        return coupons;
    }
}
