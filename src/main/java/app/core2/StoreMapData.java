/*
 * Gson target for the store map payload: a version string, the Store list under storeInfo, and the
 * ServiceItem list under serviceInfo.
 */
package app.core2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreMapData {
    @Expose
    @SerializedName(value = "map_ver")
    public String mapVersion;
    @Expose
    @SerializedName(value = "storeInfo")
    public List<Store> stores;
    @Expose
    @SerializedName(value = "serviceInfo")
    public List<ServiceItem> services;
}
