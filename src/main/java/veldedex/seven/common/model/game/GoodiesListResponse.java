package veldedex.seven.common.model.game;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the goodies list call: status "S" with the member's gifts, or a message.
 */
public class GoodiesListResponse {
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("record")
	@Expose
	private List<Record> record;
	@SerializedName("message")
	@Expose
	private String message;

	public String getStatus() {
		return status;
	}

	public List<Record> getRecord() {
		return record;
	}

	public String getMessage() {
		return message;
	}
}
