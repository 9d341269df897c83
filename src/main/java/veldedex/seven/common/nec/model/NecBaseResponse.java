/*
 * Base of every reply model here. It keeps the raw JSONObject and its result and errmsg strings,
 * and it reports success only when result is exactly "0". A null JSONObject gives an unsuccessful
 * response with a fixed cancellation message and a null result.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

public class NecBaseResponse
{
    private JSONObject response;
    private String result;
    private String message;
    private boolean success;

    public NecBaseResponse(JSONObject response) {
        if (response != null) {
            this.response = response;
            this.result = response.optString("result");
            this.message = response.optString("errmsg");
            this.success = "0".equals(result);
        } else {
            this.success = false;
            this.message = "Nec network operation has been canceled";
        }
    }

    public JSONObject getResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
