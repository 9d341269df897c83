/*
 * Reads one image URL and one link URL from a successful reply; both stay null on failure or when
 * the reply is null.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

public class PmaResponse extends BaseResponse {
	private String imageUrl;
	private String linkUrl;
	
	public PmaResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			imageUrl = response.optString("Image");
			linkUrl = response.optString("Link");
		}
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
}
