/*
 * Shows the EXTRA_URL page in an in-app WebView under a title bar, with JavaScript, DOM storage
 * and cookies on, and zoom set by the isAllowZoom extra. When online, openUrl and openUrlWithTitle
 * start it for result with request code 999; offline they show lightbox 101. PageWebViewClient
 * sends each navigation to isCloseUrl, which finishes the activity, or else to
 * AppUtils.handleUrlScheme. It also drives the progress bar and the post-load steps.
 * onActivityResult handles two child results: one closes this screen, the other loads a signed
 * authorisation page and clears history once it finishes.
 */
package veldedex.seven.activity;

import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import veldedex.seven.utils.AnimationManager;

import api.AlertChromeClient;

import veldedex.seven.utils.AppUtils;

import base.ToolbarActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WebActivity extends ToolbarActivity {
    private static final String TAG = WebActivity.class.getSimpleName();

    // Views
    private ProgressBar progressBar;
    private WebView webView;
    private Context context;

    /**
     * Set before a load whose finished page should become the oldest history entry; onPageFinished
     * clears history once and resets this.
     */
    public Boolean clearHistoryOnLoad = false;

    /**
     * Read from the isAllowZoom extra in onCreate; drives both WebSettings zoom and the viewport
     * rewrite after each page load.
     */
    public Boolean allowZoom = false;

    private class PageWebViewClient extends WebViewClient {
        final String shortLinkHost = "shortlink.example";

        private boolean handleUrl(final WebView view, final Uri url) {
            String path = url.toString();

            if (isCloseUrl(path)) {
                finish();
                return true;
            } else {
                // For other URLs the helper's return decides: true stops the WebView loading the
                // URL, false lets it load.
                return AppUtils.handleUrlScheme(view.getContext(), path);
            }
        }

        /**
         * Both overloads, String and WebResourceRequest, go through handleUrl, so every WebView
         * version behaves the same.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            AppLog.logInfo(TAG, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            AppLog.logInfo(TAG, url);

            if (allowZoom) {
                // Rewrites the page's first viewport meta tag to allow pinch zoom up to 10x;
                // without such a tag the script fails and nothing changes.
                getWebView().loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=10.0,user-scalable=yes');");
            }

            // Cleared after the page finishes, so that page becomes the oldest history entry; the
            // flag is reset so later loads keep their history.
            if (clearHistoryOnLoad) {
                getWebView().clearHistory();
                clearHistoryOnLoad = false;
            }

            AnimationManager.animateGone(getProgressBar());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppLog.logInfo(TAG, url);

            AnimationManager.animateVisible(getProgressBar());
        }
    }

    /**
     * Check close.
     *
     * @param nexturl the nexturl
     */
    public static boolean isCloseUrl(String nexturl) {
        // Case-insensitive substring match against the marker path; e.g.
        // ".../HOME/Redirect711?id=3" matches. nexturl must not be null.
        nexturl = nexturl.toLowerCase();
        String cmp = "/Home/REDIRECT711".toLowerCase();
        AppLog.logVerbose(TAG, "checkClose path = " + nexturl);

        if (nexturl.contains(cmp)) {
            return true;
        } else {
            return false;
        }
    }

    public static void openUrl(final Activity activity, final String url, final Boolean allowZoom) {
        if (AppUtils.isNetworkConnected()) {
            activity.startActivityForResult(new Intent(activity, WebActivity.class)
                    .putExtra("EXTRA_URL", url)
                    .putExtra("isAllowZoom", allowZoom), 999);
            activity.overridePendingTransition(R.anim.nic_slide_up, R.anim.nic_hold);
        } else {
            // Offline, only lightbox 101 is shown and no WebView opens.
            MessageLightboxActivity.startWithFlag(activity, 101);
        }
    }

    /**
     * Same as openUrl, plus EXTRA_TITLE, which onCreate puts in the title label.
     */
    public static void openUrlWithTitle(final Activity activity, final String title, final String url, final Boolean allowZoom) {
        if (AppUtils.isNetworkConnected()) {
            activity.startActivityForResult(new Intent(activity, WebActivity.class)
                    .putExtra("EXTRA_URL", url)
                    .putExtra(Intent.EXTRA_TITLE, title)
                    .putExtra("isAllowZoom", allowZoom), 999);
            activity.overridePendingTransition(R.anim.nic_slide_up, R.anim.nic_hold);
        } else {
            MessageLightboxActivity.startWithFlag(activity, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Request 9012 closes this screen whatever the result code.
            case 9012:
                finish();
                break;
            case 9015:
                try {
                    // Builds the auth page URL by appending parameters from ApiRequestSigner; any
                    // listed crypto or encoding exception is only logged, and nothing loads.
                    String bUrl = "https://auth.points-service.example/SETMemberAuth/Auth.html" + ApiRequestSigner.buildAuthParams(ApiRequestSigner.buildRequest());

                    // Set before loadUrl, so onPageFinished for this page clears the history built
                    // so far.
                    clearHistoryOnLoad = true;
                    webView.loadUrl(bUrl);

                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_webview);

        context = this;

        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        // A missing EXTRA_TITLE gives null, which the label shows as empty.
        titleLabel.setText(getIntent().getStringExtra(Intent.EXTRA_TITLE));

        allowZoom = getIntent().getBooleanExtra("isAllowZoom", false);

        findViewById(R.id.web_view_title_icon).setOnClickListener(view -> finish());

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new PageWebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(allowZoom);
        // Zoom follows allowZoom, but the on-screen zoom buttons stay hidden; pinch still works
        // when built-in zoom is on.
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(allowZoom);

        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        // Wide viewport with overview mode lays pages out by their viewport width and zooms out to
        // fit the screen.
        settings.setUseWideViewPort(true);

        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(true);

        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Compatibility mode lets HTTPS pages load some HTTP subresources, as the WebView decides.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new AlertChromeClient());

        String url = getIntent().getStringExtra("EXTRA_URL");
        if (url != null) {
            // A file: URL is swapped for about:blank, so EXTRA_URL cannot open local files;
            // trimming applies only to this check. With no EXTRA_URL nothing loads.
            if ("file".equalsIgnoreCase(Uri.parse(url.trim()).getScheme())) {
                url = "about:blank";
            }
            webView.loadUrl(url);
        }

        setupStatusBar(findViewById(R.id.root_scroller), findViewById(R.id.ad_layout), null);
    }

    @Override
    protected void onPause() {
        // The WebView is paused before, and resumed after, the activity's own lifecycle call.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }


    @Override
    protected void onStop() {
        // Stops any load still in progress once the screen is no longer visible.
        webView.stopLoading();

        super.onStop();
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private WebView getWebView() {
        return webView;
    }
}
