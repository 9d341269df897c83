/*
 * Downloads an encrypted notice list on a background thread, acts on the first notice that fits
 * this build, and then hands control back through NoticeCallback. fetchNotices decrypts and parses
 * the body into NoticeResponse only on success, and logs analytics events for failures. It then
 * scans for a source "01" notice whose version is the app's version name and whose time window is
 * current. A type "01" notice replaces the screen with MaintainActivity; a type "02" notice shows
 * a dialog at most once per day per message id, as tracked by checkAndMarkShown. UI work and
 * callbacks are posted to the main thread.
 */
package app.notice;

import app.core2.AesGcmCipher;
import app.core2.AnalyticsLogger;
import app.core2.AppLog;
import app.database.CryptoConfig;
import app.store.MessageDialogs;
import app.store.StoreRepository;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;

import veldedex.seven.activity.MaintainActivity;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoticeManager {
    private final String logTag = NoticeManager.class.getSimpleName();
    /**
     * A single worker thread runs the fetch; the shutdown after submitting still lets the
     * submitted task run to completion.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the dialog, activity and callback work posted from the worker
     * runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface NoticeCallback {
        void onFinished();
    }

    private boolean hasText(String input) {
        return input != null && !input.isEmpty();
    }

    /**
     * Returns true when msgId is already recorded for today's yyyyMMdd date; otherwise it records
     * today and msgId and returns false. Only one id is kept: if "A" is shown and then "B" on the
     * same day, the record is overwritten and "A" would return false again.
     */
    private boolean checkAndMarkShown(String msgId) {
        String today = AppUtils.formatDate(
                System.currentTimeMillis(), "yyyyMMdd");

        String shownDay = StoreRepository.getPrefs().getString("notice_showed_day", "");
        String shownMsgId = StoreRepository.getPrefs().getString("notice_showed_msg_id", "");

        if (today.equals(shownDay) && msgId.equals(shownMsgId)) {
            return true;
        }

        StoreRepository.getPrefs().edit().putString("notice_showed_day", today).apply();
        StoreRepository.getPrefs().edit().putString("notice_showed_msg_id", msgId).apply();
        return false;
    }

    public void fetchNotices(Context context, NoticeCallback callback) {
        NoticeManager noticeManager = this;
        executor.execute(() -> {
            try {
                String url = "https://content.example/AppContent/SysMsg/SysMsg_ENC.json";
                AppLog.logVerbose(noticeManager.logTag, url);
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                // A Context that is not a FragmentActivity throws ClassCastException here; the
                // outer catch handles it and logs it as "Network Unstable".
                FragmentActivity activityContext = (FragmentActivity) context;
                OkHttpClient httpClient = new OkHttpClient();
                Response response = httpClient.newCall(request).execute();
                // The body is read whatever the status; exceptions from execute or from reading
                // the body go to the outer catch.
                String responseData = response.body().string();
                try {
                    // Only a successful response is decrypted, so a 403/404 body reaches its branch.
                    if (response.isSuccessful()) {
                        responseData = AesGcmCipher.decryptPayload(responseData, CryptoConfig.contentKey);
                    }
                    AppLog.logVerbose(noticeManager.logTag, "Response: " + responseData);

                    // The default empty list means a non-success response skips the loop and falls
                    // through to the final callback.
                    NoticeResponse noticeResponse = new NoticeResponse();
                    if (response.isSuccessful()) {
                        noticeResponse = new Gson().fromJson(
                                responseData,
                                NoticeResponse.class
                        );
                    } else if (response.code() == 403 || response.code() == 404) {
                        AnalyticsLogger.getInstance()
                                .logEvent("app_log", new String[]{"app_error_origin", "app_error_value"},
                                        new Object[]{"get_cdn_failed", "Missing File"});
                    } else {
                        AnalyticsLogger.getInstance()
                                .logEvent("app_log", new String[]{"app_error_origin", "app_error_value"},
                                        new Object[]{"get_cdn_failed", "Network Unstable"});
                    }

                    // Only the first qualifying notice is acted on; the scan skips notices that
                    // fail the source, version or time checks, type "01" notices with empty
                    // content, and any other type.
                    String versionName = AppUtils.getVersionName(GlobalApplication.getAppContext());
                    for (int i = 0; i < noticeResponse.messages.size(); ++i) {
                        NoticeMessage noticeMessage = noticeResponse.messages.get(i);
                        if (noticeMessage.source.equals("01")) {
                            if (noticeMessage.version.equals(versionName)) {
                                long startDate = AppUtils.parseDate(noticeMessage.startTime, "yyyyMMddHHmmss");
                                long endDate = AppUtils.parseDate(noticeMessage.endTime, "yyyyMMddHHmmss");
                                long currentDate = System.currentTimeMillis();
                                // Both bounds are exclusive: a notice is live only strictly after
                                // startTime and strictly before endTime.
                                if (startDate < currentDate && currentDate < endDate) {
                                    if (noticeMessage.type.equals("01") && noticeMessage.content.length() > 0) {
                                        // finishAffinity closes this activity and those below it
                                        // with the same affinity, then MaintainActivity starts
                                        // with the content in the "msg" extra; the return skips
                                        // the final callback.
                                        mainHandler.post(() -> {
                                            activityContext.finishAffinity();
                                            Intent intent = new Intent(activityContext, MaintainActivity.class);
                                            intent.putExtra("msg", noticeMessage.content);
                                            activityContext.startActivity(intent);
                                        });
                                        return;
                                    } else if (noticeMessage.type.equals("02")) {
                                        // A type "02" notice ends the scan either way; if its
                                        // content or message id is empty, the task returns without
                                        // showing anything or posting the callback.
                                        if (noticeManager.hasText(noticeMessage.content) &&
                                                noticeManager.hasText(noticeMessage.messageId)) {
                                            mainHandler.post(() -> {
                                                // The shown check runs on the main thread; if the
                                                // notice was already shown today, the callback fires
                                                // at once instead of after the dialog closes.
                                                if (!noticeManager.checkAndMarkShown(noticeMessage.messageId)) {
                                                    MessageDialogs
                                                            .getMessageDialog()
                                                            .setMessage(noticeMessage.content)
                                                            .setListener(() -> {
                                                                if (callback != null) {
                                                                    callback.onFinished();
                                                                }
                                                            })
                                                            .show(activityContext.getSupportFragmentManager());
                                                } else if (callback != null) {
                                                    callback.onFinished();
                                                }
                                            });
                                            return;
                                        } else {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Decryption or parse errors, and null message fields, land here and are
                    // logged under "get_cdn_success" with an error-content value; the callback
                    // still runs afterwards.
                    AppLog.logDebug(noticeManager.logTag, exception.getMessage());
                    AnalyticsLogger.getInstance()
                            .logEvent("app_log", new String[]{"app_error_origin", "app_error_value"},
                                    new Object[]{"get_cdn_success", String.format("Error Content (%s)", "A30")});
                }
            } catch (Exception exception) {
                AppLog.logDebug(noticeManager.logTag, exception.getMessage());
                AnalyticsLogger.getInstance()
                        .logEvent("app_log", new String[]{"app_error_origin", "app_error_value"},
                                new Object[]{"get_cdn_failed", "Network Unstable"});
            }
            // Reached after a full scan with no acting notice, or after either catch, so the
            // caller continues in those cases.
            if (callback != null) {
                mainHandler.post(() -> callback.onFinished());
            }
        });
        executor.shutdown();
    }
}
