package veldedex.seven.common.nec.model;

import veldedex.seven.utils.AppUtils;

public class DeviceInfo
{
    private String appVersion;
    private String deviceModel;
    private String systemVersion;

    /**
     * appVersion falls back to "3.0.0" when it is null or AppUtils.isVersionValid rejects it. The
     * model and system version are stored as given, including null, and are sent as request
     * headers.
     */
    public DeviceInfo(String appVersion, String deviceModel, String systemVersion) {
        if (appVersion != null && AppUtils.isVersionValid(appVersion)) {
            this.appVersion = appVersion;
        } else {
            this.appVersion = "3.0.0";
        }

        this.deviceModel = deviceModel;
        this.systemVersion = systemVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getSystemVersion() {
        return systemVersion;
    }
}
