/*
 * Haversine helpers for great-circle angles: haversineSum combines latitude and longitude
 * differences into one haversine value, and haversineToAngle converts it back to radians.
 */
package app.geo;

class GeoMath {

    static double haversineToAngle(double haversine) {
        return 2.0 * Math.asin(Math.sqrt(haversine));
    }

    static double haversine(double angleInRadians) {
        double sin = Math.sin(angleInRadians * 0.5);
        return sin * sin;
    }

    static double haversineSum(double lat1Rad, double lat2Rad, double lngDiffRad) {
        return haversine(lat1Rad - lat2Rad) + haversine(lngDiffRad)
                * Math.cos(lat1Rad) * Math.cos(lat2Rad);
    }

}
