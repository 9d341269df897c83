/*
 * Pairs a BeaconList with the update time string it belongs to; both stay null until their setters
 * are called.
 */
package veldedex.seven.common.model.beacon;

public class BeaconListWithTime {
	private BeaconList beaconList;
	private String updateTime;
	public BeaconList getBeaconList() {
		return beaconList;
	}
	public void setBeaconList(BeaconList beaconList) {
		this.beaconList = beaconList;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
