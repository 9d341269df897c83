/*
 * Wraps a parsed reply object and pulls out the common status fields from it. Every subclass
 * checks isSuccess() before it parses its own payload. A null reply counts as a failed, canceled
 * call.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

public class BaseResponse {
	private JSONObject response;
	private boolean timeout;
	private String ver;
	private boolean success;
	private String message;
	
	/**
	 * The call succeeds only when the "status" value is exactly "S"; timeout, version and message
	 * are copied as given.
	 */
	public BaseResponse(JSONObject response) {
		if (response != null) {
			this.response = response;
			timeout = response.optBoolean("timeout");
			ver = response.optString("ver");
			success = response.optString("status").equals("S");
			message = response.optString("message");
		} else {
			success = false;
			message = "Network operation has been canceled";
		}
	}
	
	public boolean isTimeout() {
		return timeout;
	}
	
	public String getVer() {
		return ver;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getMessage() {
		return message;
	}
	
	public JSONObject getResponse() {
		return response;
	}
}
