/*
 * Gson-mapped message body with a list of token strings, a device-type string and one Payload,
 * each marked @Expose and written under its capitalized JSON key.
 */
package veldedex.seven.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GcmNotificationModel {
	@Expose
	@SerializedName("Tokens")
	private List<String> Tokens = new ArrayList<String>();
	@Expose
	@SerializedName("DeviceType")
	private String DeviceType;
	@Expose
	@SerializedName("Payload")
	private Payload Payload;

	public List<String> getTokens() {
		return Tokens;
	}

	public void setTokens(List<String> Tokens) {
		this.Tokens = Tokens;
	}

	public String getDeviceType() {
		return DeviceType;
	}

	public void setDeviceType(String DeviceType) {
		this.DeviceType = DeviceType;
	}

	public Payload getPayload() {
		return Payload;
	}

	public void setPayload(Payload Payload) {
		this.Payload = Payload;
	}
}
