/*
 * Immutable record of one region for listing and mapping. All six fields are final, set once by
 * the constructor and exposed through getters, with no validation.
 */
package model;

/**
 * One region: county and area with their sort orders, and the area's coordinates.
 */
public class StoreInfo {
    private final String county;
    /**
     * Sort keys are kept beside the names; nothing in this class compares them.
     */
    private final int countyPriority;
    private final String area;
    private final int areaPriority;
    /**
     * Plain doubles with no range check, so any value is accepted.
     */
    private final double latitude;
    private final double longitude;

    public StoreInfo(String county, int countyPriority, String area, int areaPriority, double latitude, double longitude) {
        this.county = county;
        this.countyPriority = countyPriority;
        this.area = area;
        this.areaPriority = areaPriority;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCounty() {
        return county;
    }

    public int getCountyPriority() {
        return countyPriority;
    }

    public String getArea() {
        return area;
    }

    public int getAreaPriority() {
        return areaPriority;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
