/*
 * Carries one coupon together with the store it belongs to, its texts, image URLs, validity dates
 * and a distance. All of these are set once by the constructor and read through getters, and there
 * are no setters.
 */
package veldedex.seven.common.nec.model.pojo;

import java.util.Date;

public class Coupon {

    /**
     * These null initializers have no lasting effect, because the constructor assigns all four
     * image URLs, possibly to null.
     */
    private String imageUrlRaw = null;
    private String imageUrlLarge = null;
    private String imageUrlMedium = null;
    private String imageUrlSmall = null;
    private String storeId;
    private String storeName;
    private String categoryCode;
    private String storeImageUrl;
    /**
     * The numeric id is separate from the string code, and both are kept as passed.
     */
    private int id;
    private int type;
    private String code;
    private String name;
    private String usageRestrictions;
    private String offerRestrictions;
    private String detail;
    private String note;
    private boolean registered;
    /**
     * The three Date fields hold the same objects that were passed in, and the getters return them
     * unchanged, so changing a returned Date also changes this coupon.
     */
    private Date expire;
    private Date openDate;
    private Date closeDate;
    /**
     * This is stored as given; nothing here computes or updates the distance.
     */
    private double distance;

    /**
     * The parameter order differs from the field order: the four image URLs come after registered
     * and before the dates. Because many adjacent parameters are Strings, a swapped argument still
     * compiles, so callers must match positions carefully.
     */
    public Coupon(String storeId, String storeName, String categoryCode,
                  String storeImageUrl, int id, int type, String code, String name,
                  String usageRestrictions, String offerRestrictions, String detail,
                  String note, boolean registered, String imageUrlRaw,
                  String imageUrlLarge, String imageUrlMedium, String imageUrlSmall,
                  Date expire, Date openDate, Date closeDate, double distance) {
        this.storeId = storeId;
        this.storeName = storeName;
        this.categoryCode = categoryCode;
        this.storeImageUrl = storeImageUrl;
        this.id = id;
        this.type = type;
        this.code = code;
        this.name = name;
        this.usageRestrictions = usageRestrictions;
        this.offerRestrictions = offerRestrictions;
        this.detail = detail;
        this.note = note;
        this.registered = registered;
        this.imageUrlRaw = imageUrlRaw;
        this.imageUrlLarge = imageUrlLarge;
        this.imageUrlMedium = imageUrlMedium;
        this.imageUrlSmall = imageUrlSmall;
        this.expire = expire;
        this.openDate = openDate;
        this.closeDate = closeDate;
        this.distance = distance;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getStoreImageUrl() {
        return storeImageUrl;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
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

    public Date getExpire() {
        return expire;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public double getDistance() {
        return distance;
    }
}
