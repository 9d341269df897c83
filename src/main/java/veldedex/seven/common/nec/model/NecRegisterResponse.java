package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

/**
 * When the base result is "0", reads the session id from the kvsid key. Otherwise getSessionId
 * returns null.
 */
public class NecRegisterResponse extends NecBaseResponse
{
    private String sessionId;

    public NecRegisterResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            this.sessionId = response.optString("kvsid");
        }
    }

    public String getSessionId() {
        return sessionId;
    }
}
