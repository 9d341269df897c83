package veldedex.seven.common.model.game;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the game gift call: status "S" with the gift won, or a message.
 */
public class GameGiftResponse {
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("gift_name")
	@Expose
	private String giftName;
	@SerializedName("message")
	@Expose
	private String message;

	public String getStatus() {
		return status;
	}

	public String getGiftName() {
		return giftName;
	}

	public String getMessage() {
		return message;
	}
}
