/*
 * Holds the beacon config that Gson fills from JSON, with each field bound to the snake_case key
 * named in its SerializedName. The times and the picture URL are kept as raw strings, with no
 * parsing or checks here.
 */
package veldedex.seven.common.model.beacon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config {
	/**
	 * Expose matters only when the Gson instance excludes fields that lack it; a Java field can be
	 * renamed safely as long as its SerializedName key stays the same.
	 */
	@SerializedName("group_id")
	@Expose
	private String groupId;
	@SerializedName("push_time_spen")
	@Expose
	private String pushTimeSpen;
	@SerializedName("suspend_push_start_time")
	@Expose
	private String suspendPushStartTime;
	@SerializedName("suspend_push_end_time")
	@Expose
	private String suspendPushEndTime;
	@SerializedName("coupon_picture_url")
	@Expose
	private String couponPictureUrl;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPushTimeSpen() {
		return pushTimeSpen;
	}

	public void setPushTimeSpen(String pushTimeSpen) {
		this.pushTimeSpen = pushTimeSpen;
	}

	public String getSuspendPushStartTime() {
		return suspendPushStartTime;
	}

	public void setSuspendPushStartTime(String suspendPushStartTime) {
		this.suspendPushStartTime = suspendPushStartTime;
	}

	public String getSuspendPushEndTime() {
		return suspendPushEndTime;
	}

	public void setSuspendPushEndTime(String suspendPushEndTime) {
		this.suspendPushEndTime = suspendPushEndTime;
	}

	public String getCouponPictureUrl() {
		return couponPictureUrl;
	}

	public void setCouponPictureUrl(String couponPictureUrl) {
		this.couponPictureUrl = couponPictureUrl;
	}
}
