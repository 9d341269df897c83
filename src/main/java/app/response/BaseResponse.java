/*
 * Common base for replies read from RequestParams. It records the timeout flag, version, message
 * and whether the status is success, and subclasses check isSuccess before reading their own keys.
 */
package app.response;

import veldedex.seven.R;
import veldedex.seven.utils.GlobalApplication;
import json.RequestParams;

public class BaseResponse {
    private boolean success;
    private String message;
    private boolean timeout;
    private String version;
    private RequestParams json;

    public BaseResponse(RequestParams json) {
        // With null input, success is false, so subclass constructors skip their reads of the null
        // object.
        if (json != null) {
            this.json = json;
            timeout = json.getBoolean("timeout");
            version = json.getString("ver");
            // Only the exact string S counts as success.
            success = json.getString("status").equals("S");
            message = json.getString("message");
        } else {
            // No response data: report a generic error
            success = false;
            message = GlobalApplication.getAppContext().getString(R.string.json_error);
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
