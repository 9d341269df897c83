/*
 * Holds the notification text, url and software_version strings from a version reply; they are
 * read only when isSuccess() is true, so all three stay null after a failed reply.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

public class VersionResponse extends BaseResponse {

	private String notificationText;
	private String url;
	private String version;
	
	public VersionResponse(JSONObject response) {
		super(response);
		if (this.isSuccess()) {
			this.notificationText = response.optString("notification");
			this.url = response.optString("url");
			this.version = response.optString("software_version");
		}
	}

	public String getNotificationText() {
		return this.notificationText;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getVersion() {
		return this.version;
	}
}
