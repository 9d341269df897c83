/*
 * Shows a gift card web page from the fragment arguments in a WebView, loaded by GET or by POST
 * with a "v"/"version" body, and lets the user scan a barcode whose value is encrypted and posted
 * to a card-info page in the same WebView. As each page starts loading, its query parameters can
 * reload the page, return to home, show or hide the two scan menu items, or start the scanner. The
 * page's file chooser is answered with a camera photo. Its callback waits in fileCallback until
 * the camera result, a permission refusal or a failed launch hands it a value and clears it.
 * Request codes pair each call with its result: 7775 for the scanner, 60491 for the camera, 1 and
 * 124 for permissions.
 */
package app.webview;

import api.AlertChromeClient;
import api.WebAppBridge;

import app.core2.AppLog;
import app.store.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.PrizeCardBarcodeScannerActivity;
import veldedex.seven.utils.AesCipherUtil;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.SecureKeyCenter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 禮物卡網頁，可掃描條碼查詢卡片資訊
 */
public class GiftCardWebFragment extends Fragment {
    private String tag = GiftCardWebFragment.class.getSimpleName();
    private String title = "";
    private WebView webView;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * URL from the arguments. It is reused to reload the page on ErrCode 002, and its host is one
     * of the two hosts allowed by isPageOrigin.
     */
    private String pageUrl;
    /**
     * Both stay null until onCreateOptionsMenu runs, so the URL handling in onPageStarted checks
     * them before changing visibility.
     */
    private MenuItem scanMenuItem, scanCardMenuItem;
    final int REQUEST_KEY = 0x105C;
    /**
     * Pending file chooser callback from the page. Each path that answers it calls onReceiveValue
     * and then sets it to null, so the same callback is not answered twice.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ValueCallback<Uri> uploadCallback;
    private String cachedUrl = "";
    /**
     * Drives the zoom settings in setupWebView and the viewport rewrite done after each page
     * finishes.
     */
    private Boolean zoomEnabled = Boolean.TRUE;

    /**
     * Request code for the combined camera and storage request made by checkCapturePermissions;
     * its result is handled in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 124;
    /**
     * Body sent on the first load when both "v" and "version" are given. It is kept so an ErrCode
     * 002 reload repeats the same POST instead of falling back to a GET.
     */
    private String postData;
    List<String> pendingPermissions = new ArrayList<>();
    /**
     * Returns true only when camera and write-storage are both granted. Otherwise it requests just
     * the missing ones under permissionRequestCode and returns false, and the camera is then
     * opened from onRequestPermissionsResult. For example, with the camera granted and storage
     * not, only storage is requested and false is returned.
     */
    private boolean checkCapturePermissions() {
        boolean get_camare_allowed = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean read_storage_allowed = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Cleared on every call so permissions granted since the last check are not requested
        // again.
        pendingPermissions.clear();
        if (!get_camare_allowed) {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }

        if (!read_storage_allowed) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!pendingPermissions.isEmpty()) {
            String[] missing = pendingPermissions.toArray(new String[pendingPermissions.size()]);
            requestPermissions(missing, permissionRequestCode);
            return false;
        }
        return true;
    }

    /**
     * Starts the system image capture activity under 60491, and the photo comes back in
     * onActivityResult. If no app can handle the intent, the pending chooser gets null so the page
     * is not left waiting.
     */
    private void openCamera() {
        Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent_camera, 60491);
        } catch (ActivityNotFoundException e) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
        }
    }

    /**
     * Opens the scanner activity only when camera permission is held. Otherwise it requests the
     * permission under code 1, and onRequestPermissionsResult calls this method again once the
     * permission is granted.
     */
    private void startBarcodeScanner() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent scannerIntent  = new Intent(getContext(), PrizeCardBarcodeScannerActivity.class);
            startActivityForResult(scannerIntent, 7775);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Called from onCreateView before the first load, so the settings, the script bridge and both
     * clients are in place before any page runs.
     */
    private void setupWebView(){

        WebSettings wSettings = webView.getSettings();

        wSettings.setSupportZoom(zoomEnabled);
        wSettings.setDisplayZoomControls(false);
        wSettings.setBuiltInZoomControls(zoomEnabled);

        // 設定啟用Javascript
        wSettings.setJavaScriptEnabled(true);

        // File and content access are on, but pages loaded from file URLs cannot read other file
        // URLs or other origins.
        wSettings.setAllowFileAccess(true);
        wSettings.setAllowFileAccessFromFileURLs(false);
        wSettings.setAllowContentAccess(true);
        wSettings.setAllowUniversalAccessFromFileURLs(false);
        wSettings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        wSettings.setLoadWithOverviewMode(true);
        wSettings.setUseWideViewPort(true);

        // The cache is disabled and cleared so every load fetches the page fresh.
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        wSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Page scripts reach WebAppBridge under the name SEJsInterface.
        webView.addJavascriptInterface(new WebAppBridge(requireContext()), "SEJsInterface");

        webView.setWebViewClient(new WebViewClient() {
            // Returns true only for sms: and tel: links, which go to the SMS compose app or the
            // dialer instead of the WebView. Any other URL returns false, so the WebView loads it
            // itself.
            private boolean handleUrl(WebView view, Uri url) {
                boolean result = false;
                String strUrl = url.toString();

                if (strUrl.contains("video")) {
                }

                if (strUrl.startsWith("sms:")) {
                    result = true;

                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(strUrl));
                    startActivity(i);
                }

                if (strUrl.startsWith("tel:")) {
                    result = true;
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(strUrl));
                    startActivity(i);
                }

                return result;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                AppLog.logInfo(tag,url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                AppLog.logInfo(tag,url);


                // After each page finishes, the first viewport meta tag is rewritten to allow
                // scaling up to ten times while zoom is enabled.
                if (zoomEnabled) {
                    webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width, initial-scale=1.01, minimum-scale=1.0, maximum-scale=10.0, user-scalable=yes');");
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                super.onPageStarted(view, url, bitmap);

                progressBar.setVisibility(View.VISIBLE);

                // Checks the query parameters of each page as it starts loading. A URL with
                // ErrCode=002 stops this load and reloads pageUrl, posting postData again if one
                // was sent. ErrCode=001 or 999 returns to home. Once ErrCode is reached, no
                // further parameters of that URL are examined.
                if (AppUtils.isValidUrl(url)) {
                    Uri params = Uri.parse(url);
                    Set<String> keys = params.getQueryParameterNames();

                    for (String paramName: keys) {

                        if (paramName.equals("ErrCode")) {
                            String strErrCode = params.getQueryParameter("ErrCode");
                            if (strErrCode.equals("002")) {
                                view.stopLoading();
                                if (postData != null) {
                                    webView.postUrl(pageUrl, postData.getBytes());
                                } else {
                                    webView.loadUrl(pageUrl);
                                }
                            }

                            if (strErrCode.equals("001") || strErrCode.equals("999")) {
                                MainActivity.instance.returnToHome();
                            }
                            return;
                        }

                        if (paramName.equals("showScanButton") && scanMenuItem != null && scanCardMenuItem != null) {
                            // "true" matches in any letter case, but "false" must be lower case.
                            // Any other value leaves the items as they are.
                            if (params.getQueryParameter("showScanButton").toLowerCase().equals("true")) {
                                scanMenuItem.setVisible(true);
                                scanCardMenuItem.setVisible(true);
                            } else if (params.getQueryParameter("showScanButton").equals("false")) {
                                scanMenuItem.setVisible(false);
                                scanCardMenuItem.setVisible(false);
                            }
                        }

                        // act=scangiftcard, in any letter case, starts the scanner, but only once
                        // the menu items exist, because the same null checks apply.
                        if (paramName.equals("act") && scanMenuItem != null && scanCardMenuItem != null) {
                            if (params.getQueryParameter("act").toLowerCase().equals("scangiftcard")) {
                                startBarcodeScanner();
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                // Maps the primary SSL error to a code placed in the general error message. Errors
                // not listed keep the default A13 text. The load is then cancelled and the message
                // shown.
                int errno = error.getPrimaryError();
                String errmsg = String.format(getString(R.string.error_msg_general), "A13");

                switch (errno) {
                    case SslError.SSL_NOTYETVALID:
                        errmsg = String.format(getString(R.string.error_msg_general), "A17");
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errmsg = String.format(getString(R.string.error_msg_general), "A14");
                        break;
                    case SslError.SSL_EXPIRED:
                        errmsg = String.format(getString(R.string.error_msg_general), "A15");
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errmsg = String.format(getString(R.string.error_msg_general), "A16");
                        break;
                }

                AppLog.logDebug(tag, errmsg);

                handler.cancel();
                AppUtils.showMessage(getActivity(), errmsg, 9099);
            }

            // Both overloads route through handleUrl, so the String and WebResourceRequest
            // callbacks treat sms: and tel: links the same way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri uri = request.getUrl();
                return handleUrl(view, uri);
            }
        });

        /** 如果有上傳檔案的需求，需要WebChromeClient物件來進行 **/
        webView.setWebChromeClient(new AlertChromeClient() {

            // Grants every requested resource only when the requesting origin passes isPageOrigin;
            // any other origin is denied.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (isPageOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                super.onPermissionRequestCanceled(request);
                Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
            }

            // Returning true means this fragment must answer the callback later. It is stored and
            // answered through the camera flow, and the chooser parameters are not read.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                fileCallback = filePathCallback;

                captureIfPermitted();
                return true;
            }
        });
    }

    /**
     * For request code 60491 with a pending callback, builds the URI array from the result.
     * ClipData items give a multi-item list, but a non-null data string replaces it with a single
     * URI. A cancelled or empty result delivers null.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 60491 && fileCallback != null) {
            Uri[] resultUri = null;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    resultUri = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        resultUri[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    resultUri = new Uri[]{Uri.parse(dataString)};
                }
            }
            fileCallback.onReceiveValue(resultUri);
            fileCallback = null;
        }
    }

    /**
     * Accepts only https origins whose host matches, ignoring case, either the host of pageUrl or
     * one fixed event host. For example, an origin with pageUrl's host but the http scheme is
     * refused, and a null origin or host returns false before any comparison.
     */
    private boolean isPageOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null || !"https".equalsIgnoreCase(origin.getScheme())) {
            return false;
        }
        String host = origin.getHost();
        String pageHost = pageUrl != null ? Uri.parse(pageUrl).getHost() : null;
        return host.equalsIgnoreCase(pageHost) || host.equalsIgnoreCase("event.shop.example");
    }

    /**
     * The caller must check that fileCallback is non-null, because it is used here without a
     * check.
     */
    private void deliverCapturedImage(final Uri uri) {
        Uri[] resultUri = {uri};
        fileCallback.onReceiveValue(resultUri);
        fileCallback = null;
    }

    /**
     * Opens the camera at once when both permissions are held. Otherwise the permission result
     * path opens it later.
     */
    private void captureIfPermitted() {
        if (checkCapturePermissions()) {
            openCamera();
        }
    }

    /**
     * Passes an empty act, so the token's third field becomes the barcode followed by an
     * underscore.
     */
    private void queryGiftCard(String barcode) {
        queryGiftCard(barcode, "");
    }

    /**
     * Builds a six-field token separated by "|": four random alphanumerics, the current time as
     * yyyyMMddHHmmss, barcode_act, the member id, the Android id and the folder name. The token is
     * AES-encrypted with PKCS5 padding using a key and IV from SecureKeyCenter. For example,
     * barcode 123 with the default act gives the third field "123_".
     */
    private void queryGiftCard(String barcode, String act) {
        final String TOKEN_FORMAT = "%s|%s|%s|%s|%s|%s";

        String folderName = "giftCard";
        String apiName = "getCardInfo";

        SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.CHINESE);
        String token = String.format(TOKEN_FORMAT,  AppUtils.randomAlphanumeric(4), ft.format(new Date()), barcode + "_" + act, SessionManager.getMid(), AppUtils.getAndroidId(), folderName);
        String password = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_SCAN_GIFT_CARD);
        String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_SCAN_GIFT_CARD);
        String enval = AesCipherUtil.encryptPkcs5(token, password, iv);

        final String url = String.format(Locale.CHINESE, "https://event.shop.example/app/GiftCard/%s.aspx", apiName);


        try {
            // The local postData hides the field, so an ErrCode 002 reload still repeats the
            // original page body and not this query.
            String postData = "v=" + AppUtils.breakSqlKeywords(URLEncoder.encode(enval, "utf-8"));

            webView.postUrl(url, postData.getBytes());


        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this catch only meets the checked exception rule.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);

        // Both scan items start hidden until a page URL carries showScanButton=true.
        scanMenuItem = menu.findItem(R.id.menu_scan);
        scanMenuItem.setVisible(false);
        scanCardMenuItem = menu.findItem(R.id.menu_scan_card);
        scanCardMenuItem.setVisible(false);
    }


    /**
     * Without arguments, nothing is loaded and setupWebView is not run. With both "v" and
     * "version" non-empty, the page is requested by POST with that body, which is kept in
     * postData; otherwise a plain GET is used.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView =layoutInflater.inflate(R.layout.web_page_fragment, viewGroup, Boolean.FALSE);

        webView = rootView.findViewById(R.id.web_view);

        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // disable refresh layout
        WebPageFragment.setRefreshEnabledForView(rootView, false);
        Bundle args =  getArguments();
        if(args!=null){
            pageUrl = args.getString("url");
            String v = args.getString("v");
            String version = args.getString("version");
            setupWebView();
            if (!TextUtils.isEmpty(v) && !TextUtils.isEmpty(version)) {
                postData = "v=" + v + "&version=" + version;
                webView.postUrl(pageUrl, postData.getBytes());
            } else {
                webView.loadUrl(pageUrl);
            }
        }

        return rootView;

    }


    /**
     * The WebView is destroyed here and the field set to null, so a repeated call skips it. A new
     * WebView is built in the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webView!=null){
            webView.removeAllViews();
            webView.destroy();
            webView=null;
        }
        // force gc
        System.gc();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items start the same scanner. The return value still comes from the
        // superclass.
        if (item.getItemId() == R.id.menu_scan || item.getItemId() == R.id.menu_scan_card) {
            startBarcodeScanner();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles three request codes. Code 1, from startBarcodeScanner, retries the scanner when the
     * camera is granted. Code 5160 opens the camera when the camera is granted. Code 124 covers
     * the camera and storage request made by checkCapturePermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (permissions.length == 1 &&
                    grantResults.length == 1 &&
                    Manifest.permission.CAMERA.equals(permissions[0])) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScanner();
                } else {
                    AppUtils.showMessage(getActivity(), getString(R.string.error_msg_no_permission), 8001);
                }
            }
        }

        if (requestCode == 5160) {
            if (permissions.length == 1 &&
                    grantResults.length == 1 &&
                    Manifest.permission.CAMERA.equals(permissions[0])) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    AppUtils.showMessage(getActivity(), getString(R.string.error_msg_no_permission), 8001);
                }

            }
        }

        if (requestCode == permissionRequestCode) {
            // Both entries default to 0, which equals PERMISSION_GRANTED, so a permission left out
            // of the request because it was already held counts as granted. For example, if only
            // storage was requested and granted, the camera entry stays 0 and the camera opens.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.CAMERA, 0);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

            // An empty grantResults array, which Android returns when the request is interrupted,
            // skips all handling.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {
                    openCamera();
                } else {
                    // On refusal, the pending chooser gets null before the message is shown.
                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(null);
                        fileCallback = null;
                    }
                    AppUtils.showMessage(getActivity(), "請允許媒體存取權限(A10)", 8001);
                }
            }
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which creates the scan items that onPageStarted
        // toggles.
        setHasOptionsMenu(Boolean.TRUE);
    }



    /**
     * Saves the bitmap through MediaStore.insertImage under a title of "shop_" followed by eight
     * date digits and six time digits, then returns the URI of the new entry.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        SimpleDateFormat fmtDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat fmtTime = new SimpleDateFormat("HHmmss", Locale.getDefault());

        Date now = new Date();
        String filename = "shop_" + fmtDate.format(now) + fmtTime.format(now);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String imgUriStr = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, filename,null);
        return Uri.parse(imgUriStr);
    }

    /**
     * Handles each request code. 7775 passes the scanned "barcode" extra to queryGiftCard. 8001
     * opens this app's settings page on OK. 9012 returns home whatever the result. 10000 answers
     * whichever upload callback is pending. 60491 handles the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode,intent);

        switch (requestCode) {
            case 7775:
                if (resultCode == Activity.RESULT_OK) {
                    String barcode = intent.getStringExtra("barcode");
                    queryGiftCard(barcode);
                }
                break;
            case 8001:
                if (resultCode == Activity.RESULT_OK) {
                    Intent appSetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSetting.setData(Uri.parse("package:" + getContext().getPackageName()));
                    appSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appSetting);
                }

                break;
            case 9012:
                MainActivity.instance.returnToHome();
                break;
            case 10000:
                if (this.uploadCallback == null && this.fileCallback == null) return;

                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();

                if (this.fileCallback != null) {
                    handleFileChooserResult(requestCode, resultCode, intent);
                } else if (this.uploadCallback != null) {
                    this.uploadCallback.onReceiveValue(result);
                    this.uploadCallback = null;
                }

                break;
            case 60491:
                // A cancelled capture answers the chooser with null and stops here.
                if (resultCode != Activity.RESULT_OK) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    return;
                }

                // Without an output URI, the capture app returns a small thumbnail bitmap in the
                // "data" extra.
                Bitmap photoBitmap = (Bitmap) intent.getExtras().get("data");

                if (fileCallback != null) {
                    deliverCapturedImage(saveBitmapToGallery(getContext(), photoBitmap));
                }

                break;
        }

    }
}
