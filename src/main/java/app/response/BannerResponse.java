/*
 * Builds a list of Banner objects from a reply that BaseResponse has already checked. The list is
 * filled only when the status reads as success and a banner array is present. Each entry's start
 * and end timestamps come from joining a separate date string and time string, and its order comes
 * from a numeric string.
 */
package app.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import json.JsonArray;
import json.RequestParams;
import model.Banner;

public class BannerResponse extends BaseResponse {
    private ArrayList<Banner> banners;

    public BannerResponse(RequestParams json) {
        super(json);
        if (isSuccess()) {
            JsonArray bannerArray = json.getJsonArray("banner");
            if (bannerArray != null) {
                // The list stays null on failure or when the banner key is missing, so callers of
                // getBanners must handle null.
                banners = new ArrayList<>(bannerArray.length());
                for (int i = 0; i < bannerArray.length(); ++i) {
                    RequestParams eachObj = bannerArray.getObject(i);
                    banners.add(new Banner(eachObj.getString("Mobile_APP_BigBannerTitle"),
                            eachObj.getString("Image"),
                            eachObj.getString("Link"),
                            parseDate(eachObj.getString("SDate"), eachObj.getString("STime")),
                            parseDate(eachObj.getString("EDate"), eachObj.getString("ETime")),
                            parseOrder(eachObj.getString("Mobile_OrderBy"))
                    ));
                }
            }
        }
    }

    // Joins the date and time parts and parses them as one timestamp
    private Date parseDate(String dateStr, String timeStr) {
        // The pattern expects an 8-digit date followed by a 6-digit time, which is why the two
        // parts are simply concatenated.
        DateFormat dateFormat  = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(dateStr+timeStr);
        } catch (ParseException e) {
            // A parse failure is only printed, and the method returns null, so the Banner receives
            // a null date.
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Null maps to -1 and blank text maps to 0.
     */
    private int parseOrder(String orderStr) {
        if (orderStr == null) {
            return -1;
        }
        if (orderStr.trim().isEmpty()) {
            return 0;
        }
        // The untrimmed string is parsed as is, so any non-numeric text throws
        // NumberFormatException out of the constructor.
        return Integer.parseInt(orderStr);
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }
}
