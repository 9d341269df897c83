/*
 * Gson-mapped store that the Maps clustering library can place as a marker. Its position comes
 * from the string fields y as latitude and x as longitude, parsed on every call. Two fields
 * outside the JSON keep whether the store is in a chosen set and its distance in meters from a
 * given location.
 */
package app.core2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import app.geo.DistanceUtils;

import java.util.ArrayList;
import java.util.List;

public class Store implements ClusterItem {
    @Expose
    @SerializedName(value = "store_id")
    public String storeId;
    @Expose
    @SerializedName(value = "store_name")
    public String storeName;
    @Expose
    @SerializedName(value = "address")
    public String address;
    @Expose
    @SerializedName(value = "x")
    public String x;
    @Expose
    @SerializedName(value = "y")
    public String y;
    @Expose
    @SerializedName(value = "zip")
    public String zip;
    @Expose
    @SerializedName(value = "tel_area")
    public String telArea;
    @Expose
    @SerializedName(value = "tel_no")
    public String telNo;
    @Expose
    @SerializedName(value = "city")
    public String city;
    @Expose
    @SerializedName(value = "town")
    public String town;
    @Expose
    @SerializedName(value = "service_item")
    public List<String> serviceItems;
    @Expose
    @SerializedName(value = "op_time")
    public String opTime;
    @Expose
    @SerializedName(value = "op_day")
    public String opDay;

    private boolean selected;
    private double distance; // user current location to here, -1 when unknown
    private LatLng toLatLng(){
        // Parsed on every call; non-numeric text throws NumberFormatException and a null field
        // throws NullPointerException.
        double lat = Double.parseDouble(y);
        double lng = Double.parseDouble(x);
        return new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return toLatLng();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public void markSelected(ArrayList<Store> markedStores) {
        // Linear scan matching on storeId with equals, so a different Store object with the same
        // id counts; an empty list clears the flag.
        for (Store store : markedStores) {
            if (store.storeId.equals(this.storeId)) {
                this.setSelected(true);
                return; // 找到就不用繼續
            }
        }
        this.setSelected(false);
    }

    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void updateDistance(Location location) {
        // A null location stores -1; otherwise distanceMeters measures from the location to this
        // store's position.
        if (location != null)
            this.distance = DistanceUtils.distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), this.toLatLng());
        else
            this.distance = -1;
    }

}
