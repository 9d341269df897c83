/*
 * Reads whether a coupon has been used: isUsed is true only when a successful reply has "use_flag"
 * equal to 1, and false otherwise or on failure.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

public class NecValidCouponResponse extends NecBaseResponse {

    private boolean used;

    public NecValidCouponResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            used = (response.optInt("use_flag") == 1);
        }
    }

    public boolean isUsed() {
        return used;
    }
}
