/*
 * Static helpers used across the app: reading app, device and WebView details, opening URLs, store
 * pages and other apps through intents, validating, masking and rewriting strings, formatting and
 * parsing dates, hashing, and drawing barcode bitmaps. Helpers that need a context but take none
 * get it from GlobalApplication.getAppContext(). The one field that changes is lastMessage, which
 * showMessageOnce sets and clears on delayed Handler callbacks so a repeated message is not shown
 * twice within about three seconds. Device IDs flow from getAndroidId through getFallbackId and
 * getDeviceId to getDeviceIdentifier, with toPaddedHex formatting the hash halves.
 */
package veldedex.seven.utils;

import api.DateUnit;

import app.core2.AppLog;
import app.core2.ServiceItem;

import app.model.BarcodeRecord;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import veldedex.seven.R;
import com.google.zxing.BarcodeFormat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

import veldedex.seven.activity.PdfViewerActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import com.google.zxing.WriterException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static final String TAG = "d";

    /**
     * Reads versionCode from this app's own package info; a NameNotFoundException is rethrown
     * unchecked, so callers see a RuntimeException rather than a checked failure.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same as getVersionName but with the context from GlobalApplication, for callers that hold no
     * Context.
     */
    public static String getAppVersionName() {
        return getVersionName(GlobalApplication.getAppContext());
    }

    /**
     * Replaces the last 14 characters with asterisks and keeps the rest, so a 16-character string
     * keeps only its first 2; strings of 14 or fewer characters come back unchanged and null gives
     * "".
     */
    public static String maskTail(String str) {
        // 1234567890123456789     1234567890123456789
        // A123456789[[[[[[[[[[[[[[  =>  A123456789**************
        String retB = "";
        if (str != null && str.length() > 14) {
            String retA = str.substring(0, str.length() - 14);
            StringBuilder tail = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                tail.append("*");
            }
            retB = retA + tail.toString();
            return retB;
        } else if (str != null) {
            return str;
        }
        return retB;
    }

    /**
     * Looks up the string resource and opens it with ACTION_VIEW; a null context is ignored, but a
     * URL no app can handle makes startActivity throw ActivityNotFoundException to the caller.
     */
    public static void openResourceUrl(Context c, int resURI) {
        if (c != null) {
            String url = c.getString(resURI);
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Starts the intent when some activity resolves it, otherwise opens a store page. With a
     * package name the intent is first pinned to that package and the store page is that app's
     * details; without one, the store front opens. In both cases the market: URI is tried first
     * and the https store page is the fallback when nothing handles market:.
     */
    public static void startIntentOrStore(Context context, Intent intent, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (packageName != null) {
            intent.setPackage(packageName);
            if (pm.queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            } else {
                try {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        } else {
            if (pm.queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market:")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store")));
                }
            }
        }
    }

    /**
     * 白名單清單
     *
     */
    private static final String[] APP_SCHEMES = {
            "facebook://", "fb://", "youtube://", "twitter://", "instagram://"
    };

    /**
     * 處理URL Scheme
     *
     */
    public static Boolean handleUrlScheme(Context context, String url) {
        AppLog.logVerbose(TAG, url);

        try {
            // 1. Google Play Store
            if (url.startsWith("market://")) {
                // The context must be an Activity because it is finished right after the store
                // opens; otherwise the cast throws, is caught below, and false is returned even
                // though the store already started.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                ((Activity)context).finish();
                return true;
            }

            // 2. 郵件
            if (url.startsWith("mailto:")) {
                context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            }

            // 3. 電話撥號
            if (url.startsWith("tel:")) {
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }

            // 4. app連結直接開啟
            for (String appScheme : APP_SCHEMES) {
                // Schemes are matched by plain prefix, so only URLs starting with an APP_SCHEMES
                // entry go straight to ACTION_VIEW.
                if (url.startsWith(appScheme)) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            // 5. PDF 連結優先使用手機內建 PDF 閱讀器，若無則使用APP內建的PDF閱讀器
            if (isPdfUrl(url)) {
                // An external viewer is used only if resolveActivity finds one; otherwise the URL
                // goes to PdfViewerActivity in the PDF_URL extra.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Intent pdfVIntent = new Intent(context, PdfViewerActivity.class);
                    pdfVIntent.putExtra("PDF_URL", url);
                    context.startActivity(pdfVIntent);
                }

                return true;
            }

            if (url.startsWith("intent://")) {
                Intent intent =  Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector means the parsed URL
                // cannot name a specific component to open; only activities that accept browsable
                // intents can match.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                    } else {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * 訪問gps是否啟用
     */
    public static boolean isGpsEnabled() {
        // Reports the GPS provider only; network-based location is not consulted.
        LocationManager locationManager = (LocationManager) GlobalApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 網路連線狀態
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) GlobalApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is neither connected nor connecting, gives false.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public static boolean isHttps(String url) {
        if (url != null && !url.trim().isEmpty()) {
            return (url.trim().toLowerCase().startsWith("https://")) ? true : false;
        }
        return false;
    }

    public static boolean isPdfUrl(final String str) {
        if (str == null) {
            return false;
        } else {
            // A case-insensitive suffix test on the whole string, so "a.PDF" matches but
            // "a.pdf?x=1" does not.
            return str.toLowerCase().endsWith(".pdf");
        }
    }

    /**
     * Presence is judged only by whether getPackageInfo throws NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判斷 WebView 是否需升級
     */
    public static boolean isWebViewOutdated(Context context) {
        // Only the part before the first dot is parsed as the major version, and a major below 53
        // means outdated. If the version string is empty or not numeric, parseInt throws, the
        // error is logged and false is returned, so an unknown version counts as current.
        try {
            String webViewVersion = getWebViewVersion(context);
            if (webViewVersion.contains(".")) {
                webViewVersion = webViewVersion.split("\\.")[0];
            }
            if (Integer.parseInt(webViewVersion) < 53) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, e.getMessage());
        }
        return false;
    }

	/**驗證url是否有效
     */
    public static boolean isValidUrl(String urlString) {
        try {
            // Constructing a URL rejects malformed syntax first; after that both
            // URLUtil.isValidUrl and the WEB_URL pattern must accept the whole string.
            new URL(urlString);
            return URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**驗證email格式是否有效
     */
    public static boolean isEmailValid(String email) {
        // Null gives false; otherwise the whole string must match Patterns.EMAIL_ADDRESS.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 驗證版本號格式：以點分隔的數字，例如 "5.76.0"
     */
    public static boolean isVersionValid(String version) {
        // Needs at least one digit and no leading, trailing or doubled dots, so "1" and "1.2" pass
        // while "", "1." and "1..2" fail; null throws NullPointerException.
        return version.matches("\\d+(\\.\\d+)*");
    }

    /**
     * string 轉 md5 編碼 (hex)
     */
    public static String md5Hex(String text) {
        // Returns 32 lowercase hex digits, or null when MD5 is unavailable; the text is encoded
        // with the default charset and null text throws.
        String md5 = null;
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(text.getBytes());

            //Converts message digest value in base 16 (hex)
            byte[] digestBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff widens each byte to 0–255, so byte -1 prints as the two digits
            // "ff".
            for (byte b: digestBytes)
                sb.append(String.format("%02x", b & 0xff));
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String formatDate(long time, String format) {
        // Formats in the device's default time zone with Chinese locale symbols.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINESE);
        String dateAndTime = sdf.format(new Date(time));
        return dateAndTime;
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    public static void openUrl(Activity c, String url) {
        if (c != null) {
            // Like openResourceUrl but with a literal URL; a null activity is ignored.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static String maskMiddle(String targeStr) {
        // Needs at least 10 characters: keeps characters 0–3, puts three asterisks over 4–6, keeps
        // 7–9 and drops everything after index 9, so "ABCDEFGHIJKL" becomes "ABCD***HIJ"; shorter
        // or null input gives "".
        if (targeStr != null && targeStr.length() >= 10) {
            String ret = targeStr.substring(0, 4) + "***" + targeStr.substring(7, 10);
            return ret;
        }
        return "";
    }

    public static void setScreenBrightness(int brightness, Activity activity) {
        // 0xFF => 255 for fix
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Scales a 0–255 level to the 0.0–1.0 range the window expects, so 255 gives 1.0 and 51
        // gives 0.2; only this activity's window changes.
        lp.screenBrightness = (float) brightness * (1f / 255f);
        activity.getWindow().setAttributes(lp);
    }

    public static boolean isInDownloadWindow() {
        // Returns false while the stored start time under 002000_DL_DATE falls strictly inside the
        // current period running from one 11:00 to the next, and true otherwise. The stored value
        // is parsed as yyyyMMddHHmmss in GMT+8, while the 11:00 boundaries come from Calendar in
        // the device's default time zone; an unparsable value gives false.
        String startWin = GlobalApplication.prefs.getString("002000_DL_DATE", "20220118100000");
        boolean dateInBound = true;
        final TimeZone TAIPEI_TIME_ZONE = TimeZone.getTimeZone("GMT+8");

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TAIPEI_TIME_ZONE);
        try {
            long s_win_time = format.parse(startWin).getTime();
            long now = System.currentTimeMillis();

            // Seconds are zeroed but milliseconds keep their current value, so each boundary lands
            // within one second after 11:00:00.
            Calendar upWin = Calendar.getInstance();
            upWin.set(Calendar.HOUR_OF_DAY, 11);
            upWin.set(Calendar.MINUTE, 0);
            upWin.set(Calendar.SECOND, 0);
            Date date = upWin.getTime();
            long beforeMrn = date.getTime();
            // All three boundaries come from one Calendar: today 11:00, then plus one day for
            // tomorrow 11:00, then minus two days for yesterday 11:00.
            upWin.add(Calendar.DATE, 1);
            date = upWin.getTime();
            long afterMrn = date.getTime();
            upWin.add(Calendar.DATE, -2);
            date = upWin.getTime();
            long yerMrn = date.getTime();

            AppLog.logVerbose(TAG, s_win_time);
            AppLog.logVerbose(TAG, now);
            AppLog.logVerbose(TAG, beforeMrn);
            AppLog.logVerbose(TAG, afterMrn);
            AppLog.logVerbose(TAG, yerMrn);

            // Up to 11:00 the period is yesterday 11:00 to today 11:00; after it, today 11:00 to
            // tomorrow 11:00. Example: at 15:00 a stored time of 12:00 today falls inside and
            // gives false, while 12:00 yesterday gives true.
            if (now <= beforeMrn) {
                afterMrn = beforeMrn;
                beforeMrn = yerMrn;
            }

            if (beforeMrn < s_win_time && s_win_time < afterMrn) {
                dateInBound = false; //尚未開放 下載
            }
        } catch (ParseException e) {
            e.printStackTrace();
            dateInBound = false;
        }
        return dateInBound;
    }

    // -- show only one dialog at a time msg
    private static String lastMessage = "";

    /**
     * 短時間，顯示相同內容只會出現一次
     */
    public static void showMessageOnce(Activity activity, String msg) {
        // Skips a message equal to lastMessage, and each shown message is remembered for about 3
        // seconds. The no-argument Handler binds to the calling thread's Looper, so this must run
        // on a thread that has one, such as the main thread.
        if (activity != null) {
            // A dropped repeat schedules an unconditional reset, so any message recorded in the
            // meantime is also forgotten when it fires.
            if(TextUtils.equals(lastMessage, msg)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastMessage = "";
                        AppLog.logDebug(TAG, "existMsg = [" + lastMessage + "]");
                    }
                }, 3000);
                AppLog.logDebug(TAG, "existMsg = [" + lastMessage + "]");
            }
            else {
                // This reset clears lastMessage only if it still holds this message. Example: "A"
                // at 0 s shows, "A" at 1 s is dropped, the reset at 3 s clears it, and "A" at 3.5
                // s shows again.
                lastMessage = msg;
                final String shownMsg = msg;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.equals(lastMessage, shownMsg)) {
                            lastMessage = "";
                        }
                    }
                }, 3000);
                startMessageLightbox(activity, activity.getString(R.string.alert_title), msg, -1);
            }
        }
    }

    /**
     * The type is passed through as the lightbox's request code.
     */
    public static void showMessage(Activity activity, String msg, int type) {
        if (activity != null) {
            startMessageLightbox(activity, activity.getString(R.string.alert_title), msg, type);
        }
    }

    public static void startMessageLightbox(Activity activity, String title, String message, int reqCode) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // Title and text travel in EXTRA_TITLE and EXTRA_TEXT, and reqCode fills both int
            // arguments.
            MessageLightboxActivity.startForResultWithIntent(activity, reqCode, reqCode, intent);
        }
    }

    public static long parseDate(final String str, final String format) {
        // Returns epoch milliseconds in the device's default time zone, or 0 for null or empty
        // input and for text that does not parse, so 0 cannot be told apart from the epoch itself.
        long ldate = 0;
        try {
            if (!TextUtils.isEmpty(str)) {
                ldate = new SimpleDateFormat(format, Locale.CHINESE).parse(str).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ldate;
    }

    /**
     * 顯示訊息內文超連結
     */
    public static void linkifyUrls(Context context, TextView tv) {
        // Rebuilds the text from toString(), so any spans already on it are dropped, then wraps
        // each WEB_URL match in a URLSpan whose target is the matched text. The link colour and
        // LinkMovementMethod are set only when at least one match exists; with none the text is
        // reset as plain text.
        SpannableString spannableString = new SpannableString(tv.getText().toString());
        List<LinkRange> urls = findUrls(spannableString);
        for (LinkRange r: urls) {
            URLSpan urlSpan = new URLSpan(r.text.toString());
            spannableString.setSpan(urlSpan, r.start, r.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setLinkTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimaryDark));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        tv.setText(spannableString);
    }

    /**
     * 內文超連結長度設定
     *
     */
    static class LinkRange {
        CharSequence text;
        /**
         * start is inclusive and end exclusive, as Matcher reports them, so they go straight into
         * setSpan.
         */
        int start;
        int end;
    }

    /**
     * 內文超連結搜尋
     */
    private static List<LinkRange> findUrls(SpannableString text) {
        List<LinkRange> list = new ArrayList<>();
        // Matches are collected left to right without overlap, in the order find() reports them.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            LinkRange r = new LinkRange();
            r.text = text.subSequence(start, end);
            r.start = start;
            r.end = end;
            list.add(r);
        }
        return list;
    }

    /**
     * Same digest as md5Hex but returns "" instead of null when MD5 is unavailable; null text
     * still throws.
     */
    public static String md5HexOrEmpty(String text) {
        String md5 = "";
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Converts message digest value in base 16 (hex)
            byte[] digestBytes = digest.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b: digestBytes)
                sb.append(String.format("%02x", b & 0xff));
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * 底線處理
     */
    public static void underlineText(TextView textView) {
        // ORs in the underline flag so the paint's other flags stay set.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public static boolean isPhonePrefix123(final BarcodeRecord r) {
        // True when the code's first character is 1, 2 or 3; an empty code gives false.
        return r.getCode().startsWith("1") ||
            r.getCode().startsWith("2") ||
            r.getCode().startsWith("3");
    }

    public static boolean hasNoSpecialChars(String str) {
        // True only when no character from this class, and no newline, carriage return or tab,
        // appears. Space and underscore are in the class, so "a b" and "a_b" both give false; null
        // input throws.
        String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\uff01\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f\uff1d\uff0b\uff3f\u2035\uff01\uff20\uff03\uff04\uff05\ufe3f\uff06\uff0a\uff08\uff09\uff5c\uff5b\uff5d\uff1b\uff1a]|\n|\r|\t" ;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return !m.find();
    }

    public static boolean isPrefix45WithOne(final BarcodeRecord r) {
        // Needs a code starting with 4 or 5 and a "1" anywhere in the flags, so flags "010"
        // qualify.
        return  (r.getCode().startsWith("4") ||
                r.getCode().startsWith("5")) &&
                r.getFlags().contains("1");
    }

    /**
     * 在 or / on / add / and 的字母間插入底線
     */
    public static String breakSqlKeywords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Every letter-case form of or, on, add and and gets underscores between its letters; the
        // patterns hold no regex metacharacters, so replaceAll acts literally. or and on are
        // replaced first, so "donor" becomes "dono_r" and then "do_no_r", and "bond" becomes
        // "bo_nd".
        return str.replaceAll("or", "o_r").replaceAll("Or", "O_r").replaceAll("oR", "o_R").replaceAll("OR", "O_R")
                .replaceAll("on", "o_n").replaceAll("On", "O_n").replaceAll("oN", "o_N").replaceAll("ON", "O_N")
                .replaceAll("add", "a_d_d").replaceAll("Add", "A_d_d").replaceAll("aDd", "a_D_d")
                .replaceAll("adD", "a_d_D").replaceAll("ADd", "A_D_d").replaceAll("AdD", "A_d_D")
                .replaceAll("aDD", "a_D_D").replaceAll("ADD", "A_D_D").replaceAll("and", "a_n_d")
                .replaceAll("And", "A_n_d").replaceAll("aNd", "a_N_d").replaceAll("anD", "a_n_D")
                .replaceAll("ANd", "A_N_d").replaceAll("AnD", "A_n_D").replaceAll("aND", "a_N_D")
                .replaceAll("AND", "A_N_D");
    }

    // 依 format 產生條碼 bitmap 圖檔
    public static Bitmap createQrBitmap(String url, BarcodeFormat format, int background, int black, int width, int height) throws WriterException{
        // Works for any BarcodeFormat the ZXing writer supports, not only QR codes; the bitmap is
        // sized from the returned matrix rather than from width and height.
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix = writer.encode(url, format, width, height);
        int matrixWidth = bitMatrix.getWidth();
        int matrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int scanline = 0; scanline < matrixHeight; scanline++) {
            // Pixels are stored row by row, so (x, y) sits at y * matrixWidth + x; with width 200,
            // pixel (5, 2) is index 405. Set modules get the black colour and the rest the
            // background.
            int offset = scanline * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, scanline) ? black : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * 取得 android_id
     */
    public static String getAndroidId() {
        String android_id = Settings.Secure.getString(GlobalApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Left-pads an ID shorter than 16 characters with zeros, so "abc" becomes 13 zeros
        // followed by "abc"; null, empty or longer values are returned unchanged.
        if (!TextUtils.isEmpty(android_id)) {
            if(android_id.length() < 16){
                StringBuilder sb = new StringBuilder(android_id);

                while (sb.length() < 16) {
                    sb.insert(0, "0");
                }
                android_id = sb.toString();
            }
        }
        return android_id;
    }

    /**
     * 複製到剪貼簿
     */
    public static void copyToClipboard(Context context, String str) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text goes in as a plain-text clip under a fixed label and replaces whatever was on
        // the clipboard.
        ClipData clip = ClipData.newPlainText("exampleshop", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 取得 android WebView 版本號
     */
    public static String getWebViewVersion(Context context) {
        String result = "";
        PackageManager pm = context.getPackageManager();
        String packageName = "com.google.android.webview";

        try {
            // When that package is missing, a WebView is created to read its user agent and the
            // digits after "Chrome/" are taken; with no such token the whole user agent is
            // returned, and a null or empty result becomes "".
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            result = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WebView wv = new WebView(context);
            String ua = wv.getSettings().getUserAgentString();
            Matcher m = Pattern.compile("Chrome/(\\d+(\\.\\d+)*)").matcher(ua == null ? "" : ua);
            result = m.find() ? m.group(1) : ua;
        }
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * 取得螢幕亮度
     *
     * @throws Settings.SettingNotFoundException
     */
    public static int getScreenBrightness(Context context) throws Settings.SettingNotFoundException {
        int curBrightnessValue = 0;
        // The catch rethrows unchanged, so a missing setting still reaches the caller as
        // SettingNotFoundException.
        try {
            curBrightnessValue = android.provider.Settings.System.getInt(
                    context.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            throw e;
        }
        return curBrightnessValue;
    }

    /**
     * 日期格式處理
     *
     * @param dateUnit 以 DateUnit 為取值
     */
    public static String formatDatePart(final String dateString, final DateUnit dateUnit) {
        String result = "";
        // Expects a string starting with yyyyMMdd: YEAR takes characters 0–3, MONTH 4–5 and DAY
        // 6–7, and any other unit returns the whole string; null or fewer than 8 characters gives
        // "".
        if (dateString != null && dateString.length() >= 8) {
            switch (dateUnit) {
                case YEAR:
                    // 取得年
                    result = dateString.substring(0, 4);
                    break;
                case MONTH:
                    // 取得月
                    result = dateString.substring(4, 6);
                    break;
                case DAY:
                    // 取得日
                    result = dateString.substring(6, 8);
                    break;
                default:
                    // 返回整串
                    result = dateString;
                    break;
            }
        }
        return result;
    }

    /**
     * dp(isp) to px
     */
    public static int dpToPx(int dp) {
        Resources r = GlobalApplication.getAppContext().getResources();
        // applyDimension returns a float that the cast truncates, so 10 dp at a density of 2.625
        // gives 26 rather than 26.25.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static String currentTimestamp() {
        String ret = "";
        Date today = new Date();
        final TimeZone TAIPEI_TIME_ZONE = TimeZone.getTimeZone("GMT+8");
        // Gives the current time as 14 digits in GMT+8, the layout isInDownloadWindow parses;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TAIPEI_TIME_ZONE);
        ret = format.format(today);
        return ret;
    }

    /**
     * 取得device ID唯一
     */
    public static String getDeviceIdentifier() {
        // Takes the first non-empty value from getDeviceId, then getFallbackId, then a fixed
        // constant, and logs the result.
        String android_id = getDeviceId();
        if(android_id.equals("")){
            android_id = getFallbackId();
        }
        if (android_id.equals("")) {
            android_id = "0000-0000-1111-1111";
        }
        AppLog.logVerbose(TAG, "android_id" + ":" + android_id);
        return android_id;
    }

    private static String getDeviceId() {
        GlobalApplication.getAppContext();
        // Uses getFallbackId's value and turns to getAndroidId only when that value is null.
        String android_id = getFallbackId();
        if (android_id != null) {
            return android_id;
        } else {
            android_id = getAndroidId();
            return android_id;
        }
    }

    public static String toPaddedHex(int n) {
        // Gives 8 lowercase hex digits: 255 becomes "000000ff", and negatives use two's
        // complement, so -1 becomes "ffffffff".
        String hex = Integer.toHexString(n);
        char[] zero = new char[8 - hex.length()];
        Arrays.fill(zero, '0');
        hex = new String(zero) + hex;
        int len = hex.length();
        int count = 0;
        String result = "";
        for (int i = len - 1; i >= 0; i--) {
            count++;
            result = hex.substring(i, i + 1) + result;
            if (count == 4) {
                count = 0;
            }
        }
        if (result.startsWith("-")) {
            return result.substring(1, result.length());
        }
        return result;
    }

    /***
     * 取得 mainType 陣列
     */
    public static String[] collectMainTypes(List<ServiceItem> input) {
        // Copies each item's mainType into an array of the same size and order; an empty list
        // gives an empty array.
        String[] vs = new String[input.size()];
        for (int i = 0; i < input.size(); i++) {
            vs[i] = input.get(i).mainType;
        }
        return vs;
    }

    /***
     * 取得 mainName 陣列
     */
    public static String[] collectMainNames(List<ServiceItem> input) {
        // As collectMainTypes, but for mainName.
        String[] vs = new String[input.size()];
        for (int i = 0; i < input.size(); i++) {
            vs[i] = input.get(i).mainName;
        }
        return vs;
    }

    /***
     * 取得 iconD 陣列
     */
    public static String[] collectIconDs(List<ServiceItem> input) {
        // As collectMainTypes, but for iconD.
        String[] vs = new String[input.size()];
        for (int i = 0; i < input.size(); i++) {
            vs[i] = input.get(i).iconD;
        }
        return vs;
    }

    /**
     * 亂碼產生器
     */
    public static String randomAlphanumeric(int length) {
        // Draws each character uniformly from 36 symbols, the digits and lowercase letters, using
        // java.util.Random; length 0 gives "" and a negative length throws.
        String alphabet = "0123456789qwertyuiopasdfghjklzxcvbnm";
        Random r = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(r.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    public static String resloveUrl(String url) {
        String reloveUrl = url;
        try {
            URL overUrl = new URL(url);
            URI overUri = new URI(overUrl.getProtocol(), overUrl.getUserInfo(), overUrl.getHost(), overUrl.getPort(), overUrl.getPath(), overUrl.getQuery(), overUrl.getRef());
            URL parse = overUri.toURL();
            reloveUrl = parse.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return reloveUrl;
    }

    /**
     * 以 android id 的 hash 產生 ID
     */
    private static String getFallbackId() {
        // Builds 16 hex digits. The first 8 come from the hashCode of the padded Android ID, or of
        // "NoAndroidId" when that is null or the lookup throws, and the last 8 from a fixed
        // constant, so the second half is the same on every device and only the first half varies.
        GlobalApplication.getAppContext();
        String afu = "NoAndroidId";

        try {
            afu = getAndroidId();
            if (afu == null) {
                afu = "NoAndroidId";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        String L = null;
        String R = null;
        String android_id = "";

        try {
            L = toPaddedHex(afu.hashCode());

            R = toPaddedHex(-1557238094);

            android_id = L + R;

        } catch (Exception e) {
            android_id = "0000111122223333";
        }
        return android_id;
    }
}
