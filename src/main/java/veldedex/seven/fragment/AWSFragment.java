/*
 * Hosts a WebView whose first page comes from a POST carrying the device's ANDROID_ID,
 * RSA-encrypted with a key read from a raw resource. onViewCreated sets up the views, the client
 * and the POST in one pass. The inner WebViewClient then shows the progress bar at each page start
 * and hides it on finish or on any reported error. Links that WebActivity.isCloseUrl accepts
 * finish the host activity instead of loading. The back, forward, reload and stop buttons all go
 * through the single onClick switch to the shared webView field.
 */
package veldedex.seven.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import app.core2.RsaEncryptor;

public class AWSFragment extends GAFragment implements View.OnClickListener {

    /**
     * Protected, so subclasses can drive the same web view.
     */
    protected WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the activity_web layout; onViewCreated hides its lightbox and control blocks.
        return inflater.inflate(R.layout.activity_web, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // progressBar is assigned before the POST below starts, because the client's first
        // onPageStarted uses it.
        progressBar = (ProgressBar) view.findViewById(R.id.activity_web_progressBar);
        webView = (WebView) view.findViewById(R.id.activity_web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled before any load starts, so the scripts of the posted page and of
        // every later page can run.
        settings.setJavaScriptEnabled(true);
        // 建立WebBiewClient是為了使用者繼續停留在目前這個webview，避免webview瀏覽器跳開，而需要點擊上一頁才能回到原本的網頁。
        webView.setWebViewClient(new AWSWebViewClient());

        // Settings.Secure.ANDROID_ID identifies the device to the service and is the only field
        // posted.
        String uuid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            RsaEncryptor rsa = new RsaEncryptor(getActivity());
            // Encrypts with the key in the raw resource aws_prod; if the constructor or this call
            // throws, control jumps to the catch and nothing is posted.
            String msg = rsa.encrypt(uuid, R.raw.aws_prod);
            // postUrl sends these bytes as the form body of a POST, and the response becomes the
            // first page in the web view's history.
            String postData = "euuid=" + msg;

            // POST
            webView.postUrl("http://service-host.example/SN/get", postData.getBytes());
        } catch (Exception e) {
            // On failure the web view stays blank and only a stack trace is printed, with no retry
            // and no message to the user.
            e.printStackTrace();
        }

        // The lightbox and control blocks of the shared layout are hidden for this fragment.
        view.findViewById(R.id.lightbox_block).setVisibility(View.GONE);
        view.findViewById(R.id.activity_web_control_block).setVisibility(View.GONE);

        // All four buttons share this fragment's onClick.
        view.findViewById(R.id.activity_web_back).setOnClickListener(this);
        view.findViewById(R.id.activity_web_forward).setOnClickListener(this);
        view.findViewById(R.id.activity_web_reload).setOnClickListener(this);
        view.findViewById(R.id.activity_web_stop).setOnClickListener(this);
    }


    private void timeHandle() {
        MessageLightboxActivity.startForResultWithFlag(this.getActivity(), 402, 402);
    }

    @Override
    public void onClick(View v) {
        // Back and forward check the history first, so a tap at either end of the history does
        // nothing, while reload and stop act unconditionally.
        switch (v.getId()) {
            case R.id.activity_web_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.activity_web_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.activity_web_reload:
                webView.reload();
                break;
            case R.id.activity_web_stop:
                webView.stopLoading();
                break;
        }
    }

    /**
     * As an inner class it reads the fragment's progressBar and getActivity() directly.
     */
    class AWSWebViewClient extends WebViewClient {

        boolean timeout = true;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown at every page start, including links followed inside the view.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            timeout = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue;
            // URLs that WebActivity.isCloseUrl accepts close the host activity instead of loading.
            // Returning true stops the web view from also navigating to them.
            if (url != null && WebActivity.isCloseUrl(url)) {
                getActivity().finish();
                returnValue = true;
            } else {
                // Any other URL falls back to the default handling, which lets the web view load
                // it itself.
                returnValue = super.shouldOverrideUrlLoading(view, url);
            }

            return returnValue;
        }

        /**
         * This callback exists from API 23 only; TargetApi just silences lint. It fires for any
         * HTTP error status, including subresources, so the bar can hide while the main page is
         * still loading.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d("jason", "onReceivedHttpError errorResponse = " + errorResponse.getStatusCode());
            progressBar.setVisibility(View.GONE);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("jason", "onReceivedError error = " + error.getErrorCode());
            progressBar.setVisibility(View.GONE);
        }

        /**
         * The older overload is the error callback that systems below API 23 use, so the progress
         * bar is hidden here as well.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("jason", "onReceivedError errorCode = " + errorCode + " ,description = " + description);
            progressBar.setVisibility(View.GONE);
        }
    }
}
