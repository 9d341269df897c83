/*
 * Turns an incoming deep-link URI into an intent for SplashActivity, starts it and finishes at
 * once. A host containing navigate.feature maps the last path segment through
 * CryptoConfig.functionIdMap into INTENT_FUNCTION_ID. A host containing flow.callback needs
 * exactly two path segments: the first is mapped the same way and the second becomes INTENT_PARAM.
 * For that case, redirectIntent may swap in an intent for WebViewPreorderActivity. With no URI, no
 * host, no match or a parsing exception, SplashActivity still starts with whatever extras were set
 * before.
 */
package veldedex.seven.activity;

import app.core2.AppLog;
import app.database.CryptoConfig;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import veldedex.seven.utils.GlobalApplication;

import java.util.List;

public class SchemeTransActivity extends Activity {

    /**
     * Replaces the intent only when the function id is HOM02B03P0S0 and
     * GlobalApplication.isPreviousActivity reports WebViewPreorderActivity, passing INTENT_PARAM
     * on; otherwise the given intent comes back unchanged.
     */
    private Intent redirectIntent(Intent intent) {
        String fid = intent.getStringExtra("INTENT_FUNCTION_ID");
        if (!TextUtils.isEmpty(fid) && fid.equals("HOM02B03P0S0") &&
                GlobalApplication.isPreviousActivity(WebViewPreorderActivity.class)) {
            return WebViewPreorderActivity.createIntent(this,
                    intent.getStringExtra("INTENT_PARAM"));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "SchemeTransActivity";

        Intent callerIntent = new Intent(this, SplashActivity.class);
        Uri uri = getIntent().getData();
        if (uri != null) {
            try {
                String host = uri.getHost();
                if (host != null) {
                    AppLog.logVerbose(TAG, "host: " + host);
                    if (host.contains("navigate.feature")) {
                        // E.g. a path /a/b uses b as the lookup key; an empty last segment adds no
                        // extra.
                        String navigateId = uri.getLastPathSegment();
                        if (!TextUtils.isEmpty(navigateId)) {
                            AppLog.logVerbose(TAG, "navigateId: " + navigateId);
                            callerIntent.putExtra("INTENT_FUNCTION_ID",
                                    CryptoConfig.functionIdMap.get(navigateId));
                        }
                    } else if (host.contains("flow.callback")) {
                        List<String> segments = uri.getPathSegments();
                        // E.g. path /x/y gives segments x and y, with x looked up and y passed on
                        // as is; one or three segments add nothing.
                        if (segments.size() == 2) {
                            String fid = segments.get(0);
                            AppLog.logVerbose(TAG, "fid: " + fid);
                            callerIntent.putExtra("INTENT_FUNCTION_ID",
                                    CryptoConfig.functionIdMap.get(fid));
                            callerIntent.putExtra("INTENT_PARAM", segments.get(1));

                            callerIntent = redirectIntent(callerIntent);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "Error parsing URI: " + e.getMessage());
            }
        }

        // Reached on every path because the exception is caught above, so the app opens even when
        // the link is ignored.
        startActivity(callerIntent);
        finish();
    }
}
