/*
 * Builds one shop's detail from a server JSON reply. The superclass constructor handles the reply
 * first. Only when isSuccess() then reports success and a "shop" object is present are the fields
 * filled; otherwise they keep their defaults: null strings and links, 0.0 coordinates and a false
 * coupon flag. A nested "sns" object and a "url" array are read after the flat keys, each only
 * when present. After construction the object is read-only through its getters.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.nec.model.pojo.Link;

public class NecStoreDetailResponse extends NecBaseResponse {

    /**
     * The constructor overwrites these image URLs only on the success path that has a shop object;
     * otherwise they stay null.
     */
    private String imageUrlRaw = null;
    private String imageUrlLarge = null;
    private String imageUrlMedium = null;
    private String imageUrlSmall = null;
    private String imageUrlThumbnail = null;
    private String checkInLocationImage = null;

    private String id;
    private String code;
    private String name;
    private String title;
    private String daysOff;
    private String checkInLocation;
    private String access;
    /**
     * The coordinates come from optDouble on "lat" and "lng", and they stay 0.0 when the reply
     * fails or has no shop.
     */
    private double latitude;
    private double longitude;
    private String postalCode;
    private String county;
    private String area;
    private String address;
    private String building;
    private String telephone;
    private String fax;
    private String email;
    private String businessHours;
    private boolean hasCoupon;
    private String shopInfo;
    private String twitterAccount;
    private String twitterMemo;
    private String faceebookAccount;
    private String facebookMemo;
    private Link[] links;

    public NecStoreDetailResponse(JSONObject response) {
        super(response);
        // The success check runs only after the superclass constructor has handled the same reply.
        if (isSuccess()) {
            final JSONObject shop;
            shop = response.optJSONObject("shop");
            if (shop != null) {
                id = shop.optString("shop_id");
                code = shop.optString("shop_code");
                name = shop.optString("shop_name");
                // The four numbered intro messages map by position: intro_msg1 to title,
                // intro_msg2 to daysOff, intro_msg3 to checkInLocation and intro_msg4 to access.
                title = shop.optString("intro_msg1");
                daysOff = shop.optString("intro_msg2");
                checkInLocation = shop.optString("intro_msg3");
                access = shop.optString("intro_msg4");
                latitude = shop.optDouble("lat");
                longitude = shop.optDouble("lng");
                postalCode = shop.optString("zip_code");
                county = shop.optString("pref");
                area = shop.optString("city");
                address = shop.optString("address1");
                building = shop.optString("address2");
                telephone = shop.optString("tel");
                fax = shop.optString("FAX");
                email = shop.optString("email");
                businessHours = shop.optString("business_hours");
                imageUrlRaw = shop.optString("img_shop_photo");
                imageUrlLarge = shop.optString("img_logo_x");
                imageUrlMedium = shop.optString("img_logo_l");
                imageUrlSmall = shop.optString("img_logo_s");
                imageUrlThumbnail = shop.optString("img_logo_c");
                checkInLocationImage = shop.optString("img_checkin_l");
                // Only a flag of exactly 1 counts as having a coupon, so values such as 0 or 2
                // both give false.
                hasCoupon = (shop.optInt("coupon_flag") == 1);
                shopInfo = shop.optString("shop_info");

                final JSONObject snsAccount;
                snsAccount = shop.optJSONObject("sns");
                // Without an "sns" object the four social account and memo fields stay null, even
                // though the rest of the shop is filled.
                if (snsAccount != null) {
                    twitterAccount = snsAccount.optString("twitter_account");
                    twitterMemo = snsAccount.optString("twitter_memo");
                    faceebookAccount = snsAccount.optString("facebook_account");
                    facebookMemo = snsAccount.optString("facebook_memo");
                }

                final JSONArray urls;
                urls = shop.optJSONArray("url");
                if (urls != null) {
                    JSONObject jsonObject;
                    // The array is sized from the JSON array. An empty "url" array gives a
                    // zero-length array, while a missing key leaves links null, so callers must
                    // handle both cases.
                    links = new Link[urls.length()];
                    for (int i = 0; i < links.length; ++i) {
                        jsonObject = urls.optJSONObject(i);
                        // Links keep the JSON array order. disp_order is only stored on each Link,
                        // and nothing here sorts by it.
                        links[i] = new Link(
                            jsonObject.optString("url"),
                            jsonObject.optString("url_text"),
                            jsonObject.optInt("disp_order"));
                    }
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDaysOff() {
        return daysOff;
    }

    public String getCheckInLocation() {
        return checkInLocation;
    }

    public String getAccess() {
        return access;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCounty() {
        return county;
    }

    public String getArea() {
        return area;
    }

    public String getAddress() {
        return address;
    }

    public String getBuilding() {
        return building;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getBusinessHours() {
        return businessHours;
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

    public String getImageUrlThumbnail() {
        return imageUrlThumbnail;
    }

    public String getCheckInLocationImage() {
        return checkInLocationImage;
    }

    public boolean isHasCoupon() {
        return hasCoupon;
    }

    public String getShopInfo() {
        return shopInfo;
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public String getTwitterMemo() {
        return twitterMemo;
    }

    public String getFaceebookAccount() {
        return faceebookAccount;
    }

    public String getFacebookMemo() {
        return facebookMemo;
    }

    public Link[] getLinks() {
        return links;
    }
}
