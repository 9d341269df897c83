/*
 * Extends the general web bridge with one JavaScript-callable method. It reports the device type,
 * model, OS release and app version back to the page by calling the page's SEGetDeviceInfoResult
 * function.
 */
package api;

import app.core2.AppLog;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import veldedex.seven.utils.AppUtils;

/**
 * 裝置資訊 WebAppBridge：提供 SEGetDeviceInfo()，
 * 回傳 device_type/model_name/os/app_version 給前端頁。
 */
public class DeviceInfoWebBridge extends WebAppBridge {

    private static final String TAG2 = WebAppBridge.class.getSimpleName();

    private final WebView webView;

    public DeviceInfoWebBridge(Context context, WebView webView) {
        super(context);
        this.webView = webView;
    }

    @JavascriptInterface
    public void SEGetDeviceInfo() {
        try {
            // Produces a call such as SEGetDeviceInfoResult('Android', model, 'Android <release>',
            // version), with each value placed between single quotes.
            String js = String.format(
                    "SEGetDeviceInfoResult('%s', '%s', '%s', '%s');",
                    "Android", Build.MODEL,
                    String.format("Android %s", Build.VERSION.RELEASE),
                    AppUtils.getAppVersionName());
            AppLog.logVerbose(TAG2, js);
            // evaluateJavascript has to run on the WebView's thread, while JavascriptInterface
            // calls arrive on another thread, so the script is posted to the view.
            webView.post(() -> webView.evaluateJavascript(js, null));
        } catch (Exception e) {
            AppLog.logError(TAG2, e.getMessage());
        }
    }
}
