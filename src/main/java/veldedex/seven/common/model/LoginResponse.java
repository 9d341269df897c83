/*
 * Keeps the session guid from a successful login reply; it stays null when the call fails.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

public class LoginResponse extends BaseResponse {
	private String guid;
	
	public LoginResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			guid = response.optString("guid");
		}
	}
	
	public String getGuid() {
		return guid;
	}
}
