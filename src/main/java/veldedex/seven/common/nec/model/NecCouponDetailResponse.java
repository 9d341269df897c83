package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the coupon object of a successful detail reply. It turns flag integers into booleans and
 * parses the open and close dates with a fixed pattern. Without success or a coupon object, every
 * field keeps its default: null Strings and Dates, type 0 and false flags.
 */
public class NecCouponDetailResponse extends NecBaseResponse
{
    /**
     * A four-digit year, month and day separated by slashes, then a 24-hour hour and minute
     * separated by a colon. open_date and close_date must match it, or they become null.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm";

    private String storeId;
    private String storeName;
    private String id;
    private int type;
    private boolean surprise;
    private String code;
    private String name;
    private String usageRestrictions;
    private String offerRestrictions;
    private String detail;
    private String note;
    private boolean registered;
    private String availibleInfo;
    private Date openDate;
    private Date closeDate;
    private String imageUrlRaw = null;
    private String imageUrlLarge = null;
    private String imageUrlMedium = null;
    private String imageUrlSmall = null;

    public NecCouponDetailResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            JSONObject coupon = response.optJSONObject("coupon");

            if (coupon != null) {
                this.storeId = coupon.optString("shop_id");
                this.storeName = coupon.optString("shop_name");
                this.id = coupon.optString("coupon_id");
                // coupon_id stays a String here, while coupon_type is read as an int.
                this.type = coupon.optInt("coupon_type");
                // surprise_flag and my_coupon_flag are true only for the value 1. Any other number
                // gives false.
                this.surprise = (coupon.optInt("surprise_flag") == 1);
                this.code = coupon.optString("coupon_code");
                this.name = coupon.optString("coupon_name");
                // The four intro_msg keys fill usageRestrictions, offerRestrictions, detail and
                // note, in that numeric order.
                this.usageRestrictions = coupon.optString("intro_msg1");
                this.offerRestrictions = coupon.optString("intro_msg2");
                this.detail = coupon.optString("intro_msg3");
                this.note = coupon.optString("intro_msg4");
                this.registered = (coupon.optInt("my_coupon_flag") == 1);
                // img_content_photo is the full image. The l, m and s variants map to large,
                // medium and small.
                this.imageUrlRaw = coupon.optString("img_content_photo");
                this.imageUrlLarge = coupon.optString("img_content_l");
                this.imageUrlMedium = coupon.optString("img_content_m");
                this.imageUrlSmall = coupon.optString("img_content_s");
                // avail_info is kept as text and is not parsed as a date.
                this.availibleInfo = coupon.optString("avail_info");
                this.openDate = parseDate(coupon.optString("open_date"));
                this.closeDate = parseDate(coupon.optString("close_date"));
            }
        }
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter state is shared between
     * parses. Text that does not match DATE_FORMAT prints the exception and returns null, and the
     * constructor carries on with the other fields.
     */
    private Date parseDate(String date) {
        // The default locale only affects locale-sensitive parts of the pattern, and this numeric
        // pattern has few of them.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date parsedDate = null;

        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public boolean isSurprise() {
        return surprise;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getUsageRestrictions() {
        return usageRestrictions;
    }

    public String getOfferRestrictions() {
        return offerRestrictions;
    }

    public String getDetail() {
        return detail;
    }

    public String getNote() {
        return note;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getImageUrlRaw() {
        return imageUrlRaw;
    }

    public String getImageUrlLarge() {
        return imageUrlLarge;
    }

    public String getImageUrlMedium() {
        return imageUrlMedium;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    public String getAvailibleInfo() {
        return availibleInfo;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }
}
