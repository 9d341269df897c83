/*
 * Holds one beacon coupon as Gson reads it from JSON, every field a string bound to the key in its
 * SerializedName annotation. Nothing here parses or checks values, so the start and end dates, the
 * alert condition and the URL reach callers exactly as sent.
 */
package veldedex.seven.common.model.beacon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CouponInfo {
	/**
	 * Gson sets fields by reflection, so a key missing from the JSON leaves its field null.
	 */
	@SerializedName("sn_no")
	@Expose
	private String snNo;

	@SerializedName("coupon_id")
	@Expose
	private String couponId;
	@SerializedName("coupon_name")
	@Expose
	private String couponName;

	@SerializedName("notification_message")
	@Expose
	private String notificationMessage;
	/**
	 * Start and end of the coupon's action period, kept as unparsed strings; any check of their
	 * format or order is left to the reader.
	 */
	@SerializedName("coupon_action_date_s")
	@Expose
	private String couponActionDateS;
	@SerializedName("coupon_action_date_e")
	@Expose
	private String couponActionDateE;
	/**
	 * The key keeps the spelling coupon_discription; it must match the JSON exactly, or Gson
	 * leaves the field null.
	 */
	@SerializedName("coupon_discription")
	@Expose
	private String couponDiscription;
	@SerializedName("coupon_alert_condition")
	@Expose
	private String couponAlertCondition;
	@SerializedName("coupon_see_more_url")
	@Expose
	private String couponSeeMoreUrl;

	public String getSnNo() {
		return snNo;
	}

	public void setSnNo(String snNo) {
		this.snNo = snNo;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public String getCouponActionDateS() {
		return couponActionDateS;
	}

	public void setCouponActionDateS(String couponActionDateS) {
		this.couponActionDateS = couponActionDateS;
	}

	public String getCouponActionDateE() {
		return couponActionDateE;
	}

	public void setCouponActionDateE(String couponActionDateE) {
		this.couponActionDateE = couponActionDateE;
	}

	public String getCouponDiscription() {
		return couponDiscription;
	}

	public void setCouponDiscription(String couponDiscription) {
		this.couponDiscription = couponDiscription;
	}

	public String getCouponAlertCondition() {
		return couponAlertCondition;
	}

	public void setCouponAlertCondition(String couponAlertCondition) {
		this.couponAlertCondition = couponAlertCondition;
	}

	public String getCouponSeeMoreUrl() {
		return couponSeeMoreUrl;
	}

	public void setCouponSeeMoreUrl(String couponSeeMoreUrl) {
		this.couponSeeMoreUrl = couponSeeMoreUrl;
	}

}
