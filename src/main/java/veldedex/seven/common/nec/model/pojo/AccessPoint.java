/*
 * Holds one wireless access point entry, pairing a BSSID and SSID with a store ID and a push flag.
 * The values are fixed by the constructor and exposed only through getters.
 */
package veldedex.seven.common.nec.model.pojo;

public class AccessPoint {

    private String bssid;
    private String ssid;
    private String storeId;
    private boolean push;

    public AccessPoint(String bssid, String ssid, String storeId, boolean push) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.storeId = storeId;
        this.push = push;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isPush() {
        return push;
    }
}
