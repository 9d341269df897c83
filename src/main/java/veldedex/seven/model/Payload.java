/*
 * Gson-mapped payload carried by GcmNotificationModel: an alert string, a badge number and
 * FunctionId, CataId and HyperLink strings, each @Expose-annotated and serialized under its
 * capitalized field name.
 */
package veldedex.seven.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payload {
	@Expose
	@SerializedName("Alert")
	private String Alert;
	@Expose
	@SerializedName("Badge")
	private Integer Badge;
	@Expose
	@SerializedName("FunctionId")
	private String FunctionId;
	@Expose
	@SerializedName("CataId")
	private String CataId;
	@Expose
	@SerializedName("HyperLink")
	private String HyperLink;

	public String getAlert() {
		return Alert;
	}

	public void setAlert(String Alert) {
		this.Alert = Alert;
	}

	public Integer getBadge() {
		return Badge;
	}

	public void setBadge(Integer Badge) {
		this.Badge = Badge;
	}

	public String getFunctionId() {
		return FunctionId;
	}

	public void setFunctionId(String FunctionId) {
		this.FunctionId = FunctionId;
	}

	public String getCataId() {
		return CataId;
	}

	public void setCataId(String CataId) {
		this.CataId = CataId;
	}

	public String getHyperLink() {
		return HyperLink;
	}

	public void setHyperLink(String HyperLink) {
		this.HyperLink = HyperLink;
	}
}
