/*
 * Shows mission pages in a WebView. When a postData argument is given, nothing is loaded until a
 * chain of steps finishes. An AdvertisingIdTask looks up the advertising ID, then requestAuthToken
 * starts an AuthTask to fetch an approval value, and postClickApproval POSTs that value with
 * device details into the WebView. Without postData, the url argument is loaded directly. The
 * WebViewClient reads each starting page's query parameters to show errors, reveal or start the QR
 * scanner, or play a video. onActivityResult completes these actions: a scan becomes an encrypted
 * reward URL, a finished video loads the stored finishUrl, and code 9012 returns to the home tab.
 */
package app.webview;

import api.AlertChromeClient;
import api.WebAppBridge;

import app.core2.AppLog;
import app.core2.AesEcbCipher;

import okhttp3.OkHttpClient;

import app.store.SessionManager;

import com.google.zxing.integration.android.IntentIntegrator;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.QRcodeCollectBadgeActivity;
import veldedex.seven.activity.VideoPlayerActivity;
import veldedex.seven.utils.AesUtils;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.SecureKeyCenter;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for mission
 */
public class MissionWebFragment extends Fragment {
    private String logTag = MissionWebFragment.class.getSimpleName();
    private MissionHost listener;

    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;
    private MenuItem scanMenuItem;
    private MenuItem scanButtonMenuItem;
    /**
     * This is the same code that startQrScanner passes to setRequestCode, so onActivityResult can
     * recognise scan results by it.
     */
    private final static int badgeRequestCode = IntentIntegrator.REQUEST_CODE;
    /**
     * Request code for VideoPlayerActivity; onActivityResult loads finishUrl only when a result
     * with this code comes back RESULT_OK.
     */
    final int videoRequestCode = 4188;
    /**
     * Holds the last body sent by postClickApproval: the encrypted JSON wrapped in double quotes.
     */
    private String postData = "";
    /**
     * Non-null only while a task is running; the start methods check this to refuse a second
     * concurrent run.
     */
    private AdvertisingIdTask advertisingTask;
    private AuthTask authTask;

    /**
     * First step of the postData chain: looks up the advertising ID off the main thread, then
     * starts the auth request on the main thread.
     */
    private class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;

            // Each Play Services or IO failure is only printed, which leaves adInfo null.
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GlobalApplication.getAppContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String advId = null;

            // If the lookup failed, adInfo is null and the caught NullPointerException leaves
            // advId null, so the chain still continues, just without an advertising ID.
            try{
                advId = adInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return advId;
        }

        @Override
        protected void onPostExecute(String advId) {
            // Cleared before the activity check so startAdvertisingTask can run again even when
            // the fragment has been detached.
            advertisingTask = null;
            // When the fragment is detached, stop here: no views are touched and the auth request
            // is never made.
            if (getActivity() == null)
                return;

            progressBar.setVisibility(View.INVISIBLE);

            // Stored for postClickApproval, which sends it as advertising_id; a null value makes
            // JSONObject.put drop that key.
            advertisingId = advId;

            requestAuthToken();
        }

        @Override
        protected void onCancelled() {
            advertisingTask = null;
        }
    }

    /**
     * Second step: POSTs the encrypted token body to the Auth endpoint, decrypts the reply and
     * returns its approval field, or the marker NOT_VALID on any failure.
     */
    private class AuthTask extends AsyncTask<Void, Void, String> {
        final int timeoutMs = 30000;
        final int unsetValue = -1;
        final int zeroValue = 0;
        final int oneValue = 1;
        final int twoValue = 2;
        final int threeValue = 3;
        final int fourValue = 4;
        private String requestBody;
        private String responseText = "";

        public AuthTask(String post) {
            // Wraps the encrypted text in quotes so the body goes out as a JSON string literal.
            this.requestBody = "\"" + post + "\"";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // If cancelled before starting, it reports failure without making a network call.
            if (isCancelled()) {
                return "NOT_VALID";
            }

            String authJson = "https://offerwall.example/api/Auth";
            AppLog.logVerbose(logTag, authJson);

            final OkHttpClient httpClient = new OkHttpClient();
            final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, this.requestBody);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(authJson)
                    .post(body)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                okhttp3.Response response = httpClient.newCall(request).execute();
                // Only HTTP 200 is read. string() consumes the body, and the decrypted text must
                // parse as a JSON object, otherwise the JSONException path returns NOT_VALID.
                if (response != null && response.code() == 200) {
                    responseText = response.body().string();

                    String decrypted = AesUtils.decrypt(responseText, "");

                    JSONObject retObj = new JSONObject(decrypted);
                    // optString gives an empty string when approval is absent, and that empty
                    // value still reaches postClickApproval, since only NOT_VALID is filtered out.
                    String result = retObj.optString("approval");
                    String status_code = retObj.optString("status_code");

                    AppLog.logVerbose(logTag, status_code);

                    return result;
                }
                // Non-200 responses are closed here to release the connection before falling
                // through to NOT_VALID.
                if (response != null) {
                    response.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "NOT_VALID";
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before the activity check so a later startAuthTask is not blocked.
            authTask = null;
            if (getActivity() == null)
                return;

            progressBar.setVisibility(View.INVISIBLE);

            // Any value other than the failure marker, including an empty string, triggers the
            // Click post.
            if (!result.equals("NOT_VALID")) {
                postClickApproval(result);
            }
        }

        @Override
        protected void onCancelled() {
            authTask = null;
        }
    }

    /**
     * Starts only when no lookup is in flight. The pool executor lets the task run alongside other
     * AsyncTasks instead of queuing behind them on the serial executor.
     */
    private void startAdvertisingTask() {
        if (advertisingTask == null) {
            advertisingTask = new AdvertisingIdTask();
            advertisingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    /**
     * Uses the same single-run guard as startAdvertisingTask: a call made while authTask is
     * non-null is ignored, and its post body is dropped.
     */
    private void startAuthTask(String post) {
        if (authTask == null) {
            authTask = new AuthTask(post);
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    public MissionWebFragment() {
        // Required empty public constructor
    }

    /**
     * The activity that creates an instance of this fragment must implement
     * this interface.
     */
    public interface MissionHost {
    }

    /**
     * Set by AdvertisingIdTask before requestAuthToken runs, so postClickApproval sees it; it may
     * be null.
     */
    private  String advertisingId;
    /**
     * URL taken from a WatchMovie page and loaded when the video player returns RESULT_OK; it
     * stays empty until then.
     */
    private String finishUrl = "";

    /**
     * 播放小遊戲影片
     * @param videoUrl: url for video file
     */
    private void startVideoPlayer(String videoUrl) {
        Intent i  = new Intent(getActivity(), VideoPlayerActivity.class);
        i.putExtra("AndroidVideoUrl", videoUrl);
        // The result arrives in onActivityResult under videoRequestCode.
        startActivityForResult(i, videoRequestCode);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Must run before any load so the JavaScript bridge and the WebViewClient are in place for
        // the first page.
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);

        // accept cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // 通過JS與webview內部交互
        webView.addJavascriptInterface(new WebAppBridge(requireActivity()), "SEJsInterface");

        // Each page start is inspected by onPageStarted below; onPageFinished only hides the
        // progress bar and logs.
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
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                progressBar.setVisibility(View.VISIBLE);

                // Strings that are not valid URLs skip the query-parameter handling but still show
                // the progress bar.
                if (!AppUtils.isValidUrl(url))
                    return;

                Uri iasUrl = Uri.parse(url);
                Set<String> paramNames = iasUrl.getQueryParameterNames();

                // Both items are hidden on every page start, so they stay visible only while the
                // current URL asks for them.
                scanButtonMenuItem.setVisible(false);
                scanMenuItem.setVisible(false);

                // Parameters are handled in the set's iteration order. ErrCode breaks the loop, so
                // only parameters before it take effect.
                for (String pn : paramNames) {
                    // 顯示訊息給客戶look
                    if(pn.equals("ErrCode")) {
                        // For example, ErrCode=500 gives the busy message prefixed with [500]. The
                        // 9012 passed here is the value onActivityResult checks to return to the
                        // home tab.
                        String errMessage = String.format(Locale.CHINESE, "[%s]系統忙碌中，請稍後再試!", iasUrl.getQueryParameter("ErrCode"));
                        AppUtils.showMessage(getActivity(), errMessage, 9012);
                        view.stopLoading();
                        break;
                    }

                    //顯示QR code 功能按鈕
                    if(pn.equals("showScanButton") && iasUrl.getQueryParameter(pn).equals("true")) {
                        scanButtonMenuItem.setVisible(true);
                        scanMenuItem.setVisible(true);
                    }

                    //開啟 QR code 掃描功能
                    if (pn.equals("act") && iasUrl.getQueryParameter("act").equals("ScanQRCode")) {
                        // Stops the act URL from loading, then reuses onOptionsItemSelected so the
                        // camera permission check runs before scanning.
                        view.stopLoading();
                        scanButtonMenuItem.setVisible(true);
                        scanMenuItem.setVisible(true);
                        onOptionsItemSelected(scanMenuItem);
                    }

                    //開啟遊戲影片
                    if (pn.equals("act") && iasUrl.getQueryParameter("act").equals("WatchMovie")) {
                        // Both MovieURL and FinishURL must be non-empty. Otherwise no video plays,
                        // but the page is still stopped and popped below.
                        if (!TextUtils.isEmpty(iasUrl.getQueryParameter("MovieURL")) &&
                                !TextUtils.isEmpty(iasUrl.getQueryParameter("FinishURL"))) {
                            try {
                                String videoUrl = iasUrl.getQueryParameter("MovieURL");
                                String finishUrl = iasUrl.getQueryParameter("FinishURL");
                                Log.d(logTag, "MovieURL = " + videoUrl);
                                Log.d(logTag, "FinishURL = " + finishUrl);

                                // 任務完成網址網址
                                MissionWebFragment.this.finishUrl = finishUrl;

                                // 播放小遊戲影片
                                startVideoPlayer(videoUrl);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }

                        // Leaves the WatchMovie URL so the WebView returns to the page that linked
                        // to it.
                        view.stopLoading();
                        webView.goBack();
                    }
                }

                AppLog.logDebug(logTag, url);
            }
        });

        webView.setWebChromeClient(new AlertChromeClient());
    }

    /**
     * 啟動QR Code刷碼功能
     */
    private void startQrScanner() {
        // forSupportFragment routes the scan result to this fragment's onActivityResult, where
        // badgeRequestCode picks it out.
        IntentIntegrator builder = IntentIntegrator.forSupportFragment(this);
        builder.setCaptureActivity(QRcodeCollectBadgeActivity.class);
        builder.setRequestCode(IntentIntegrator.REQUEST_CODE);
        builder.initiateScan();
    }

    /**
     * Builds the auth body. The same timestamp is sent as dt and also placed between two fixed
     * strings inside the MD5 token.
     */
    private void requestAuthToken() {
        // 取得系統當前時間
        Date dt = new Date(System.currentTimeMillis());
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String strDateTime = sdf.format(dt);

        String token = AppUtils.md5Hex("<TOKEN_PREFIX>" + strDateTime + "<PARTNER_ID>");

        JSONObject postData = new JSONObject();
        try {
            postData.put("token", token);
            postData.put("dt", strDateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String postBody = postData.toString();
        // The JSON is encrypted here; AuthTask then wraps the result in quotes.
        postBody = AesUtils.encrypt(postBody, "");

        // Ignored if an AuthTask is already running.
        startAuthTask(postBody);
    }

    /**
     * Final step: sends the approval with device and session identifiers as an encrypted, quoted
     * body. The WebView itself makes the POST, so the response is shown as the page.
     */
    private void postClickApproval(String approval) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("approval", approval);
            postData.put("android_id", AppUtils.getAndroidId());
            postData.put("advertising_id", advertisingId);
            postData.put("idfa", "");
            postData.put("mid", SessionManager.getMid());
            postData.put("cmd", "android");
            postData.put("source", "example-store");
            postData.put("uuid", AppUtils.getDeviceIdentifier());
            postData.put("app_version", AppUtils.getVersionName(GlobalApplication.getAppContext()));
            postData.put("os_version_name", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String postBody = postData.toString();

        // Skipped when the fragment is detached or the view has been destroyed, since
        // onDestroyView nulls webView.
        if(getActivity() != null && webView != null) {
            this.postData = "\"" + AesUtils.encrypt(postBody, "") +  "\"";
            // postUrl sends these bytes as the request body; getBytes uses the platform default
            // charset.
            webView.postUrl("https://offerwall.example/api/Click", this.postData.getBytes());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement MissionHost, otherwise this cast throws
        // ClassCastException.
        listener = (MissionHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which creates the scan items that onPageStarted
        // and onOptionsItemSelected use.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mission, menu);
        scanMenuItem = menu.findItem(R.id.action_scan_badges);
        scanButtonMenuItem = menu.findItem(R.id.action_scan_badges_button);
        // 預設不顯示
        scanMenuItem.setVisible(false);
        scanButtonMenuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.kWebViewContent);
        progressBar = (ProgressBar) rootView.findViewById(R.id.kProgressContent);
        progressBar.setVisibility(View.INVISIBLE);

        // disable refresh, not used here
        WebPageFragment.setRefreshEnabledForView(rootView, false);

        Bundle bundle = getArguments();

        if(bundle != null) {
            final String myUrl = bundle.getString("url");
            final String myPostData = bundle.getString("postData");


            // Only whether postData is non-empty matters; its content is not sent, and the
            // advertising and auth chain produces the page instead of url.
            if (myPostData != null && myPostData.length() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                setupWebView();
                startAdvertisingTask();
            } else {
                setupWebView();
                webView.loadUrl(myUrl);
            }

        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the WebView; nulling the field lets postClickApproval detect that the view is
        // gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // 强制GC
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle scan badge button click
        if (item.getItemId() == R.id.action_scan_badges || item.getItemId() == R.id.action_scan_badges_button) {
            // With camera permission the scanner starts; otherwise permission is requested with
            // code 1 and nothing is scanned on this call.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startQrScanner();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 處理返回鍵按下事件
     */
    public void handleBackPress() {
        // Back walks the WebView history first and goes to the home tab only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            MainActivity.navigator.selectHomeTab();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan carries eventId and itemId extras. They build a pipe-separated key:
        // timestamp|eventId|itemId|guid|androidId|BadgeCollect.
        if (requestCode == badgeRequestCode && resultCode == Activity.RESULT_OK) {
            String eventId = data.getStringExtra("eventId");
            String badgeId = data.getStringExtra("itemId");

            Log.d(logTag, "eventId = " + data.getStringExtra("eventId"));
            Log.d(logTag, "itemId = " + data.getStringExtra("itemId"));

            //eventId, badgeId, guid, deviceId

            String badgeStr = "";

            // Locale.US keeps the timestamp as 14 plain digits, year down to seconds.
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date now = new Date();
            String strDate = simpleDate.format(now);

            badgeStr += strDate;
            badgeStr += "|";

            // eventId
            badgeStr += eventId;
            badgeStr += "|";

            // badgeId
            badgeStr += badgeId;
            badgeStr += "|";

            // guid
            badgeStr += SessionManager.getGuid();
            badgeStr += "|";

            // deviceId
            badgeStr += AppUtils.getAndroidId();
            badgeStr += "|BadgeCollect";

            Log.d(logTag, "key = " + badgeStr);

            // Encrypted with the badge-collect key from SecureKeyCenter, then URL-encoded so the
            // cipher text survives as the v query value.
            String encKey = AesEcbCipher.encryptAes(badgeStr, SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_COLLECT_BADGE));

            String utf8EncKey = "";
            try {
                utf8EncKey = URLEncoder.encode(encKey, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            // Fills the task page URL with mission as the page name and the encoded key as v.
            String rewardUrl = String.format(Locale.CHINESE, "https://www.store.example/app/task/%s.aspx?v=%s", "mission", utf8EncKey);

            if (rewardUrl.startsWith("file:\\")) {
                rewardUrl = "about:blank";
            }

            webView.loadUrl(rewardUrl);
        } else if (requestCode == videoRequestCode) {
            // Only an OK result loads finishUrl; a cancelled player leaves the current page as it
            // is.
            if (resultCode == Activity.RESULT_OK) {
                webView.loadUrl(finishUrl);
            }
        } else if (requestCode == 9012) {
            // 9012 is the value passed to showMessage for ErrCode pages; this branch sends the
            // user to the home tab.
            MainActivity.navigator.selectHomeTab();
        }
    }
}
