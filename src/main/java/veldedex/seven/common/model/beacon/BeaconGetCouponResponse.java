package veldedex.seven.common.model.beacon;

/**
 * Reply of the beacon coupon call; no field of it is read.
 */
public class BeaconGetCouponResponse extends BeaconBaseResponse {
}
