/*
 * Value holder for a coded area, described by a latitude and longitude bounding box plus a
 * distance value. The constructor stores its arguments exactly as given.
 */
package veldedex.seven.common.nec.model.pojo;

public class Area {

    private String code;
    private double minLat;
    private double maxLat;
    private double minLng;
    private double maxLng;
    private double distance;

    /**
     * The arguments come min then max for latitude, then min then max for longitude. Nothing
     * checks that min is not above max, so swapped bounds are kept as they are.
     */
    public Area(String code, double minLat, double maxLat, double minLng, double maxLng, double distance) {
        this.code = code;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLng = minLng;
        this.maxLng = maxLng;
        this.distance = distance;
    }

    public String getCode() {
        return code;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public double getDistance() {
        return distance;
    }
}
