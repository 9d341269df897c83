package app.database;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own keys and ids shared with its services: the AES-GCM keys of the app service
 * (SERVICE_KEY), the notice file (contentKey) and the version file (SECRET_KEY), the member-auth
 * app key, the key and IV handed to the member-info query, and the map from the short feature ids
 * of deep links to the flow ids the screens act on. The backend stand-in (stubs/server) reads the
 * same values from this class.
 */
public class CryptoConfig {
    public static final String SERVICE_KEY = "JuiL9Rwwu3CWBhatp28PhBqkgXPyBVVT";
    public static final String contentKey = "LWIcu13rpo8FPeZ0ofOQBoNIWdiqmwkQ";
    public static final String SECRET_KEY = "XpHcZ4yEjbMfWLfldk5ynwrkCZJEgXFJ";
    public static final String API_APP_KEY = "KTwDUw9BotVADGLZnA1qR0875jUH6T6j";
    public static final String KEY = "LX7oK7tbuX5DVJ0jRQQaVHLYqjaktsdC";
    private static final String IV = "oQ1KUkk0glniquut";

    /**
     * navigate.feature/&lt;id&gt; and flow.callback/&lt;id&gt;/&lt;param&gt; ids → flow ids.
     */
    public static final Map<String, String> functionIdMap = new HashMap<>();

    static {
        functionIdMap.put("scan", "GID01B00P0S0");
        functionIdMap.put("help", "GID01B01P0S0");
        functionIdMap.put("ship", "GID02B01P0S0");
        functionIdMap.put("print", "GID02B02P0S0");
        functionIdMap.put("shiphome", "GID02B03P0S0");
        functionIdMap.put("ticket", "GID02B04P0S0");
        functionIdMap.put("food", "GID02B05P0S0");
        functionIdMap.put("coupon", "GID02B06P0S0");
        functionIdMap.put("member", "GID02B07P0S0");
        functionIdMap.put("facebook", "GID03B01P0S0");
        functionIdMap.put("line", "GID03B02P0S0");
        functionIdMap.put("instagram", "GID03B03P0S0");
        functionIdMap.put("tiktok", "GID03B04P0S0");
        functionIdMap.put("youtube", "GID03B05P0S0");
        functionIdMap.put("storemap", "STO00B01P0S0");
        functionIdMap.put("membercenter", "IMP00B00P0S0");
        functionIdMap.put("foodhome", "IMP00B01P0S0");
        functionIdMap.put("preorder", "HOM02B03P0S0");
        functionIdMap.put("activityline", "ACT01B00P0S0");
        functionIdMap.put("receipts", "ACT02B00P0S0");
        functionIdMap.put("barcode", "ACT03B00P0S0");
    }

    public static String getIv() {
        return IV;
    }

    /**
     * Platform, model and OS release of this device, as sent to the member-auth pages.
     */
    public static String getDeviceInfo() {
        return "Android;" + Build.MODEL + ";" + Build.VERSION.RELEASE;
    }
}
