/*
 * Pairs a CouponInfo with a receive-time string; both stay null until set, and the time is never
 * parsed.
 */
package veldedex.seven.common.model.beacon;

public class CouponInfoWithTime {
	private CouponInfo couponInfo;
	private String receiveTime;
	public CouponInfo getCouponInfo() {
		return couponInfo;
	}
	public void setCouponInfo(CouponInfo couponInfo) {
		this.couponInfo = couponInfo;
	}
	public String getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}
}
