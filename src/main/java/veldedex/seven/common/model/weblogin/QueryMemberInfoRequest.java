/*
 * Holds the five string fields of a member-info query and maps each one to its snake_case JSON key
 * for Gson. Every field carries @Expose, so all of them are written and read even when Gson is set
 * to skip fields without that annotation.
 */
package veldedex.seven.common.model.weblogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryMemberInfoRequest {
	@SerializedName("client_id")
	@Expose
	private String clientId;

	@SerializedName("client_mima")
	@Expose
	private String clientMima;

	@SerializedName("mid")
	@Expose
	private String mid;

	/**
	 * Kept as a plain String, so the caller must produce whatever time format the receiving side
	 * expects.
	 */
	@SerializedName("request_time")
	@Expose
	private String requestTime;
	
	@SerializedName("mask")
	@Expose
	private String mask;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientMima() {
		return clientMima;
	}

	public void setClientMima(String clientMima) {
		this.clientMima = clientMima;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}
}
