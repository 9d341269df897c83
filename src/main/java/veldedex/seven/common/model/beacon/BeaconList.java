/*
 * Holds one entry of a beacon list reply as Gson fills it, mapping each snake_case key named by
 * @SerializedName onto a field. All seven fields are strings kept as sent, so major, minor and
 * status are never parsed to numbers here.
 */
package veldedex.seven.common.model.beacon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One beacon of the list. Status "1" means it exists and "2" that it was deleted.
 */
public class BeaconList {
	@SerializedName("sn")
	@Expose
	private String sn;
	@SerializedName("group_id")
	@Expose
	private String groupId;
	@SerializedName("store_id")
	@Expose
	private String storeId;
	@SerializedName("beacon_major")
	@Expose
	private String beaconMajor;
	@SerializedName("beacon_minor")
	@Expose
	private String beaconMinor;
	@SerializedName("beacon_uuid")
	@Expose
	private String beaconUuid;
	@SerializedName("beacon_status")
	@Expose
	private String beaconStatus;

	/**
	 * sn has a getter but no setter, so callers cannot replace it; each of the other six fields
	 * has both.
	 */
	public String getSn() {
		return sn;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getBeaconMajor() {
		return beaconMajor;
	}

	public void setBeaconMajor(String beaconMajor) {
		this.beaconMajor = beaconMajor;
	}

	public String getBeaconMinor() {
		return beaconMinor;
	}

	public void setBeaconMinor(String beaconMinor) {
		this.beaconMinor = beaconMinor;
	}

	public String getBeaconUuid() {
		return beaconUuid;
	}

	public void setBeaconUuid(String beaconUuid) {
		this.beaconUuid = beaconUuid;
	}

	public String getBeaconStatus() {
		return beaconStatus;
	}

	public void setBeaconStatus(String beaconStatus) {
		this.beaconStatus = beaconStatus;
	}
}
