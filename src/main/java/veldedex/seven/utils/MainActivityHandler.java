/*
 * Declares what the main screen exposes for the store search: service and location filters as
 * display values and as SQL text, the favorite store, and the saved map camera.
 */
package veldedex.seven.utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import veldedex.seven.model.StoreDetail;

public interface MainActivityHandler {
    /**
     * Filled with String.format, county first and area second.
     */
    String LOCATION_WHERE_FORMAT = "_county ='%s' AND _area ='%s'";

    String getServiceFilterSql();

    boolean[] getServiceFilterArray();

    void setLocationFilterText(String county, String area);

    String getLocationFilterText();

    void setServiceFilterArray(boolean[] value);

    void setServiceFilterSql(String value);

    String getLocationFilterSql();

    void setFavoriteStore(String storeKey);

    void removeFavoriteStore();

    StoreDetail getFavoriteStore();

    void setMapCamera(LatLng latLng, float size);

    CameraUpdate getMapCamera();
}
