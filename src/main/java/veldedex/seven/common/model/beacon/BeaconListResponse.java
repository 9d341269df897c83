package veldedex.seven.common.model.beacon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the beacon list call: status "S", the beacons changed since the time sent, and the
 * time to send next.
 */
public class BeaconListResponse extends BeaconBaseResponse {
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("beacon_list")
	@Expose
	private List<BeaconList> beaconList;
	@SerializedName("beacon_update_time")
	@Expose
	private String updateTime;

	public String getStatus() {
		return status;
	}

	public List<BeaconList> getBeaconList() {
		return beaconList;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}
