/*
 * Extends BaseResponse to read notification, url and software_version from a successful reply. On
 * failure all three stay null, and softwareVersion has no getter.
 */
package app.response;

import json.RequestParams;

public class UpdateResponse extends BaseResponse {
    private String notification;
    private String url;
    private String softwareVersion;

    public UpdateResponse(RequestParams json) {
        super(json);
        if (isSuccess()) {
            notification = json.getString("notification");
            url = json.getString("url");
            softwareVersion = json.getString("software_version");
        }
    }

    public String getNotification() {
        return notification;
    }

    public String getUrl() {
        return url;
    }
}
