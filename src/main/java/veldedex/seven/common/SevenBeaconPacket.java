/*
 * Builds the request JSON for four beacon function IDs on top of the common header from
 * SevenPacket. The constructor lets the base class fill the header, then picks a builder by
 * function ID that copies the needed keys from the params map into that same JSON object and sets
 * it back. transBeaconListToHash produces the map shape the coupon builder reads.
 */
package veldedex.seven.common;

import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.beacon.BeaconList;

import java.util.HashMap;

public class SevenBeaconPacket extends SevenPacket {

    protected HashMap<String, String> beaconParams;


    public SevenBeaconPacket(String source, String functionID, HashMap<String, String> beaconParams) {
        super(source, functionID);
        // Builders add fields to the base request in place and return it, so the header fields
        // stay alongside the added ones.
        setRequest(getRequestByID(this.getRequest(), functionID, beaconParams));
    }

    /**
     * An unrecognised ID leaves jo null, so the constructor replaces the request with null and
     * getRequest then returns null. A null functionID throws NullPointerException on the first
     * equals call.
     */
    private JSONObject getRequestByID(JSONObject request, String functionID, HashMap<String, String> beaconParams) {
        JSONObject jo = null;

        if (functionID.equals("003013")) {
            jo = getBeaconConfigRequest(request, beaconParams);

        } else if (functionID.equals("003014")) {
            jo = getBeaconListRequest(request, beaconParams);

        } else if (functionID.equals("003015")) {
            jo = getBeaconCouponRequest(request, beaconParams);

        } else if (functionID.equals("003016")) {
            jo = getBeaconCouponClickCountRequest(request, beaconParams);

        }

        return jo;
    }

    //get Config request
    private JSONObject getBeaconConfigRequest(JSONObject request, HashMap<String, String> beaconParams) {
        request.put("group_id", beaconParams.get("group_id"));
        return request;
    }

    private JSONObject getBeaconListRequest(JSONObject request, HashMap<String, String> beaconParams) {
        request.put("beacon_update_time", beaconParams.get("beacon_update_time"));
        return request;
    }

    //get Coupon
    private JSONObject getBeaconCouponRequest(JSONObject request, HashMap<String, String> beaconParams) {
        request.put("group_id", beaconParams.get("group_id"));
        request.put("beacon_major", beaconParams.get("beacon_major"));
        request.put("beacon_minor", beaconParams.get("beacon_minor"));
        request.put("beacon_uuid", beaconParams.get("beacon_uuid"));
        //memberInfo maybe null or empty
        String user_guid = beaconParams.get("user_guid");
        // An empty user_guid is treated the same as an absent one, so the key is only sent for a
        // real value.
        if (user_guid != null && !user_guid.isEmpty()) {
            request.put("user_guid", beaconParams.get("user_guid"));
        }
        return request;
    }

    //get coupon's click count
    private JSONObject getBeaconCouponClickCountRequest(JSONObject request, HashMap<String, String> beaconParams) {
        request.put("sn_no", beaconParams.get("sn_no"));
        return request;
    }

    /**
     * Fills exactly the five keys getBeaconCouponRequest reads, so the result fits function ID
     * "003015". user_guid is stored even when memberInfo is null or empty and is filtered out
     * later by the coupon builder.
     */
    public static HashMap<String, String> transBeaconListToHash(BeaconList beaconList, String memberInfo) {
        HashMap<String, String> beaconParams = new HashMap<String, String>();
        beaconParams.put("group_id", beaconList.getGroupId());
        beaconParams.put("beacon_major", beaconList.getBeaconMajor());
        beaconParams.put("beacon_minor", beaconList.getBeaconMinor());
        beaconParams.put("beacon_uuid", beaconList.getBeaconUuid());

        beaconParams.put("user_guid", memberInfo);

        return beaconParams;
    }
}
