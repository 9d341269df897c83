package veldedex.seven.common.model.beacon;

/**
 * Reply of the coupon click count call; no field of it is read.
 */
public class BeaconCouponInfoResponse extends BeaconBaseResponse {
}
