/*
 * Base fragment for the app's web screens: it inflates a WebView inside a swipe-to-refresh layout
 * with a progress bar. Subclasses call loadWebView or loadDefault, then loadUrl, from their own
 * onViewCreated. loadWebView applies the settings, picks the JavaScript bridge by service type and
 * installs both clients. The chrome client reveals the hidden web view and any splash image's
 * replacement from 70% progress and ends refresh at 100%. PageWebViewClient shows and hides the
 * progress bar and routes link taps through AppUtils.handleUrlScheme.
 */
package app.webview;

import api.AlertChromeClient;
import api.DeviceInfoWebBridge;
import api.WebAppBridge;

import app.core2.AppLog;
import veldedex.seven.utils.AnimationManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

public class WebPageFragment extends Fragment {

    private static final String TAG = WebPageFragment.class.getSimpleName();

    /**
     * Read only when loadWebView runs, so setZoomEnabled must be called before that to take
     * effect.
     */
    private Boolean zoomEnabled = false;
    /**
     * When false, showProgressIfNeeded never shows the bar.
     */
    private Boolean showProgress = true;

    /**
     * Chosen in loadWebView: DeviceInfoWebBridge for BUSINESS, WebAppBridge otherwise.
     */
    public WebAppBridge jsBridge;

    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Optional; subclasses assign it, and the chrome client hides it once progress reaches 70.
     */
    public ImageView splashImage;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout contentLayout;
    /**
     * Never assigned in this class. If a subclass sets it, PageWebViewClient hides it 500 ms after
     * a page finishes.
     */
    public ConstraintLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_web_page, viewGroup, false);
        webView = rootView.findViewById(R.id.webView);
        // Kept invisible until the chrome client reports at least 70% progress.
        webView.setVisibility(View.INVISIBLE);
        progressBar = rootView.findViewById(R.id.progressBar);
        contentLayout = rootView.findViewById(R.id.contentLayout);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The content layout starts gone; subclasses that need it call setLayoutVisible(true)
        // after this super call.
        setLayoutVisible(false);

        setupRefresh();
    }

    /**
     * A pull reloads the current page, and the chrome client stops the spinner at 100%. Refresh
     * starts disabled until setRefreshEnabled(true) is called.
     */
    public void setupRefresh() {
        refreshLayout.setColorSchemeResources(R.color.color_red);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        refreshLayout.setEnabled(false);
    }

    public void loadDefault() {
        loadWebView(WebAppBridge.ServiceType.UNIVERSAL);
    }

    /**
     * Needs onCreateView to have run, since it reads webView, and an attached fragment, since
     * requireContext throws otherwise.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebView(WebAppBridge.ServiceType serviceType) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setSupportZoom(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(zoomEnabled);

        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);


        settings.setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // Any service type other than BUSINESS, including UNIVERSAL from loadDefault, gets the
        // plain WebAppBridge.
        if (serviceType == WebAppBridge.ServiceType.BUSINESS) {
            jsBridge = new DeviceInfoWebBridge(requireContext(), webView);
        } else {
            jsBridge = new WebAppBridge(requireContext());
        }

        // Pages reach the bridge under the name SEJsInterface, the same name PreorderWebFragment
        // uses.
        webView.addJavascriptInterface(jsBridge, "SEJsInterface");

        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new AlertChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                AppLog.logVerbose(TAG, "Loading progress: " + newProgress + "%");
                // Example: progress 45 changes nothing, while 70 or above shows the web view and
                // hides the splash, so the page appears before onPageFinished.
                if (newProgress >= 70) {
                    webView.setVisibility(View.VISIBLE);
                    if (splashImage != null)
                        splashImage.setVisibility(View.INVISIBLE);
                }

                // Only a full 100 ends the spinner started by a pull.
                if (newProgress == 100) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    public void setZoomEnabled(Boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setLayoutVisible(boolean visible) {
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing false hides the bar immediately. Passing true shows nothing by itself; it only lets
     * showProgressIfNeeded show the bar on the next page start.
     */
    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;

        // 不需要Progress時就隱藏
        if (this.progressBar != null && !showProgress)
            this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Static, so fragments that do not extend this class, such as PreorderWebFragment, can toggle
     * refresh on the same layout. A view without refreshLayout is left untouched.
     */
    public static void setRefreshEnabledForView(View containView, boolean enabled) {
        SwipeRefreshLayout refreshLayout = containView.findViewById(R.id.refreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    private boolean handleUrl(String url) {
        AppLog.logVerbose(TAG, "handleUrl: " + url);

        // True means handleUrlScheme took the URL and the web view does not load it.
        return AppUtils.handleUrlScheme(getActivity(), url);
    }

    private void hideProgress() {
        AnimationManager.animateGone(progressBar);
    }

    private void showProgressIfNeeded() {
        // Skipped while a pull refresh is running, so the bar is not added on top of the refresh
        // spinner.
        if (showProgress && !progressBar.isShown() && !refreshLayout.isRefreshing()) {
            AnimationManager.animateVisible(progressBar);
        }
    }


    /**
     * Static nested client that holds its fragment explicitly and, being nested, may call the
     * fragment's private helpers.
     */
    static class PageWebViewClient extends WebViewClient {
        final WebPageFragment fragment;

        PageWebViewClient(WebPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            fragment.hideProgress();

            // Handler() binds to the current thread's Looper. onPageFinished runs on the UI
            // thread, so the delayed hide runs there too.
            if (fragment.loadingLayout != null && fragment.loadingLayout.isShown()) {
                new Handler().postDelayed(() -> fragment.loadingLayout.setVisibility(View.GONE), 500);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            fragment.showProgressIfNeeded();
        }

        /**
         * Both overloads, the request-based one and the older string one, route to the same
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return fragment.handleUrl(url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return fragment.handleUrl(url);
        }
    }
}
