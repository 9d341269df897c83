package app.core2;

import java.util.List;

/**
 * Plain holder whose fields are public and filled from outside this class.
 */
public class StoreMapData {
    @F3.a_2
    @F3.c_2(value = "map_ver")
    public String mapVersion;
    @F3.a_2
    @F3.c_2(value = "storeInfo")
    public List<Store> stores;
    @F3.a_2
    @F3.c_2(value = "serviceInfo")
    public List<ServiceItem> services;
}
