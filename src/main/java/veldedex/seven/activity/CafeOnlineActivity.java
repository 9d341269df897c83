/*
 * Shows a web page inside the app and sends the member's details to it. On start, a background
 * task posts a signed, encrypted member-info request and decrypts the reply. On success, or for
 * error code "07", the member's fields are RSA-encrypted and loaded into the WebView as an
 * auto-submitted POST form. Any other failure shows a message sent with request code 9012, and a
 * result coming back with that code closes the screen. The progress bar is driven by messages: it
 * is shown at once when a page starts and hidden one second after a page finishes or fails, so
 * quick redirects do not make it flicker.
 */
package veldedex.seven.activity;

import api.ApiClient;

import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import app.core2.RsaEncryptor;
import veldedex.seven.utils.AnimationManager;
import app.database.CryptoConfig;
import json.RequestParams;
import app.member.MemberInfo;
import app.member.MemberInfoRequest;
import app.store.SessionManager;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.AwsAesCipher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;

public class CafeOnlineActivity extends AppCompatActivity implements View.OnClickListener {
    private String tag = CafeOnlineActivity.class.getSimpleName();
    private WebView webView;
    private String title;
    private MemberInfoTask memberInfoTask;
    /**
     * Both static fields are set to this instance in onCreate. MemberInfoTask reads
     * currentActivity to decide whether it may show messages.
     */
    private static Context appContext;
    private static Activity currentActivity;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CafeOnlineActivity.currentActivity = this;

        CafeOnlineActivity.appContext = this;

        setContentView(R.layout.activity_web);

        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        // Header
        TextView txt = (TextView) findViewById(R.id.main_txt_title);
        txt.setText(title);
        findViewById(R.id.main_btn_left).setOnClickListener(this);

        // Footer
        findViewById(R.id.web_btn_back).setOnClickListener(this);
        findViewById(R.id.web_btn_forward).setOnClickListener(this);
        findViewById(R.id.web_btn_reload).setOnClickListener(this);
        findViewById(R.id.web_btn_stop).setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.web_progressBar);

        // WebView
        webView = (WebView) findViewById(R.id.web_webView);

        webView.setWebViewClient(new CafeWebViewClient());

        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setJavaScriptEnabled(true);
        // 把內容調整到適合WebView的大小
        mWebSettings.setLoadWithOverviewMode(true);
        // 讓WebView使用寬視窗模式
        mWebSettings.setUseWideViewPort(true);

        // The EXTRA_MID value becomes the single argument of the task and is used as mid in both
        // the request body and its signature.
        String[] param = {getIntent().getStringExtra("EXTRA_MID")};

        // Shows the progress bar while member info loads, before any page has started.
        barControl.openBarcodeNow();

        memberInfoTask = new MemberInfoTask();
        memberInfoTask.execute(param);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9012 is the request code passed with every error message from MemberInfoTask, so a
        // result for it closes this screen.
        switch (requestCode) {
            case 9012:
                finish();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_left:
                finish();
                break;

            case R.id.web_btn_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.web_btn_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;


            case R.id.web_btn_reload:
                webView.reload();
                break;

            case R.id.web_btn_stop:
                webView.stopLoading();
                break;
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        webView.onResume();

    }

    @Override
    protected void onPause() {

        webView.onPause();

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        try {

            // Drops any queued open or close message so none runs on the progress bar after the
            // activity is gone.
            handler.removeCallbacksAndMessages(null);

        } catch (Exception e) {

            e.printStackTrace();

        }

        super.onDestroy();

    }


    private class CafeWebViewClient extends WebViewClient {

        /**
         * This String overload and the WebResourceRequest overload below both go through
         * handleUrl, so links are treated the same whichever one the WebView calls.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return handleUrl(view, Uri.parse(url));

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());

        }

        /**
         * Returning true tells the WebView the link was handled here, so it loads nothing.
         * Returning false lets it load the link itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String strUrl = uri.toString();

            if (strUrl != null && WebActivity.isCloseUrl(strUrl)) {
                // Clears pending progress-bar messages before finishing, in the same way as
                // onDestroy.
                handler.removeCallbacksAndMessages(null);
                finish();
            } else if (strUrl != null && strUrl.startsWith("tel:")) {

                // ACTION_DIAL only fills in the number in the dialer and leaves the call to the
                // user.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(strUrl));
                startActivity(intent);

            } else {

                return false;

            }

            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            AppLog.logVerbose(tag, "onPageStarted..url = " + url);

            barControl.openBarcodeNow();

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            AppLog.logVerbose(tag, "onPageFinished..url = " + url);

            // Pages that finish and pages that fail both hide the bar through the same one-second
            // delay.
            barControl.scheduleClose();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            AppLog.logVerbose(tag, "onReceivedError..errorCode = " + errorCode + " ,description = " + description + " ,failingUrl = " + failingUrl);

            barControl.scheduleClose();
        }
    }


    BarControl barControl = new BarControl();

    static class BarHandler extends Handler {

        /**
         * A weak reference lets queued or delayed messages run without keeping a finished activity
         * reachable. If the activity has been collected, the message does nothing.
         */
        private final WeakReference<CafeOnlineActivity> activityRef;

        public BarHandler(CafeOnlineActivity activity) {

            activityRef = new WeakReference<CafeOnlineActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Message 0 shows the progress bar and message 1 hides it. Other values are ignored.
            switch (msg.what) {

                case 0:
                    openBarcodeMessage();
                    break;
                case 1:
                    closeBarcodeMessage();
                    break;
            }

        }

        private void openBarcodeMessage() {

            try {

                CafeOnlineActivity activity = activityRef.get();

                if (activity != null) {

                    activity.barControl.openBarcode();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        private void closeBarcodeMessage() {

            try {

                CafeOnlineActivity activity = activityRef.get();

                if (activity != null) {

                    activity.barControl.closeBarcode();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }


    private final BarHandler handler = new BarHandler(this);

    class BarControl {

        public void scheduleClose() {

            // Clearing first leaves only one pending close. For example, if a page finishes and
            // another starts 0.5 s later, openBarcodeNow removes the pending close and the bar
            // stays visible.
            handler.removeCallbacksAndMessages(null);

            handler.sendEmptyMessageDelayed(1, 1000);

        }

        public void closeBarcode() {

            AppLog.logVerbose(tag, "BarControl.. close");

            try {

                AnimationManager.animateGone(progressBar);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        public void openBarcode() {

            AppLog.logVerbose(tag, "BarControl.. open");

            try {

                AnimationManager.animateVisible(progressBar);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        /**
         * Shows the bar at once and cancels any close that is still waiting.
         */
        public void openBarcodeNow() {

            handler.removeCallbacksAndMessages(null);

            handler.sendEmptyMessage(0);

        }
    }

    private class MemberInfoTask extends AsyncTask<String, Integer, String> {

        String mid;

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the mid from the intent and may be null if the extra was not supplied.
            mid = params[0];

            ApiClient apiClient = new ApiClient("01");

            MemberInfoRequest param = new MemberInfoRequest();

            param.setClientId("YOUR_CLIENT_ID");

            param.setKey(CryptoConfig.KEY);

            param.setIv(CryptoConfig.getIv());

            param.setAccessToken(SessionManager.getAccessToken());

            param.setMid(mid);

            String timestamp = AppUtils.currentTimestamp();

            param.setTimestamp(timestamp);

            // The signature covers the mid and the same timestamp placed in the body, so both must
            // come from this one call.
            param.setSignature(ApiRequestSigner.signWithDeviceId(mid, timestamp));

            // The whole request object is serialised with Gson, encrypted, and sent as the v form
            // field next to client_id. The raw reply is passed to onPostExecute.
            String response = apiClient.postFormQuietly("https://auth.member-portal.example/SETMemberAuth/QueryMemberInfo.html",
                    "client_id=YOUR_CLIENT_ID" + "&" + "v=" + ApiRequestSigner.encrypt(new Gson().toJson(param)));

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // Clears the field so the finished task is no longer referenced.
            memberInfoTask = null;

            // Stops here if no instance has been recorded in currentActivity, because every
            // message below needs an activity.
            if (CafeOnlineActivity.getCurrentActivity() == null) {
                return;
            }

            if (result == null) {

                AppUtils.showMessage(CafeOnlineActivity.getCurrentActivity(), getString(R.string.message_data_error), 9012);

                return;
            }

            RequestParams reqParams = null;

            // The reply is decrypted before parsing. If parsing throws, reqParams stays null and
            // the A24 message is shown.
            result = AwsAesCipher.decrypt(result, null);

            try {
                reqParams = new RequestParams(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (reqParams != null) {

                String errCode = reqParams.getString("errorCode");

                // A non-empty errorCode means failure, with one exception: "07" continues with a
                // freshly built MemberInfo instead of data from the server.
                if (!TextUtils.isEmpty(errCode)) {
                    String errMsg = reqParams.getString("errorMessage");
                    if (errCode.equals("07")) {
                        MemberInfo memberInfo = new MemberInfo();
                        showMemberInfo(memberInfo);
                    } else {
                        AppUtils.showMessage(CafeOnlineActivity.getCurrentActivity(), errMsg, 9012);
                    }

                } else {

                    try {
                        // With no errorCode, the whole reply is mapped onto MemberInfo. A null
                        // result or a mapping exception both lead to the A23 message.
                        MemberInfo memberInfo = new Gson().fromJson(reqParams.toString(), MemberInfo.class);
                        if (memberInfo != null) {
                            showMemberInfo(memberInfo);
                        } else {
                            AppUtils.showMessage(CafeOnlineActivity.getCurrentActivity(), String.format(getString(R.string.message_data_error_ex), "A23"), 9012);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showMessage(CafeOnlineActivity.getCurrentActivity(), String.format(getString(R.string.message_data_error_ex), "A23"), 9012);
                    }
                }

            } else {

                AppUtils.showMessage(CafeOnlineActivity.getCurrentActivity(), String.format(getString(R.string.message_data_error_ex), "A24"), 9012);

            }

        }

    }

    private void showMemberInfo(MemberInfo memberInfo) {

        submitMemberInfo(memberInfo);

    }

    /**
     * Builds {"UserInfo":{MID, CRMID, Name, Mobile, Email}}, where MID and CRMID come from
     * SessionManager and not from the intent extra. Any exception is only printed, which leaves
     * the WebView without a page.
     */
    private void submitMemberInfo(MemberInfo memberInfo) {

        try {

            RequestParams params = new RequestParams();

            RequestParams UserInfo = new RequestParams();

            UserInfo.put("MID", SessionManager.getMid());

            UserInfo.put("CRMID", SessionManager.getVcode());

            UserInfo.put("Name", memberInfo.getName());

            UserInfo.put("Mobile", memberInfo.getMobile());

            UserInfo.put("Email", memberInfo.getEmail());

            params.put("UserInfo", UserInfo);

            String strCrypt = params.toString();

            // Converts the text to bytes in the default charset and decodes them as UTF-8. On
            // Android the default charset is UTF-8, so the text comes out the same.
            strCrypt = new String(strCrypt.getBytes(), "UTF-8");

            RsaEncryptor rsaEncryptor = new RsaEncryptor(this);

            // Encrypts the JSON with the key stored in the raw cafe_pem resource. The result is
            // the only value sent to the page.
            strCrypt = rsaEncryptor.encryptEcb(strCrypt, R.raw.cafe_pem);

            loadPostForm(webView, "https://www.shop-portal.example/app/delivery/index.html", strCrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadPostForm(WebView webView, String url, String data) {

        // The body's onload submits form1 straight away, so the WebView goes to url by POST with
        // one hidden field, cryptInfo, holding data. Both values are written into the HTML
        // unchanged.
        String html = "<html>" +

                "<head></head>" +

                "<body onload='form1.submit()'>" +

                String.format("<form id='form1' action='%s' method='%s'>", url, "post") +

                String.format("<input name='%s' type='hidden' value='%s'/>", "cryptInfo", data) +

                "</form>" +

                "</body>" +

                "</html>";

        webView.loadData(html, "text/html", "UTF-8");
    }


    static Activity getCurrentActivity() {

        return CafeOnlineActivity.currentActivity;

    }


}
