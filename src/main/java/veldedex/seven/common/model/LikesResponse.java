/*
 * Reads the like count from a successful reply and caps it at 999999.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

public class LikesResponse extends BaseResponse {
	private int likes;
	
	public LikesResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			int likesTemp = parseInt(response.optString("LikeCount"));
			// Only the upper bound is clamped: a null field's -1 passes through unchanged, and a
			// failed reply leaves 0.
			if (likesTemp > 999999) {
				likesTemp = 999999;
			}
			likes = likesTemp;
		}
	}
	
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	public int getLikes() {
		return likes;
	}
}
