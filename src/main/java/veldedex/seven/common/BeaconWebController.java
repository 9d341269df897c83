/*
 * Sends beacon requests through WebController's transport. Each public method wraps its parameters
 * in a SevenBeaconPacket with a fixed function id and parses the reply into the matching response
 * type. getResponse makes at most three attempts, keeps running true while they are in flight, and
 * flags the result as success, malformed JSON or timeout.
 */
package veldedex.seven.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.beacon.BeaconBaseResponse;
import veldedex.seven.common.model.beacon.BeaconConfigResponse;
import veldedex.seven.common.model.beacon.BeaconCouponInfoResponse;
import veldedex.seven.common.model.beacon.BeaconGetCouponResponse;
import veldedex.seven.common.model.beacon.BeaconListResponse;

import java.net.SocketTimeoutException;
import java.util.HashMap;

public class BeaconWebController extends WebController{

    /**
     * Total attempts, not extra retries: the loop sends at most three requests.
     */
    private final int RETRY_CNT = 3;

    public BeaconWebController(String sourceSystem) {
        super(sourceSystem);
    }

    public BeaconConfigResponse beaconConfig(HashMap<String, String> s){
        // The methods differ only in function id and response type. The cast holds because
        // getResponse returns either a Gson-built instance of the parser's class or the parser
        // itself.
        return (BeaconConfigResponse)getResponse(createPacket("003013",s),new BeaconConfigResponse());
    }
    public BeaconListResponse beaconList(HashMap<String, String> s){
        return (BeaconListResponse)getResponse(createPacket("003014", s), new BeaconListResponse());
    }
    public BeaconGetCouponResponse beaconCoupon(HashMap<String, String> s){
        return (BeaconGetCouponResponse)getResponse(createPacket("003015", s), new BeaconGetCouponResponse());
    }
    public BeaconCouponInfoResponse beaconCouponClickCount(HashMap<String, String> s){
        return (BeaconCouponInfoResponse)getResponse(createPacket("003016", s), new BeaconCouponInfoResponse());
    }

    protected BeaconBaseResponse getResponse(JSONObject request,BeaconBaseResponse parser){
        running = true;
        canceled = false;
        BeaconBaseResponse respObj;
        String str = null;
        int retry = 0;
        while (retry < RETRY_CNT) {
            try {
                // A null body or a socket timeout each use up one attempt; the first non-null body
                // ends the loop.
                str = getReponseStr(request.toString());
                if (str != null) {
                    Log.e("testing", "request: " + request.toString());
                    break;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            retry++;
        }
        running = false;
        if (str != null) {
            try {
                Log.e("testing","str response: " + str);
                Gson gson = new Gson();
                // Gson builds a fresh object of the parser's runtime class, so on success the
                // passed-in parser is not the one returned.
                respObj = gson.fromJson(str,parser.getClass());
                respObj.setIsSuccess(true);
            } catch (JsonSyntaxException jse) {
                // A body that is not valid JSON yields the passed-in response flagged as a JSON error.
                respObj = parser;
                respObj.setIsJsonErr(true);
            }
        } else {
            // Reached after three attempts without a body; the caller's parser object comes back
            // with its timeout flag set.
            respObj = parser;
            respObj.setIsTimeOut(true);
        }
        return respObj;

    }

    private JSONObject createPacket(String functionId, HashMap<String, String> parameter) {
        // source is inherited from WebController and set by the constructor's sourceSystem.
        SevenBeaconPacket packet = new SevenBeaconPacket(source, functionId, parameter);
        return packet.getRequest();
    }
}
