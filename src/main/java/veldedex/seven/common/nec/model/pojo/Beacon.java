/*
 * Value holder for one beacon record: the constructor stores six values and each getter returns
 * one unchanged, with nothing shown changing them later.
 */
package veldedex.seven.common.nec.model.pojo;

/**
 * A partner store's beacon: its identifiers, proximity, the store it stands in and whether it
 * pushes.
 */
public class Beacon {

    /**
     * uuid, major, minor and proximity are kept as strings as received, with no parsing or range
     * check here.
     */
    private String uuid;
    private String major;
    private String minor;
    private String proximity;
    private String storeId;
    /**
     * The only field that is not a string.
     */
    private boolean push;

    public Beacon(String uuid, String major, String minor, String proximity, String storeId, boolean push) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.storeId = storeId;
        this.push = push;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getProximity() {
        return proximity;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isPush() {
        return push;
    }
}
