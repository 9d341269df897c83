package veldedex.seven.common.model.weblogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the member login call: status "S" with the member's guid.
 */
public class OpLoginResponse {
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("guid")
	@Expose
	private String guid;

	public String getStatus() {
		return status;
	}

	public String getGuid() {
		return guid;
	}
}
