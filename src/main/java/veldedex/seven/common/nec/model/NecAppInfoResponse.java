/*
 * Reads the app_setting object of a successful reply. It keeps the push suspend start and end
 * strings, the corp_key and img_url_base values, and a push interval in milliseconds.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONObject;

public class NecAppInfoResponse extends NecBaseResponse
{
    private String suspendPushStartTime;
    private long pushInterval;
    private String suspendPushEndTime;
    private String clientId;
    private String imageUrl;

    public NecAppInfoResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            JSONObject appSetting = response.optJSONObject("app_setting");

            if (appSetting != null) {
                double hours = appSetting.optDouble("PushTimeSpan");

                this.suspendPushStartTime = appSetting.optString("SuspendPushStartTime");
                // PushTimeSpan is in hours and is turned into milliseconds, so 1.5 gives
                // 5,400,000. A value that is not greater than zero falls back to one hour
                // (3,600,000). Without app_setting the interval stays 0.
                this.pushInterval = (hours > 0 ? (long)(hours * (60 * 60 * 1000)) : (60 * 60 * 1000));
                this.suspendPushEndTime = appSetting.optString("SuspendPushEndTime");
                this.clientId = appSetting.optString("corp_key");
                this.imageUrl = appSetting.optString("img_url_base");
            }
        }
    }

    public String getSuspendPushStartTime() {
        return suspendPushStartTime;
    }

    public long getPushInterval() {
        return pushInterval;
    }

    public String getSuspendPushEndTime() {
        return suspendPushEndTime;
    }

    public String getClientId() {
        return clientId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
