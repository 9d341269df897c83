/*
 * Shows a URL in a WebView, or a PDF in a PDFView, in one of three layouts chosen by the
 * LAYOUT_TYPE extra: FULL, FILE, or anything else handled as DEFAULT. The static open methods fill
 * in the intent extras and start the screen only when AppUtils.isNetworkConnected reports a
 * connection, otherwise they open a message lightbox. onCreate reads the layout first to set the
 * status bar and toolbars, then configures the WebView with JavaScript, the SEJsInterface bridge
 * and a client that passes every navigation to AppUtils.handleUrlScheme. Results delivered to
 * resultLauncher load a new URL, posting POST_DATA when present. A PDF download runs on a
 * background thread and shares inputStream and destroyed with onDestroy under a lock on the
 * activity.
 */
package veldedex.seven.activity;

import api.AlertChromeClient;
import api.WebAppBridge;

import app.core2.AppLog;
import veldedex.seven.utils.AnimationManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;

import base.ToolbarActivity;
import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.utils.AppUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SEWebViewActivity extends ToolbarActivity {
    private static final String TAG = SEWebViewActivity.class.getSimpleName();
    private String url;
    private Context context;

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Stream of the PDF being shown; written by the loader thread and closed in onDestroy, both
     * under the activity lock.
     */
    private InputStream inputStream;
    /**
     * Set in onDestroy; the loader checks it so a stream that finishes opening after the screen is
     * gone is closed instead of stored.
     */
    private boolean destroyed;

    /**
     * Set from the ALLOW_ZOOM extra in onCreate, defaulting to true; also read by onPageFinished
     * to rewrite each page's viewport for zooming.
     */
    public Boolean allowZoom = true;

    /**
     * Registered as a field so it exists before the activity reaches STARTED, as
     * registerForActivityResult requires. A RESULT_OK with a non-null URL extra reloads the
     * WebView, e.g. URL plus POST_DATA "a=1" posts those bytes instead of doing a GET; other
     * results, or a WebView not yet set up, are ignored.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && webView != null) {
                    Intent data = result.getData();
                    if (data != null && data.hasExtra("URL")) {
                        String urlToLoad = data.getStringExtra("URL");
                        if (urlToLoad != null) {
                            String postData = data.getStringExtra("POST_DATA");
                            if (postData != null) {
                                // String.getBytes uses the platform default charset, which on
                                // Android is UTF-8.
                                webView.postUrl(urlToLoad, postData.getBytes());
                            } else {
                                webView.loadUrl(urlToLoad);
                            }
                        }
                    }
                }
            });

    /**
     * FULL hides all three toolbars and colours the status bar from STATUS_BAR_BACKGROUND; FILE
     * keeps only the default toolbar, whose back button closes the screen; any other type keeps
     * the close toolbar with title, close and in-page back and forward buttons.
     */
    private void setupLayout(String layoutType) {
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        // layoutType is never null here because onCreate turns null or empty into DEFAULT before
        // calling.
        if (layoutType.equals("FULL")) {
            findViewById(R.id.toolbar_default).setVisibility(View.GONE);
            findViewById(R.id.toolbar_close).setVisibility(View.GONE);
            findViewById(R.id.toolbar_back).setVisibility(View.GONE);

            String bgColor = getIntent().getStringExtra("STATUS_BAR_BACKGROUND");
            setupStatusBar(findViewById(R.id.top), null, null, bgColor);

        } else if (layoutType.equals("FILE")) {
            findViewById(R.id.toolbar_close).setVisibility(View.GONE);
            findViewById(R.id.toolbar_back).setVisibility(View.GONE);

            findViewById(R.id.back1).setOnClickListener(v -> finish());

            setupStatusBar(findViewById(R.id.top), findViewById(R.id.toolbar_default), null);

        } else {
            findViewById(R.id.toolbar_default).setVisibility(View.GONE);
            TextView title = findViewById(R.id.title);
            title.setText(getIntent().getStringExtra("TITLE"));

            findViewById(R.id.close).setOnClickListener(v -> finish());

            findViewById(R.id.web_view_back).setOnClickListener(v -> {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            });

            findViewById(R.id.web_view_forward).setOnClickListener(v -> {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            });

            setupStatusBar(findViewById(R.id.top),
                    findViewById(R.id.toolbar_close),
                    findViewById(R.id.toolbar_back),
                    ContextCompat.getColor(this, R.color.palatinate_blue));
        }
    }

    /**
     * FULL returns true unless STATUS_BAR_FONT_STYLE is a non-empty value other than "0", e.g. "1"
     * gives false while null, empty or "0" give true. FILE returns false and every other type
     * true.
     */
    private boolean useDarkStatusText(String layoutType) {
        if (layoutType.equals("FULL")) {
            String style = getIntent().getStringExtra("STATUS_BAR_FONT_STYLE");
            return hasText(style) ? style.equals("0") : true;
        } else return !layoutType.equals("FILE");
    }

    private boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }

    private class UrlWebViewClient extends WebViewClient {
        /**
         * Passes the whole URL, not just its scheme, to AppUtils.handleUrlScheme; its result
         * decides whether the WebView skips loading the address.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.toString();
            return AppUtils.handleUrlScheme(view.getContext(), scheme);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppLog.logInfo(TAG, url);

            // Rewrites the page's viewport meta tag to allow pinch zoom up to 10x; it only takes
            // effect when the page has a meta tag named viewport.
            if (allowZoom)
                webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=10.0,user-scalable=yes');");

            AnimationManager.animateGone(progressBar);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AnimationManager.animateVisible(progressBar);
        }

        /**
         * Both overloads go through handleUrl: the String form serves older WebView versions and
         * the WebResourceRequest form newer ones.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }
    }

    /**
     * Sets no ALLOW_ZOOM extra, so allowZoom falls back to true.
     */
    public static void openFile(Activity activity, String url) {
        Intent intent = new Intent(activity, SEWebViewActivity.class)
                .putExtra("LAYOUT_TYPE", "FILE")
                .putExtra("URL", url);

        startIfConnected(activity, intent);
    }

    /**
     * The fixed style "1" makes useDarkStatusText return false; the POST_DATA extra makes onCreate
     * post the data instead of doing a GET.
     */
    public static void openFullPost(Activity activity, String url, String postData) {
        Intent intent = new Intent(activity, SEWebViewActivity.class)
                .putExtra("LAYOUT_TYPE", "FULL")
                .putExtra("STATUS_BAR_FONT_STYLE", "1")
                .putExtra("STATUS_BAR_BACKGROUND", "#027E5C")
                .putExtra("URL", url)
                .putExtra("POST_DATA", postData)
                .putExtra("ALLOW_ZOOM", true);

        startIfConnected(activity, intent);
    }

    public static void openFullStyled(Activity activity, String fontStyle, String background, String url, Boolean allowZoom) {
        Intent intent = new Intent(activity, SEWebViewActivity.class)
                .putExtra("LAYOUT_TYPE", "FULL")
                .putExtra("STATUS_BAR_FONT_STYLE", fontStyle)
                .putExtra("STATUS_BAR_BACKGROUND", background)
                .putExtra("URL", url)
                .putExtra("ALLOW_ZOOM", allowZoom);

        startIfConnected(activity, intent);
    }

    public static void openDefault(Activity activity, String title, String url, Boolean allowZoom) {
        Intent intent = new Intent(activity, SEWebViewActivity.class)
                .putExtra("LAYOUT_TYPE", "DEFAULT")
                .putExtra("URL", url)
                .putExtra("TITLE", title)
                .putExtra("ALLOW_ZOOM", allowZoom);

        startIfConnected(activity, intent);
    }

    /**
     * With no connection the screen never opens and MessageLightboxActivity is started with flag
     * 101 instead.
     */
    private static void startIfConnected(Activity activity, Intent intent) {
        if (AppUtils.isNetworkConnected()) {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.stay);
        } else {
            MessageLightboxActivity.startWithFlag(activity, 101);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String layoutType = getIntent().getStringExtra("LAYOUT_TYPE");
        if (layoutType == null || layoutType.isEmpty())
            layoutType = "DEFAULT";
        // The status bar style is set before setContentView, while setupLayout needs the inflated
        // views and so comes after it.
        setupStatusBar(useDarkStatusText(layoutType));
        setContentView(R.layout.activity_webview);
        setupLayout(layoutType);
        context = this;

        // Must be read before the zoom settings below use it.
        allowZoom = getIntent().getBooleanExtra("ALLOW_ZOOM", true);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(allowZoom);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(allowZoom);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Page scripts reach the bridge as window.SEJsInterface; it is given resultLauncher, whose
        // results reload this WebView.
        WebAppBridge appBridge = new WebAppBridge(this, resultLauncher);
        webView.addJavascriptInterface(appBridge, "SEJsInterface");

        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new AlertChromeClient());

        this.url = getIntent().getStringExtra("URL");
        if (this.url != null) {
            // PDF URLs skip the WebView: the file is streamed into the PDFView and the WebView is
            // hidden.
            if (AppUtils.isPdfUrl(url)) {
                PDFView pdfView = findViewById(R.id.pdf_view);
                pdfView.setVisibility(View.VISIBLE);
                // One single-thread executor per download; shutdown right after submitting lets
                // its thread end once that task finishes.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                AnimationManager.animateVisible(progressBar);
                executor.execute(() -> {
                    try {
                        InputStream stream = new URL(url).openStream();
                        // Pairs with the lock in onDestroy: if the activity was destroyed while
                        // the stream opened, it is closed here, otherwise it is stored where
                        // onDestroy can close it.
                        synchronized (SEWebViewActivity.this) {
                            if (destroyed) {
                                stream.close();
                                return;
                            }
                            inputStream = stream;
                        }
                        handler.post(() -> {
                            // Checked again on the main thread, since the activity can be
                            // destroyed between storing the stream and this post running.
                            if (destroyed) {
                                return;
                            }
                            pdfView.fromStream(inputStream).load();
                            // The progress bar is hidden half a second after loading starts, on
                            // the main thread that runs this post.
                            new Handler().postDelayed(() -> AnimationManager.animateGone(progressBar), 500);
                        });
                    } catch (Exception e) {
                        AppLog.logDebug(TAG, e.getMessage());
                        handler.post(() -> {
                            AnimationManager.animateGone(progressBar);
                            Toast.makeText(context, R.string.message_data_error, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
                executor.shutdown();

                webView.setVisibility(View.GONE);
            } else {
                if (getIntent().hasExtra("POST_DATA")) {
                    String data = getIntent().getStringExtra("POST_DATA");

                    // The lucky draw dispatch page gets the result launcher
                    if (url.contains("https://event.shop.example/app/luckydraw/api/appLuckydraw_dispatch.aspx")) {
                        appBridge.setIntentLauncher(resultLauncher);
                    }
                    // If POST_DATA is present but null, nothing is loaded.
                    if (data != null)
                        webView.postUrl(url, data.getBytes());

                } else {
                    if ("file".equalsIgnoreCase(Uri.parse(url.trim()).getScheme()))
                        url = "about:blank";
                    webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same lock as the loader, so a stream is either closed here or, if still
        // opening, closed by the loader once it sees destroyed; a close error is only logged.
        synchronized (this) {
            destroyed = true;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    AppLog.logDebug(TAG, e.getMessage());
                }
            }
        }
    }
}
