package veldedex.seven.common.model.beacon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the beacon config call: status "S" and the config of the group asked for.
 */
public class BeaconConfigResponse extends BeaconBaseResponse {
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("config")
	@Expose
	private List<Config> config;

	public String getStatus() {
		return status;
	}

	public List<Config> getConfig() {
		return config;
	}
}
