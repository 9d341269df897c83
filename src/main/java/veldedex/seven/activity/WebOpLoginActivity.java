package veldedex.seven.activity;

import app.remote.MemberQueryService;
import app.remote.BiometricQueryTask;
import app.remote.MemberPhoneQuery;

import model.AccessTokenRequest;
import model.BiometricAuthRequest;
import model.BiometricAuthResponse;
import model.CodeResponse;
import model.GidResponse;
import model.MessageResponse;
import model.MidResponse;
import model.MemberQueryRequest;
import model.VcodeResponse;

import app.card.ui.AuthFlow;

import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import app.core2.BiometricAuth;
import app.database.CryptoConfig;
import app.model.AccessToken;
import app.store.MessageDialogs;
import app.store.SessionManager;
import veldedex.seven.utils.AnimationManager;

import base.ToolbarActivity;

import common.MemberPrefs;

import api.ApiClient;
import api.AlertChromeClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import com.google.gson.Gson;

import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.MyRefreshTokenJob;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.AwsAesCipher;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.view.NoSuggestionsWebView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Registered as its own BiometricAuth callback in onCreate, so prompt outcomes come back through
 * onSucceeded, onFailed and onError.
 */
public class WebOpLoginActivity extends ToolbarActivity implements BiometricAuth.AuthCallback {

    private static String TAG = WebOpLoginActivity.class.getSimpleName();
    private NoSuggestionsWebView webView;
    private ProgressBar progressBar;
    /**
     * Read from EXTRA_ALLOW_ZOOM in onCreate and checked again after every page load to decide
     * whether the viewport is rewritten.
     */
    public Boolean allowZoom = false;
    /**
     * One-shot flag: set just before a reload in onActivityResult and cleared by onPageFinished
     * after it wipes the back history, so only that one load clears history.
     */
    public Boolean clearHistoryOnFinish = false;
    /**
     * Kept so the inner WebViewClient can pass this activity to AppUtils.showMessage.
     */
    private Activity activity;
    /**
     * Built in onCreate; authenticate() is only called after checkAvailability reports SUCCESS.
     */
    private BiometricAuth biometricManager;

    /**
     * True only if all six session values are non-empty; a null and an empty string both count as
     * missing. loadMemberInfo uses it to decide success, and resolveBiometricState uses it to
     * decide whether to offer enabling biometrics.
     */
    private boolean hasAllCredentials() {
        return !TextUtils.isEmpty(SessionManager.getCachedAccessToken())
                && !TextUtils.isEmpty(SessionManager.getCachedMemberId())
                && !TextUtils.isEmpty(SessionManager.getCachedVcode())
                && !TextUtils.isEmpty(SessionManager.getCachedGid())
                && !TextUtils.isEmpty(SessionManager.getCachedMobilePhone())
                && !TextUtils.isEmpty(SessionManager.getCachedGuid());
    }

    /**
     * Every exit of the login flow that reports an outcome ends here. The activity result is
     * always RESULT_OK, so callers must read EXTRA_RESULT: for example finishWithResult(false)
     * returns RESULT_OK with EXTRA_RESULT=false.
     */
    private void finishWithResult(boolean success) {
        MemberPrefs.commit();
        if (success) {
            // The token refresh job is queued only when the login succeeded.
            MyRefreshTokenJob.enqueueWork(GlobalApplication.getAppContext(), new Intent());
        }
        Intent it = new Intent();
        it.putExtra("EXTRA_RESULT", success);
        // Passed through to the caller only when it was non-empty in the starting intent, so an
        // absent or empty id adds no extra.
        String redirectFeatureId = getIntent().getStringExtra("EXTRA_REDIRECT_FEATURE_ID");
        if (!TextUtils.isEmpty(redirectFeatureId)) {
            it.putExtra("EXTRA_REDIRECT_FEATURE_ID", redirectFeatureId);
        }
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * SUCCESS opens the prompt, NONE_ENROLLED sends the user to system security settings to enrol,
     * and any other result shows a message to use the password login instead. After a return from
     * settings, onResume checks the state again.
     */
    private void startBiometricLogin() {
        BiometricAuth.AuthResult result = BiometricAuth.checkAvailability();
        if (result == BiometricAuth.AuthResult.SUCCESS) {
            biometricManager.authenticate();
        } else if (result == BiometricAuth.AuthResult.NONE_ENROLLED) {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } else {
            MessageDialogs.show(this, "此裝置不支援生物辨識功能，請使用帳號密碼登入");
        }
    }

    private class ShortLinkWebViewClient extends WebViewClient {

        final String shortLinkHost = "links.app.example";

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            AppLog.logInfo(TAG, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            AppLog.logInfo(TAG, url);

            // Injects script that rewrites the page's viewport meta to allow pinch zoom up to 10x;
            // this runs after each finished load because a new page brings its own viewport.
            if (allowZoom) {
                webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'initial-scale=1.0,maximum-scale=10.0,user-scalable=yes');");
            }

            // Clearing here rather than before loadUrl matters because the new page must have
            // committed first, or it would still leave earlier entries in history.
            if (clearHistoryOnFinish) {
                webView.clearHistory();
                clearHistoryOnFinish = false;
            }

            // Paired with the show in onPageStarted, so the bar is visible for the span of each
            // page load.
            AnimationManager.animateGone(progressBar);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            AppLog.logInfo(TAG, url);

            AnimationManager.animateVisible(progressBar);
        }

        /**
         * Maps the primary SSL error to a formatted message, cancels the load and shows the
         * message.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            super.onReceivedSslError(view, handler, error);

            int errCode = error.getPrimaryError();
            // Default argument "A13" stays for any primary error the switch does not list; for
            // example SSL_EXPIRED replaces it with "A15" and SSL_UNTRUSTED with "A14".
            String msg = String.format(getString(2131886162), "A13");
            switch (errCode) {
                case SslError.SSL_NOTYETVALID:
                    // 憑證有效期間應該是未來的日期，這可能是時間的設定顯示和這個網站的安全性憑證不符的結果。
                    msg = String.format(getString(2131886162), "A17");
                    break;
                case SslError.SSL_EXPIRED:
                    // 憑證已到期
                    msg = String.format(getString(2131886162), "A15");
                    break;
                case SslError.SSL_IDMISMATCH:
                    // 這個網站的安全性憑證主體名稱不符，可能是試圖偽造網站身分所造成的。
                    msg = String.format(getString(2131886162), "A16");
                    break;
                case SslError.SSL_UNTRUSTED:
                    // 我們認為憑證不安全，原因可能是因為沒有受信任的憑證管理單位所發行的數位簽章。
                    msg = String.format(getString(2131886162), "A14");
                    break;
            }

            AppLog.logDebug(TAG, msg);

            // Cancelling stops the page from loading over the rejected certificate.
            handler.cancel();

            // Request code 9099 has no branch in onActivityResult, so closing the message leaves
            // this activity on screen.
            AppUtils.showMessage(activity, msg, 9099);
        }

        /**
         * Both overloads feed shouldHandleUrl, so the same rules apply whichever one the WebView
         * calls.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return shouldHandleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return shouldHandleUrl(view, uri);
        }

        private boolean shouldHandleUrl(WebView view, Uri uri) {
            String url = uri.toString();

            // close on redirect url
            if (url != null && WebOpLoginActivity.isRedirectUrl(url)) {
                finish();
                return true;
            }

            // error page
            if (url.contains("appshake/apperr.html")) {
                AppUtils.showMessage(activity, getString(2131886368), 9012);
                return false;
            }

            // save result
            if (url.startsWith("storeapp://")) {
                UrlQuerySanitizer usani = new UrlQuerySanitizer(url);
                String value = usani.getValue("v");
                String result = AwsAesCipher.decrypt(value, null);

                AppLog.logDebug(TAG, "v received: " + (result != null));

                // A plain substring test on the decrypted JSON text: any payload containing "msg"
                // is shown as a message with code 9015, which onActivityResult answers by
                // reloading the Auth page.
                if (result != null && result.contains("msg")) {
                    MessageResponse dataResponse = new Gson().fromJson(result, MessageResponse.class);
                    AppUtils.showMessage(WebOpLoginActivity.this, dataResponse.getMsg(), 9015);
                } else {
                    // data response
                    CodeResponse dataResponse = new Gson().fromJson(result, CodeResponse.class);
                    // Gson returns null for a null input, so a failed decryption lands here too;
                    // the session data is cleared and code 9012 closes the activity after the
                    // message.
                    if (dataResponse == null || TextUtils.isEmpty(dataResponse.getCode())) {
                        // 清除帳戶後跳錯誤訊息
                        SessionManager.clearUserData();
                        AppUtils.showMessage(WebOpLoginActivity.this, getString(2131886366), 9012);
                    } else {
                        String code = dataResponse.getCode();
                        // Starts the token chain: AccessTokenTask, then MemberIdTask, then
                        // MemberGidTask, then loadMemberInfo.
                        new AccessTokenTask().execute(code);
                    }
                }

                return true;
            }

            return false;
        }
    }

    public static boolean isRedirectUrl(String url) {
        url = url.toLowerCase();
        String redirectPath = "/Home/REDIRECTSTORE".toLowerCase();
        AppLog.logVerbose(TAG, "checkClose path = " + url);
        return url.contains(redirectPath);
    }

    /**
     * Posts the cached access token and member id to QueryMemberVcode and hands the
     * still-encrypted reply to the callback on the main thread. Both values must already be
     * cached, so it runs only from loadMemberInfo.
     */
    private class VcodeTask extends AsyncTask<String, Integer, String> {

        private Callback callback;

        public VcodeTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Progress value 0 shows the bar; no other value is published, so the hide branch in
            // onProgressUpdate is never reached by this task.
            publishProgress(0);

            String ret;

            ApiClient apiManager = new ApiClient("01");

            String path = "QueryMemberVcode.html";

            MemberQueryRequest mqReq = new MemberQueryRequest();
            mqReq.setClientId("YOUR_CLIENT_ID");
            mqReq.setAppKey(CryptoConfig.API_APP_KEY);
            mqReq.setAppVersion(AppUtils.getAppVersionName());
            mqReq.setAccessToken(SessionManager.getCachedAccessToken());
            mqReq.setMid(SessionManager.getCachedMemberId());
            String dt = AppUtils.currentTimestamp();
            mqReq.setTimestamp(dt);
            // The signature covers only the timestamp, unlike AccessTokenTask and MemberIdTask,
            // which also sign the code or token.
            String dtMd5 = ApiRequestSigner.signTimestamp(dt);
            mqReq.setSignature(dtMd5);

            String json = new Gson().toJson(mqReq);

            // Form body: the client id in clear plus the JSON request encrypted by
            // ApiRequestSigner as the v field.
            String reqStr = "client_id=" + "YOUR_CLIENT_ID";
            reqStr += "&v=" + ApiRequestSigner.encrypt(json);

            ret = apiManager.postFormQuietly("https://auth.member.example/MemberAuth/" + path, reqStr);

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 0) {
                AnimationManager.animateVisible(progressBar);
            } else {
                AnimationManager.animateGone(progressBar);
            }
        }
    }

    /**
     * Single-method hook through which VcodeTask and the two fetch helpers deliver their raw
     * result; callers treat a null result as missing data.
     */
    public interface Callback {
        void onResult(String result);
    }

    /**
     * Sets up the title, close button, progress bar and WebView, loads EXTRA_URL, then builds the
     * biometric manager. Biometric dialogs are not shown here but from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        AppLog.logVerbose(TAG, "WebOpLoginActivity onCreate");

        setContentView(2131492898);

        // title
        TextView tvTitle = (TextView) findViewById(2131296766);
        tvTitle.setText(getIntent().getStringExtra(Intent.EXTRA_TITLE));

        // Must be read before the WebSettings calls below, which copy it into zoom support.
        allowZoom = getIntent().getBooleanExtra("EXTRA_ALLOW_ZOOM", false);
        // close
        ((ImageView) findViewById(2131296757)).setOnClickListener(v -> finish());
        // progress bar
        progressBar = (ProgressBar) findViewById(2131296343);
        // webview
        webView = (NoSuggestionsWebView) findViewById(2131296346);
        // Installing the client before loadUrl makes sure even the first navigation passes through
        // shouldHandleUrl.
        webView.setWebViewClient(new ShortLinkWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(allowZoom);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(allowZoom);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // File and content URLs are blocked in settings, and the scheme check below also swaps a
        // file: start URL for a blank page.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new AlertChromeClient());
        String url = getIntent().getStringExtra("EXTRA_URL");
        // never load local files
        if (url.startsWith("file:")) {
            url = "about:blank";
        }
        webView.loadUrl(url);

        // The callback is set right after creation so that any later prompt reports back to this
        // activity.
        biometricManager = BiometricAuth.create(this);
        biometricManager.setCallback(this);

        View view_statusbar = findViewById(2131297153);
        setupStatusBar(findViewById(2131296948), view_statusbar, null);
    }

    @Override
    protected void onPause() {
        // Pauses WebView timers and scripts before the activity itself pauses; onResume restarts
        // them in the reverse order.
        webView.onPause();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // Runs 500 ms after each resume and re-checks state every time, so a user returning from
        // enrolment in settings, or already holding credentials, is offered the matching dialog.
        new Handler().postDelayed(() -> {
            BiometricState state = resolveBiometricState();
            if (state == BiometricState.ENABLE_BIOMETRIC) {
                showEnableBiometricDialog();
            } else if (state == BiometricState.BIOMETRIC_AUTH) {
                showQuickLoginDialog();
            }
        }, 500);
    }

    /**
     * Stops any page still loading once the activity is hidden.
     */
    @Override
    protected void onStop() {
        webView.stopLoading();
        super.onStop();
    }

    /**
     * Handles the message screens shown by this activity; each request code chooses what happens
     * after the message closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9012 marks a failed or error state, so the activity closes after the message.
        if (requestCode == 9012) {
            finish();
        } else if (requestCode == 9015) {
            try {
                String dataStr = ApiRequestSigner.buildAuthParams(ApiRequestSigner.buildRequest());

                String ops_url = "https://auth.member.example/MemberAuth/Auth.html";
                ops_url += dataStr;

                // Set before loadUrl so that onPageFinished for this reload clears the older pages
                // from back history.
                clearHistoryOnFinish = true;
                webView.loadUrl(ops_url);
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
        }
    }

    /**
     * Opens the login screen for a result with request code 998 when the network is up; offline,
     * it shows the message lightbox with flag 101 instead.
     */
    public static void start(Activity activity, String title, String url, Boolean allowZoom, String redirectFeatureId) {
        if (AppUtils.isNetworkConnected()) {
            activity.startActivityForResult(
                    new Intent(activity, WebOpLoginActivity.class)
                            .putExtra("EXTRA_URL", url)
                            .putExtra(Intent.EXTRA_TITLE, title)
                            .putExtra("EXTRA_ALLOW_ZOOM", allowZoom)
                            .putExtra("EXTRA_REDIRECT_FEATURE_ID", redirectFeatureId),
                    998);
            activity.overridePendingTransition(2130772001,
                    2130772002);
        } else {
            MessageLightboxActivity.startWithFlag(activity, 101);
        }
    }

    /**
     * Reached after a successful prompt while biometrics are not yet enabled. The login itself has
     * already succeeded, so both query outcomes end in finishWithResult(true); a false result only
     * adds a notice first.
     */
    private void verifyFastLogin() {
        AnimationManager.animateVisible(progressBar);
        BiometricQueryTask.create().queryBiometric(enabled -> {
            AnimationManager.animateGone(progressBar);
            if (enabled) {
                finishWithResult(true);
            } else {
                MessageDialogs.showWithOptions(WebOpLoginActivity.this,
                        "快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認",
                        () -> finishWithResult(true), null, false);
            }
        });
    }

    /**
     * An enabled binding means the prompt stands in for the password, so the server login starts;
     * otherwise the prompt was for turning the feature on.
     */
    @Override
    public void onSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (SessionManager.isBiometricEnabled()) {
            startBiometricAuth();
        } else {
            verifyFastLogin();
        }
    }

    /**
     * A rejected attempt needs no handling; only onSucceeded and onError change state.
     */
    @Override
    public void onFailed() {
    }

    /**
     * Handling depends on why the prompt was shown, which resolveBiometricState works out again
     * from the session values.
     */
    @Override
    public void onError(int errorCode, String errString) {
        BiometricState state = resolveBiometricState();
        if (state == BiometricState.ENABLE_BIOMETRIC) {
            switch (errorCode) {
                // Cancel or the negative button while enabling brings back the offer dialog, so
                // the user still has to choose turn-on or close.
                case BiometricPrompt.ERROR_USER_CANCELED:
                case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                    showEnableBiometricDialog();
                    break;
                // Any other error while enabling shows a notice whose action still finishes with
                // success, because the login itself is already complete.
                default:
                    MessageDialogs.showWithOptions(this, "快速登入啟用失敗，稍後可再於我的服務 > APP設定進行確認",
                            () -> finishWithResult(true), null, false);
                    break;
            }
        } else if (state == BiometricState.BIOMETRIC_AUTH) {
            switch (errorCode) {
                // During quick login only the two lockout errors show a message; other errors
                // leave the screen so the web form can be used.
                case BiometricPrompt.ERROR_LOCKOUT:
                    MessageDialogs.show(WebOpLoginActivity.this, "因生物辨識嘗試次數過多，請稍後再試，或請使用帳號密碼登入");
                    break;
                case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                    MessageDialogs.show(WebOpLoginActivity.this, "您的生物辨識已遭停用，請使用帳號密碼登入");
                    break;
            }
        }
    }

    /**
     * Positive starts the biometric prompt; negative finishes with success, since this dialog is
     * only offered after credentials are in place.
     */
    private void showEnableBiometricDialog() {
        AuthFlow.newInstance()
                .setMessage("請開啟您的手機快速登入，可以加快登入流程")
                .setPositiveText("開啟")
                .setListener(() -> startBiometricLogin())
                .setNegativeText("關閉")
                .setCancelListener(() -> finishWithResult(true))
                .setCanceled(false)
                .show(getSupportFragmentManager());
    }


    private class AccessTokenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            publishProgress(0);
            String ret;

            String authCode = params[0];
            ApiClient apiManager = new ApiClient("01");
            String path = "AccessToken.html";


            AccessTokenRequest token = new AccessTokenRequest();
            token.setClientId("YOUR_CLIENT_ID");
            token.setAppKey(CryptoConfig.API_APP_KEY);
            token.setAppVersion(AppUtils.getAppVersionName());
            token.setCode(authCode);
            String dt = AppUtils.currentTimestamp();

            token.setTimestamp(dt);
            // Unlike VcodeTask and MemberGidTask, this signature covers the code as well as the
            // timestamp.
            String dtMd5 = ApiRequestSigner.signCode(authCode, dt);
            token.setSignature(dtMd5);

            String json = new Gson().toJson(token);

            String reqStr = "client_id=" + "YOUR_CLIENT_ID";
            reqStr += "&v=" + ApiRequestSigner.encrypt(json);

            ret = apiManager.postFormQuietly("https://auth.member.example/MemberAuth/" + path, reqStr);

            return ret;
        }


        @Override
        protected void onPostExecute(String result) {
            // Hides the bar before the next task shows it again, then passes the encrypted reply
            // on.
            AnimationManager.animateGone(progressBar);

            onAccessTokenResult(result);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 0) {
                AnimationManager.animateVisible(progressBar);
            } else {
                AnimationManager.animateGone(progressBar);
            }

        }
    }

    /**
     * Decrypts and parses the token reply, caches the token and starts MemberIdTask with it. An
     * unparsable reply fails the login, while a null reply ends the chain here without finishing.
     */
    public void onAccessTokenResult(String result) {
        if (result != null) {
            Gson gson = new Gson();
            String jsonData = AwsAesCipher.decrypt(result, null);
            AccessToken data = gson.fromJson(jsonData, AccessToken.class);
            if (data == null) {
                finishWithResult(false);
                return;
            }
            SessionManager.setCachedAccessToken(data.getAccessToken());
            // The token is handed to MemberIdTask directly and is also cached first, because
            // MemberGidTask and VcodeTask read it from the cache.
            new MemberIdTask().execute(data.getAccessToken());
        }
    }

    /**
     * Looks up the member id and status for the token passed in as its only parameter.
     */
    private class MemberIdTask extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... params) {
            publishProgress(0);
            String ret = null;

            // Get authCode
            String authCode = params[0];

            ApiClient apiManager = new ApiClient("01");

            String path = "QueryMemberMID.html";

            MemberQueryRequest miReq = new MemberQueryRequest();
            miReq.setClientId("YOUR_CLIENT_ID");
            miReq.setAppKey(CryptoConfig.API_APP_KEY);
            miReq.setAppVersion(AppUtils.getAppVersionName());
            // The params value, though named authCode, is the access token just received and is
            // sent as such.
            miReq.setAccessToken(authCode);
            String dt = AppUtils.currentTimestamp();
            miReq.setTimestamp(dt);
            String dtMd5 = ApiRequestSigner.signToken(authCode, dt);
            miReq.setSignature(dtMd5);

            String json = new Gson().toJson(miReq);

            String reqStr = "client_id=" + "YOUR_CLIENT_ID";
            reqStr += "&v=" + ApiRequestSigner.encrypt(json);

            ret = apiManager.postFormQuietly("https://auth.member.example/MemberAuth/" + path, reqStr);

            return ret;
        }


        @Override
        protected void onPostExecute(String result) {
            AnimationManager.animateGone(progressBar);
            onMemberIdResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 0) {
                AnimationManager.animateVisible(progressBar);
            } else {
                AnimationManager.animateGone(progressBar);
            }

        }
    }

    /**
     * Stores the status in MemberPrefs, where loadMemberInfo later reads it for the saved session,
     * and caches the customer id as the member id before MemberGidTask needs it.
     */
    public void onMemberIdResult(String result) {
        if (result != null) {
            Gson gson = new Gson();
            String jsonData = AwsAesCipher.decrypt(result, null);
            MidResponse data = gson.fromJson(jsonData, MidResponse.class);
            if (data == null) {
                finishWithResult(false);
                return;
            }
            String status = data.getStatus();
            String custId = data.getCustId();

            MemberPrefs.setStatus(status);
            SessionManager.setCachedMemberId(custId);
            // Run on the thread pool rather than the serial executor that execute() uses, so it
            // does not queue behind other serial tasks.
            new MemberGidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Needs the cached token and member id, so it must start only after onMemberIdResult has
     * cached both.
     */
    private class MemberGidTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            publishProgress(0);
            String ret = null;

            ApiClient apiManager = new ApiClient("01");

            String path = "QueryMemberGID.html";

            MemberQueryRequest mgReq = new MemberQueryRequest();
            mgReq.setClientId("YOUR_CLIENT_ID");
            mgReq.setAppKey(CryptoConfig.API_APP_KEY);
            mgReq.setAppVersion(AppUtils.getAppVersionName());
            mgReq.setAccessToken(SessionManager.getCachedAccessToken());
            mgReq.setMid(SessionManager.getCachedMemberId());
            String dt = AppUtils.currentTimestamp();
            mgReq.setTimestamp(dt);
            String dtMd5 = ApiRequestSigner.signTimestamp(dt);
            mgReq.setSignature(dtMd5);

            String json = new Gson().toJson(mgReq);

            String reqStr = "client_id=" + "YOUR_CLIENT_ID";
            reqStr += "&v=" + ApiRequestSigner.encrypt(json);

            ret = apiManager.postFormQuietly("https://auth.member.example/MemberAuth/" + path, reqStr);

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // Leaves the bar visible; loadMemberInfo shows it again and hides it when its queries
            // finish.
            onMemberGidResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 0) {
                AnimationManager.animateVisible(progressBar);
            } else {
                AnimationManager.animateGone(progressBar);
            }

        }
    }

    /**
     * Caches the GID and starts loadMemberInfo; fetchVerificationCode sends this GID, so it has to
     * be cached first.
     */
    public void onMemberGidResult(String result) {
        if (result != null) {
            Gson gson = new Gson();
            String jsonData = AwsAesCipher.decrypt(result, null);
            GidResponse data = gson.fromJson(jsonData, GidResponse.class);
            if (data == null) {
                finishWithResult(false);
                return;
            }
            String gid = data.getGid();
            SessionManager.setCachedGid(gid);
            loadMemberInfo();
        }
    }

    /**
     * Delivers the phone query result unchanged; loadMemberInfo caches it as the mobile phone.
     */
    private void fetchMemberStatus(Callback callback) {
        MemberPhoneQuery.create().queryMemberPhone(result -> {
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    /**
     * Queries with the cached member id and GID; loadMemberInfo caches the result as the GUID.
     */
    private void fetchVerificationCode(Callback callback) {
        MemberQueryService.create(GlobalApplication.getAppContext())
                .query(SessionManager.getCachedMemberId(), SessionManager.getCachedGid(),
                        result -> {
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        });
    }

    /**
     * A null or unparsable reply returns without caching, so the vcode stays empty and
     * hasAllCredentials later fails the login.
     */
    public void onVcodeResult(String result) {
        if (result != null) {
            Gson gson = new Gson();
            String jsonData = AwsAesCipher.decrypt(result, null);
            VcodeResponse data = gson.fromJson(jsonData, VcodeResponse.class);
            if (data == null) {
                return;
            }
            String p_mobile = data.getPMobile();
            // The reply's p_mobile field is what gets cached as the vcode.
            SessionManager.setCachedVcode(p_mobile);
        }
    }

    /**
     * Starts three member queries at once and waits for all of them before deciding the result.
     */
    private void loadMemberInfo() {
        AnimationManager.animateVisible(progressBar);

        // released once by each of the three member queries below
        CountDownLatch latch = new CountDownLatch(3);

        new VcodeTask(result -> {
            onVcodeResult(result);
            latch.countDown();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        fetchMemberStatus(result -> {
            SessionManager.setCachedMobilePhone(result);
            latch.countDown();
        });

        fetchVerificationCode(result -> {
            SessionManager.setCachedGuid(result);
            latch.countDown();
        });

        // Bound to the main looper so the final decision and any dialogs run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The wait runs on its own single thread, so the main thread stays free while the queries
        // complete.
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                AppLog.logDebug(TAG, e.toString());
            }
            handler.post(() -> {
                AnimationManager.animateGone(progressBar);
                // Success requires all six values; for example a null phone result caches an empty
                // phone, hasAllCredentials returns false and the result is failure.
                if (hasAllCredentials()) {
                    SessionManager.saveLoginSession(
                            SessionManager.getCachedGuid(),
                            SessionManager.getCachedMemberId(),
                            SessionManager.getCachedAccessToken(),
                            MemberPrefs.getStatus(),
                            SessionManager.getCachedVcode(),
                            SessionManager.getCachedGid()
                    );
                    String custId = SessionManager.getCachedMemberId();
                    String biometricMid = SessionManager.getBiometricMid();
                    // A binding made for another member is cleared: for example biometricMid "A"
                    // with a new member id "B" turns the feature off and empties the stored id,
                    // mid and phone. Empty values on either side leave the binding as it is.
                    if (!TextUtils.isEmpty(biometricMid) && !TextUtils.isEmpty(custId) && !biometricMid.equals(custId)) {
                        SessionManager.setBiometricEnabled(false);
                        SessionManager.setBiometricId("");
                        SessionManager.setBiometricMid("");
                        SessionManager.setBiometricPhone("");
                    }
                    // Always overwritten with the current phone, which showQuickLoginDialog later
                    // shows as the account to log in.
                    SessionManager.setBiometricPhone(SessionManager.getCachedMobilePhone());
                    // Members without biometrics are offered them before leaving; others finish at
                    // once.
                    if (!SessionManager.isBiometricEnabled()) {
                        showEnableBiometricDialog();
                    } else {
                        finishWithResult(true);
                    }
                } else {
                    finishWithResult(false);
                }
            });
        });
        // shutdown lets the queued wait finish and then releases the thread; no further tasks are
        // accepted.
        executor.shutdown();
    }

    /**
     * Outcome of resolveBiometricState: offer to turn biometrics on, offer quick login, or do
     * nothing.
     */
    public enum BiometricState {ENABLE_BIOMETRIC, BIOMETRIC_AUTH, NONE}

    /**
     * Checked in this order: enabled with stored biometric credentials gives BIOMETRIC_AUTH; not
     * enabled but with all six session values gives ENABLE_BIOMETRIC. For example enabled without
     * stored biometric credentials gives NONE.
     */
    private BiometricState resolveBiometricState() {
        if (SessionManager.isBiometricEnabled() && SessionManager.hasBiometricCredentials()) {
            return BiometricState.BIOMETRIC_AUTH;
        } else if (!SessionManager.isBiometricEnabled() && hasAllCredentials()) {
            return BiometricState.ENABLE_BIOMETRIC;
        }
        return BiometricState.NONE;
    }

    /**
     * Sends the bound member id and this device's id to BiometricAuth off the main thread, then on
     * the main thread either continues through AccessTokenTask or fails.
     */
    private void startBiometricAuth() {
        AnimationManager.animateVisible(progressBar);
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ApiClient apiManager = new ApiClient("01");
            // Uses the member id stored with the binding, not the cached session member id.
            String mid = SessionManager.getBiometricMid();
            String deviceId = AppUtils.getDeviceIdentifier();
            BiometricAuthRequest faceReq = new BiometricAuthRequest();
            faceReq.setClientId("YOUR_CLIENT_ID");
            faceReq.setAppKey(CryptoConfig.API_APP_KEY);
            faceReq.setAppVersion(AppUtils.getAppVersionName());
            faceReq.setMid(mid);
            faceReq.setDeviceId(deviceId);
            // One timestamp string is both sent and signed, so both must come from this single
            // currentTimestamp call; the same holds in every task below.
            String dt = AppUtils.currentTimestamp();
            faceReq.setTimestamp(dt);
            String dtMd5 = ApiRequestSigner.signBiometric(mid, deviceId, dt);
            faceReq.setSignature(dtMd5);

            String json = new Gson().toJson(faceReq);
            String reqStr = "client_id=YOUR_CLIENT_ID";
            reqStr += "&v=" + ApiRequestSigner.encrypt(json);
            String url = "https://auth.member.example/MemberAuth/BiometricAuth.html";

            String ret = apiManager.postFormQuietly(url, reqStr);
            // Gson returns null for null input, so a failed request or decryption ends in
            // finishWithResult(false).
            String decryptData = AwsAesCipher.decrypt(ret, null);
            AppLog.logVerbose(TAG, "biometricAuthTask Result received: " + (decryptData != null));

            BiometricAuthResponse authResp = new Gson().fromJson(decryptData, BiometricAuthResponse.class);
            handler.post(() -> {
                AnimationManager.animateGone(progressBar);
                // Both the code and the token must be present; a reply missing either one fails
                // the login.
                if (authResp != null && authResp.getCode() != null && authResp.getToken() != null) {
                    SessionManager.setBiometricId(authResp.getToken());
                    // The returned code goes through the same token chain as a web login, so
                    // session values are rebuilt and checked in loadMemberInfo.
                    new AccessTokenTask().execute(authResp.getCode());
                } else {
                    finishWithResult(false);
                }
            });
        });
        // Releases the single worker once its one task completes.
        executor.shutdown();
    }

    /**
     * Shows the bound phone and lets the user start the prompt; cancelling only closes the dialog,
     * leaving the web form on screen.
     */
    private void showQuickLoginDialog() {
        AuthFlow.newInstance()
                .setMessage("是否快速登入以下帳號\n" + SessionManager.getBiometricPhone())
                .setPositiveText("登入")
                .setListener(() -> startBiometricLogin())
                .setNegativeText("取消")
                .show(getSupportFragmentManager());
    }
}
