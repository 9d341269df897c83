/*
 * Shows one web page in a WebView, fetched by GET or POST depending on the arguments read in
 * onCreateView. setupWebView runs first: it turns off caching, installs DeviceInfoWebBridge, and
 * adds a WebViewClient that reads each starting page's query parameters. Those parameters can send
 * the user home on certain error codes or call the host's onGoMyRewards. SSL errors cancel the
 * load and show a coded network-error message. The host activity must supply RewardsListener, and
 * onActivityResult returns to the home tab for code 9012.
 */
package app.webview;

import api.AlertChromeClient;
import api.DeviceInfoWebBridge;

import app.core2.AppLog;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import veldedex.seven.activity.MainActivity;

import java.util.Set;

/**
 * A fragment that shows a web page
 */
public class SimpleWebFragment extends Fragment {
    private String logTag = SimpleWebFragment.class.getSimpleName();
    private RewardsListener listener;

    private String url;
    private String postData;
    /**
     * When true, zoom settings are enabled and each finished page has its viewport rewritten to
     * allow pinch zoom.
     */
    private Boolean zoomEnabled = false;
    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;

    public SimpleWebFragment() {
        // Required empty public constructor
    }

    public interface RewardsListener {
        void onGoMyRewards();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // LOAD_NO_CACHE, together with clearCache(true) below, which also removes disk files,
        // makes each load come from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        // accept cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // clear the cache
        webView.clearCache(true);

        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 通過JS與webview內部交互
        webView.addJavascriptInterface(new DeviceInfoWebBridge(requireActivity(), webView), "SEJsInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                AppLog.logDebug(logTag, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);

                AppLog.logDebug(logTag, url);

                // 允許螢幕縮放
                if (zoomEnabled) {
                    // Targets the first element named viewport: initial scale 1.01, minimum 1.0,
                    // maximum 10.0, with user scaling on.
                    webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width, initial-scale=1.01, minimum-scale=1.0, maximum-scale=10.0, user-scalable=yes');");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                progressBar.setVisibility(View.VISIBLE);

                // Strings that are not valid URLs skip the parameter checks but keep the progress
                // bar shown until the page finishes.
                if (!AppUtils.isValidUrl(url))
                    return;

                Uri iasUrl = Uri.parse(url);
                Set<String> paramNames = iasUrl.getQueryParameterNames();

                // Any ErrCode ends the loop. Only 001 and 999 leave for the home tab; other codes
                // let the page keep loading.
                for (String pn : paramNames) {
                    // 顯示訊息給客戶look
                    if (pn.equals("ErrCode")) {
                        String errorCode = iasUrl.getQueryParameter("ErrCode");

                        if (errorCode.equals("001") || errorCode.equals("999")) {
                            MainActivity.navigator.selectHomeTab();
                        }
                        break;
                    }

                    // act=GoMyRewards hands control to the host through RewardsListener; the page
                    // itself still loads.
                    if (pn.equals("act") && iasUrl.getQueryParameter("act").equals("GoMyRewards")) {
                        listener.onGoMyRewards();
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                // A13 is the fallback for other SSL error types; the four known types map to A14
                // through A17, e.g. an expired certificate shows the message with A15.
                String errorMessage = String.format(getString(R.string.messege_network_error), "A13");
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        errorMessage = String.format(getString(R.string.messege_network_error), "A14");
                        break;
                    case SslError.SSL_EXPIRED:
                        errorMessage = String.format(getString(R.string.messege_network_error), "A15");
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMessage = String.format(getString(R.string.messege_network_error), "A16");
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorMessage = String.format(getString(R.string.messege_network_error), "A17");
                        break;
                    default:
                        break;
                }

                AppLog.logError(logTag, errorMessage);
                // cancel aborts the load rather than going past the certificate problem.
                handler.cancel();

                // 9099 is passed along here, but onActivityResult in this class acts only on 9012.
                AppUtils.showMessage(getActivity(), errorMessage, 9099);
            }
        });

        webView.setWebChromeClient(new AlertChromeClient());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RewardsListener, otherwise this cast throws ClassCastException.
        this.listener = (RewardsListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.kWebViewContent);
        progressBar = (ProgressBar) rootView.findViewById(R.id.kProgressContent);

        // disable refresh, not used here
        WebPageFragment.setRefreshEnabledForView(rootView,false);

        Bundle bundle = getArguments();

        // A postData key means POST its bytes, and nothing loads if the value is null. Otherwise
        // non-empty v and version are POSTed, e.g. v=ab and version=3 give v=ab&version=3. Failing
        // both, url is fetched with GET.
        if(bundle != null) {
            url = bundle.getString("url");
            String v = bundle.getString("v");
            String version = bundle.getString("version");
            // Runs before any load so the client and bridge apply to the first page.
            setupWebView();
            if (bundle.containsKey("postData")) {
                postData = bundle.getString("postData");

                if (postData != null) {
                    webView.postUrl(url, postData.getBytes());
                }
            } else if (!TextUtils.isEmpty(v) && !TextUtils.isEmpty(version)) {
                postData = "v=" + v + "&version=" + version;
                webView.postUrl(url, postData.getBytes());
            } else {
                webView.loadUrl(url);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Destroying the WebView frees its resources, and nulling the field keeps it from being
        // used after the view is gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // 强制GC
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9012 sends the user to the home tab; other request codes are ignored.
        switch (requestCode) {
            case 9012:
                MainActivity.navigator.selectHomeTab();
                break;
        }
    }

}
