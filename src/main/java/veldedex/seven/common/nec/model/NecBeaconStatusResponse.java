package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

/**
 * Reads the shop object of a successful beacon reply into flat fields. The same class is the
 * return type of both queryBeaconStatus and registerBeacon. If the reply fails or has no shop
 * object, every String stays null and latitude and longitude stay 0.0, so a missing shop looks the
 * same as a failure except through isSuccess.
 */
public class NecBeaconStatusResponse extends NecBaseResponse {
    private String id;
    private String code;
    private String name;
    private String title;
    private String daysOff;
    private String checkInLocation;
    private String access;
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
    /**
     * The image fields start as explicit nulls and are overwritten only when a shop object is
     * present.
     */
    private String imageUrlRaw = null;
    private String imageUrlLarge = null;
    private String imageUrlMedium = null;
    private String imageUrlSmall = null;
    private String imageUrlThumbnail = null;
    private String imageFloor = null;
    private String categoryCode;

    public NecBeaconStatusResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            // A reply can succeed and still have no shop object, and then every field keeps its
            // default.
            JSONObject shop = response.optJSONObject("shop");

            if (shop != null) {
                this.id = shop.optString("shop_id");
                this.code = shop.optString("shop_code");
                this.name = shop.optString("shop_name");
                // The four intro_msg keys are spread, in numeric order, across title, daysOff,
                // checkInLocation and access. Reordering these lines would put text in the wrong
                // getter.
                this.title = shop.optString("intro_msg1");
                this.daysOff = shop.optString("intro_msg2");
                this.checkInLocation = shop.optString("intro_msg3");
                this.access = shop.optString("intro_msg4");
                // Coordinates are read as doubles, so a value the JSON gives as a string depends
                // on how optDouble converts it.
                this.latitude = shop.optDouble("lat");
                this.longitude = shop.optDouble("lng");
                this.postalCode = shop.optString("zip_code");
                this.county = shop.optString("pref");
                this.area = shop.optString("city");
                // address1 holds the street address and address2 the building, while pref and city
                // fill county and area.
                this.address = shop.optString("address1");
                this.building = shop.optString("address2");
                this.telephone = shop.optString("tel");
                // The key is uppercase FAX, unlike the other lowercase keys, and must be matched
                // exactly.
                this.fax = shop.optString("FAX");
                this.email = shop.optString("email");
                this.businessHours = shop.optString("business_hours");
                // img_shop_photo is the full photo. The logo variants x, l, s and c map in that
                // order to large, medium, small and thumbnail.
                this.imageUrlRaw = shop.optString("img_shop_photo");
                this.imageUrlLarge = shop.optString("img_logo_x");
                this.imageUrlMedium = shop.optString("img_logo_l");
                this.imageUrlSmall = shop.optString("img_logo_s");
                this.imageUrlThumbnail = shop.optString("img_logo_c");
                this.imageFloor = shop.optString("img_floor");
                this.categoryCode = shop.optString("category_code");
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

    public String getImageFloor() {
        return imageFloor;
    }

    public String getCategoryCode() {
        return categoryCode;
    }
}
