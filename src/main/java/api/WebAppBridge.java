/*
 * Exposes methods that web pages call through JavaScript to drive the native app: closing the
 * page, opening in-app web views, feature screens, maps, external links, app settings and the
 * share sheet. Most methods parse a JSON string argument, log its fields, and post the resulting
 * navigation to a Handler on the context's main looper. Exceptions raised during the call itself
 * are caught and logged, but work posted to the handler runs later, outside those catches.
 * Location requests and map launches use a listener and an activity result launcher that the owner
 * sets beforehand.
 */
package api;

import app.account.delete.CardListFragment;
import app.core2.AppLog;
import app.core2.FragmentNavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;

import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.SEOpenNaluwanMapActivity;
import veldedex.seven.activity.SEOpenSpringMapActivity;
import veldedex.seven.activity.SEWebViewActivity;
import veldedex.seven.utils.AppUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class WebAppBridge {
    private static final String TAG = "q";



    /**
     * Several methods cast this context to Activity. A non-Activity context makes them fail with
     * ClassCastException, which is logged or, inside posted work, thrown on the main thread.
     */
    private final Context context;
    /**
     * Bound to the context's main looper so that posted UI work runs on the main thread.
     */
    private final Handler handler;
    /**
     * Null until setLocationListener is called.
     */
    private LocationListener locationListener;

    /**
     * With the single-argument constructor this stays null until setIntentLauncher supplies one;
     * it is passed on to the map activities.
     */
    private ActivityResultLauncher<Intent> intentLauncher;

    public WebAppBridge(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    public WebAppBridge(Context context, ActivityResultLauncher<Intent> intentLauncher) {
        this.context = context;
        this.intentLauncher = intentLauncher;
        handler = new Handler(context.getMainLooper());
    }

    @JavascriptInterface
    public void SECloseWebview() {

        try {
            // When the host is the main activity nothing is closed; any other host activity is
            // finished.
            if (context instanceof MainActivity) {

            } else {
                ((Activity) context).finish();
            }

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEGetFileLayoutWebview(String data) {
        try {
            // An unparsable payload throws JSONException, which is logged and nothing opens.
            // optString returns an empty string for a missing key.
            JSONObject jsonObject= new JSONObject(data);
            String url= jsonObject.optString("url");
            AppLog.logVerbose(TAG, "url: " + url);

            // Starting an activity touches UI, so it is posted to the main thread.
            handler.post(() -> SEWebViewActivity.openFile((Activity) context, url));
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEGetFrameLayoutWebview(String data) {
        try {
            JSONObject jsonObject= new JSONObject(data);
            String title= jsonObject.optString("title");
            String url= jsonObject.optString("url");

            AppLog.logVerbose(TAG, "title: " + title + " url: " + url);

            // The title and url are read before posting, so a parse failure never reaches the main
            // thread.
            handler.post(() -> SEWebViewActivity.openDefault((Activity) context, title, url, true));
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEGetFullLayoutWebview(String data) {
        try {
            JSONObject jsonObject= new JSONObject(data);

            String backgroundColor= jsonObject.optString("status_bkcolor");
            String fontColor= jsonObject.optString("status_fontcolor");
            String url= jsonObject.optString("url");

            AppLog.logVerbose(TAG, "status_bkcolor: " + backgroundColor + " status_fontcolor: " + fontColor + " url: " + url);

            // Passes font colour before background colour, in that order, to openFullStyled.
            handler.post(() -> SEWebViewActivity.openFullStyled((Activity) context, fontColor, backgroundColor, url, true));
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEGetLocation() {
        try {
            // Delegates to the owner; if no listener has been set, the NullPointerException is
            // caught and logged.
            locationListener.onRequest();

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEOpenByFeatureID(String data) {
        try {
            JSONObject jsonObject= new JSONObject(data);

            String featureID= jsonObject.optString("feature_id");
            String featureParam= jsonObject.optString("feature_param");

            AppLog.logVerbose(TAG, "feature_id: " + featureID + " feature_param: " + featureParam);

            handler.post(() -> {
                // Relaunches the main activity with the feature id and parameter as extras for it
                // to route on.
                Intent intent = new Intent(context, MainActivity.class);

                intent.putExtra("feature_id", featureID);
                intent.putExtra("feature_param",featureParam);

                context.startActivity(intent);
            });

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEOpenInteractionMap() {
        // Without an argument the page gets map type "1", the default branch.
        SEOpenInteractionMap("{\"map_type\":\"1\"}");
    }

    @JavascriptInterface
    public void SEOpenTestEcash() {

        try {
            handler.post(() -> {
                // Navigation runs on the main thread through the shared navigator instance.
                FragmentNavigator.getInstance().navigateTo(CardListFragment.newInstance(true));
            });
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEOpenWeb(String data) {
        try {
            JSONObject jsonObject= new JSONObject(data);

            String websiteUrl= jsonObject.optString("url");
            AppLog.logVerbose(TAG, "url: " + websiteUrl);

            // Unlike the other openers, this runs directly on the calling thread without posting.
            AppUtils.openUrl((Activity) context, websiteUrl);

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SERedirectHome() {
        AppLog.logVerbose(TAG, "SERedirectHome()");

        try {
            handler.post(() -> {
                // 回到首頁
                if (context != null) {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP reuses an existing main activity in the task and finishes the
                    // activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

                // The home tab is selected after the start request, whether or not context was
                // null.
                FragmentNavigator.getInstance().selectHomeTab();
            });

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SESetLocationPermission() {
        AppLog.logVerbose(TAG, "SESetLocationPermission()");

        try {
            // 開啟權限設定頁
            if (context != null) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK allows the settings screen to start even when context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    @JavascriptInterface
    public void SEShareContent(String data) {
        try {
            JSONObject jsonObject= new JSONObject(data);

            String content= jsonObject.optString("content");
            AppLog.logVerbose(TAG, "content: " + content);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The content arrives URL-encoded and is decoded as UTF-8; a malformed escape throws
            // and is logged.
            intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(content, "UTF-8"));
            intent.setType("text/plain");
            // A chooser with no title lets the user pick any app that accepts plain text.
            Intent shareIntent = Intent.createChooser(intent, null);
            context.startActivity(shareIntent);

        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
        }
    }

    public void setIntentLauncher(ActivityResultLauncher<Intent> intentLauncher) {
        this.intentLauncher = intentLauncher;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @JavascriptInterface
    public void SEOpenInteractionMap(String data) {
        AppLog.logVerbose(TAG, "SEOpenInteractionMap (raw param): " + data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing map_type defaults to "1". Only "2" opens the Naluwan map; any other value
            // opens the Spring map.
            String mapType = jsonObject.optString("map_type", "1");

            handler.post(() -> {
                if ("2".equals(mapType)) {
                    SEOpenNaluwanMapActivity.start((Activity) context, intentLauncher);
                } else {
                    SEOpenSpringMapActivity.start((Activity) context, intentLauncher);
                }
            });
        } catch (Exception e) {
            AppLog.logError(TAG, "SEOpenInteractionMap error: " + e.getMessage());
        }
    }

    /**
     * Implemented by the owner to handle location requests coming from the page.
     */
    public interface LocationListener {
        void onRequest();
    }

    /**
     * 服務類型 enum
     */
    public enum ServiceType {
        UNIVERSAL,
        BUSINESS
    }
}
