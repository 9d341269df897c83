/*
 * Extends NecStore with the full detail fields of one store. Identity, address parts, telephone
 * and coordinates are kept in the superclass, and the remaining fields are kept here. The favorite
 * flag is the only field that can change after construction, through setFavorite.
 */
package veldedex.seven.common.nec.model.pojo;

public class NecStoreDetail extends NecStore {

    private String imageUrlRaw = null;
    private String imageUrlLarge = null;
    private String imageUrlMedium = null;
    private String imageUrlSmall = null;
    /**
     * The constructor assigns every image URL, possibly to null, so these null initializers are
     * always overwritten.
     */
    private String imageUrlThumbnail = null;

    private String code;
    private String title;
    private String daysOff;
    private String checkInLocation;
    private String access;
    private String postalCode;
    private String building;
    private String fax;
    private String email;
    private String businessHours;
    private boolean hasCoupon;
    /**
     * This shadows NecStore's favorite. isFavorite reads this field, which the constructor sets
     * from the favorite argument, also passed to the superclass. setFavorite changes it later.
     */
    private boolean favorite;
    /**
     * This distance is the value passed in. It is separate from the pointOfInterestDistance that
     * the superclass computes and uses for sorting.
     */
    private double distance;

    /**
     * The arguments are positional: lat and lng come between access and postalCode, and hasCoupon,
     * distance and favorite come last.
     */
    public NecStoreDetail(String id, String code, String name, String title, String daysOff,
                          String checkInLocation, String access, double lat, double lng, String postalCode,
                          String county, String area, String address, String building, String telephone,
                          String fax, String email, String businessHours, String imageUrlRaw,
                          String imageUrlLarge, String imageUrlMedium, String imageUrlSmall, String imageUrlThumbnail,
                          boolean hasCoupon, double distance, boolean favorite) {
        // county, area, address, telephone, lat and lng are passed only to the superclass and are
        // read back through its getters.
        super(id, name, county, area, address, telephone, favorite, lat, lng);

        this.code = code;
        this.title = title;
        this.daysOff = daysOff;
        this.checkInLocation = checkInLocation;
        this.access = access;
        this.postalCode = postalCode;
        this.building = building;
        this.fax = fax;
        this.email = email;
        this.businessHours = businessHours;
        this.imageUrlRaw = imageUrlRaw;
        this.imageUrlLarge = imageUrlLarge;
        this.imageUrlMedium = imageUrlMedium;
        this.imageUrlSmall = imageUrlSmall;
        this.imageUrlThumbnail = imageUrlThumbnail;
        this.hasCoupon = hasCoupon;
        this.distance = distance;
        this.favorite = favorite;
    }

    public String getCode() {
        return code;
    }

    /**
     * This has the same signature as NecStore.getTitle, so it overrides it, and the cluster item
     * title becomes this title instead of the store name.
     */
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

    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getBuilding() {
        return building;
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

    /**
     * Unlike the other boolean getters, this one has no "is" prefix.
     */
    public boolean hasCoupon() {
        return hasCoupon;
    }

    public double getDistance() {
        return distance;
    }
}
