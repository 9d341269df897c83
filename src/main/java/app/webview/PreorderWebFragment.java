/*
 * Hosts the preorder site in its own WebView rather than through WebPageFragment, and reuses only
 * that class's layout and static refresh helper. onViewCreated configures the view first. It then
 * loads a callbackUrl argument if one was given; with no argument it loads a public entry page
 * when no gid is stored, or posts an encrypted login form through postPreorderLogin when one is.
 * Every intercepted navigation passes through handleUrl. handleUrl re-posts the login on a known
 * failure page, raises screen brightness while the print PIN page is open, and hands everything
 * else to AppUtils.handleUrlScheme. The host activity can push further URLs through onUrlChanged.
 */
package app.webview;

import api.AlertChromeClient;
import api.WebAppBridge;

import app.core2.AppLog;
import veldedex.seven.utils.AnimationManager;
import json.RequestParams;
import app.store.SessionManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import veldedex.seven.R;
import veldedex.seven.activity.WebViewPreorderActivity;
import veldedex.seven.utils.AesCipherUtil;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.SecureKeyCenter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PreorderWebFragment extends Fragment implements WebViewPreorderActivity.UrlChangeListener {

    private static final String TAG = PreorderWebFragment.class.getSimpleName();

    /**
     * Fixed at true, so setupWebView enables zoom controls and onPageFinished rewrites every
     * page's viewport to allow scaling.
     */
    private final Boolean zoomEnabled = true;
    /**
     * When true, the next onPageFinished clears the back history once and then resets the flag.
     */
    private Boolean clearHistoryPending = false;
    /**
     * Number of login re-posts still allowed after landing on a failure page. shouldRetry counts
     * it down and nothing in this class raises it again, so one instance re-posts at most three
     * times.
     */
    private int retriesLeft = 3;
    /**
     * Path fragments matched with contains against each intercepted URL to detect a failed login.
     */
    private final String[] failUrls = { "/Home/LoginFail", "/auth/service/login", "/Home/OPLogin", "/Home/LoginError" };
    private boolean printPinShown = false;
    /**
     * Brightness read in onViewCreated so it can be restored after the print PIN page. It stays -1
     * if the setting cannot be read, and that -1 is then the value restored.
     */
    private int originalBrightness = -1;
    /**
     * Set when no gid is stored, so failure pages never trigger a login re-post that would have no
     * Gid to send.
     */
    private boolean skipRetry = false;


    private WebView webView;
    private ProgressBar progressBar;


    /**
     * The Bundle is attached only for a non-empty callbackUrl. With null or an empty string the
     * fragment has no arguments, and onViewCreated takes the gid branch instead.
     */
    public static Fragment newInstance(String callbackUrl) {
        Fragment fragment = new PreorderWebFragment();

        if (!TextUtils.isEmpty(callbackUrl)) {
            Bundle arguments = new Bundle();
            arguments.putString("callbackUrl", callbackUrl);
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Uses the same layout as WebPageFragment but wires only the web view and progress bar.
        // Refresh is switched off through the static helper because this class keeps no
        // SwipeRefreshLayout field.
        View view = layoutInflater.inflate(R.layout.fragment_web_page, viewGroup, false);

        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        WebPageFragment.setRefreshEnabledForView(view, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the field after destroying the view makes onUrlChanged skip any URL that arrives
        // once the view is gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        System.gc();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings, bridge and clients must be in place before the first loadUrl or postUrl, so
        // the first page is intercepted and logged like every later one.
        setupWebView();

        AnimationManager.animateVisible(progressBar);

        Bundle args = getArguments();
        if (args != null && args.containsKey("callbackUrl")) {

            String callbackUrl = args.getString("callbackUrl", null);

            // A callbackUrl rejected by AppUtils.isValidUrl leaves the web view empty; no fallback
            // to the login post is made.
            if (AppUtils.isValidUrl(callbackUrl)) {
                webView.loadUrl(callbackUrl);
            }
        } else {
            String gid = SessionManager.getGid();
            // With no gid, the public entry page is shown without a login post and retries are
            // switched off.
            if (gid == null || gid.isEmpty()) {
                skipRetry = true;
                webView.loadUrl("https://go.shop.example?gid=SHOPAPP&gidsource=SHOPAPP");
            } else {
                postPreorderLogin();
            }
        }


        // Captured here so handleUrl has a value to restore when the user leaves the print PIN
        // page.
        try {
            originalBrightness = AppUtils.getScreenBrightness(requireContext());
        } catch (Settings.SettingNotFoundException e) {
            AppLog.logDebug(TAG, e.toString());
        }
    }

    /**
     * Builds the four login fields and serialises them with RequestParams.toString. It encrypts
     * that text with AesCipherUtil.encryptPkcs5 under the key and IV from SecureKeyCenter,
     * URL-encodes the result and posts it as the single form field data. Any exception along the
     * way is only logged, and no request is sent.
     */
    private void postPreorderLogin() {
        String URL_POST_PREORDER = "https://go.shop.example/Home/AppLogin?gid=SHOPAPP&gidsource=SHOPAPP";
        String AES_KEY = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_PREORDER_RELEASE);
        String AES_IV = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_PREORDER_RELEASE);
        //DeviceType, Gid, Url, AppVersion
        AppLog.logVerbose(TAG, "post url: " + URL_POST_PREORDER);
        try {
            RequestParams requestParams = new RequestParams();

            requestParams.put("DeviceType", "01");

            // The gid is read again on each call, so a re-post from shouldRetry sends whatever gid
            // SessionManager holds at that moment.
            requestParams.put("Gid", SessionManager.getGid());

            requestParams.put("Url", "");

            requestParams.put("AppVersion", AppUtils.getVersionName(GlobalApplication.getAppContext()));

            String param = requestParams.toString();
            AppLog.logVerbose(TAG,"param: " + param);
            String data = AesCipherUtil.encryptPkcs5(param, AES_KEY, AES_IV);
            AppLog.logVerbose(TAG,"data: " + data);

            //noinspection CharsetObjectCanBeUsed
            data = URLEncoder.encode(data, "utf-8");
            String postData = String.format("data=%s", data);

            webView.postUrl(URL_POST_PREORDER, postData.getBytes(StandardCharsets.UTF_8));

        } catch (Exception ex) {
            AppLog.logDebug(TAG, ex.toString());
        }
    }

    /**
     * Unlike WebPageFragment, caching is off and the cache is cleared on every setup, so each load
     * fetches from the network. Zoom is always on here, and the bridge is always the plain
     * WebAppBridge.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(zoomEnabled);

        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        settings.setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        webView.clearCache(true);

        webView.addJavascriptInterface(new WebAppBridge(requireContext()), "SEJsInterface");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AppLog.logInfo(TAG, url);

                // Runs after every page, so pages that fix their own viewport can still be
                // pinch-zoomed, up to ten times.
                if (zoomEnabled) {
                    webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=10.0,user-scalable=yes');");
                }

                if (clearHistoryPending) {
                    webView.clearHistory();
                    clearHistoryPending = false;
                }

                AnimationManager.animateGone(progressBar);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                AppLog.logInfo(TAG, url);

                // Shows the progress bar again for each new navigation; onPageFinished hides it.
                if (!progressBar.isShown()) {
                    AnimationManager.animateVisible(progressBar);
                }
            }

            // Both overloads, the request-based one and the older string one, feed the same
            // handleUrl, so behaviour does not depend on the platform level.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        webView.setWebChromeClient(new AlertChromeClient());
    }

    /**
     * Returns true to stop the WebView loading the URL. The retry check comes first: on a failure
     * page the login is posted again, and the failure page itself must not load.
     */
    private boolean handleUrl(String url) {
        AppLog.logVerbose(TAG, "handleUrl: " + url);

        if (shouldRetry(url)) {
            AppLog.logVerbose(TAG, "do retry count: " + retriesLeft);
            postPreorderLogin();
            return true;
        }

        // Raise the screen brightness while the print PIN page is shown, restore it afterwards
        if (url.contains("/PhonePrintPinCode")) {
            // Example: a navigation to a URL containing /PhonePrintPinCode sets brightness to 255.
            // The next intercepted URL for any other page restores originalBrightness once and
            // clears printPinShown.
            AppUtils.setScreenBrightness(255, requireActivity());
            printPinShown = true;
        } else if (printPinShown) {
            AppUtils.setScreenBrightness(originalBrightness, requireActivity());
            printPinShown = false;
        }

        // The result of AppUtils.handleUrlScheme becomes the override result, so a true there
        // keeps the web view from navigating.
        return AppUtils.handleUrlScheme(getContext(), url);
    }

    /**
     * Counts retriesLeft down on each failure match. Example: starting from 3, three failure pages
     * return true and leave 0, and the fourth returns false so that page loads normally. It always
     * returns false once skipRetry is set.
     */
    private boolean shouldRetry(String url) {
        if (skipRetry || retriesLeft == 0) {
            return false;
        }

        for (String failUrl : failUrls) {
            if (url.contains(failUrl)) {
                if (retriesLeft > 0)
                    retriesLeft --;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lets the host activity redirect this web view. Null URLs, and URLs arriving after the view
     * is destroyed, are dropped.
     */
    @Override
    public void onUrlChanged(String url) {
        if (webView != null && url != null)
            webView.loadUrl(url);
    }
}
