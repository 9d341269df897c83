/*
 * Represents a store as a map cluster item at its latitude and longitude. Once a distance from a
 * chosen point has been set on each store, a list of stores can be sorted by that distance.
 */
package veldedex.seven.common.nec.model.pojo;

import android.location.Location;
import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;

public class NecStore implements ClusterItem, Comparable<NecStore> {

    private String id;
    private String name;
    private String county;
    private String area;
    private String address;
    private String telephone;
    private boolean favorite;
    private LatLng latLng;
    /**
     * This starts at 0.0 until a setPointOfInterestDistance overload runs. After that it holds
     * meters, or -1 when the target was null.
     */
    private double pointOfInterestDistance;

    public NecStore(String id, String name, String county, String area, String address, String telephone, boolean favorite, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.county = county;
        this.area = area;
        this.address = address;
        this.telephone = telephone;
        this.favorite = favorite;
        this.latLng = new LatLng(lat, lng);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public String getTelephone() {
        return telephone;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getPointOfInterestDistance() {
        return pointOfInterestDistance;
    }

    /**
     * SphericalUtil gives the great-circle distance in meters; for example, two points one degree
     * of latitude apart are about 111,000 apart.
     */
    public void setPointOfInterestDistance(LatLng target) {
        if (target != null) {
            pointOfInterestDistance = SphericalUtil.computeDistanceBetween(target, latLng);
        } else {
            pointOfInterestDistance = -1;
        }
    }

    /**
     * Gives the same result as the LatLng overload after copying the Location's coordinates into a
     * new LatLng.
     */
    public void setPointOfInterestDistance(Location target) {
        if (target != null) {
            pointOfInterestDistance = SphericalUtil.computeDistanceBetween(
                new LatLng(target.getLatitude(), target.getLongitude()),
                latLng);
        } else {
            pointOfInterestDistance = -1;
        }
    }

    /**
     * For clustering, the position, title and snippet come from latLng, name and address.
     */
    @Override
    public LatLng getPosition() {
        return latLng;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return address;
    }

    /**
     * Sorts ascending by pointOfInterestDistance. A -1 from a null target sorts before every real
     * distance, and stores that were never set compare as 0.0.
     */
    @Override
    public int compareTo(@NonNull NecStore another) {
        return Double.compare(pointOfInterestDistance, another.pointOfInterestDistance);
    }
}
