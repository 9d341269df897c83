package app.remote;

import app.core2.AesGcmCipher;
import app.core2.AnalyticsLogger;
import app.core2.AppLog;
import app.database.CryptoConfig;
import app.store.MessageDialogs;
import app.store.StoreRepository;

import androidx.fragment.app.FragmentActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A singleton class responsible for checking application updates by fetching version information
 * from a remote CDN. It handles version comparison and displays appropriate update messages to the user.
 */
public class AppUpdateChecker {
  private static final String logTag = "e";
  private static AppUpdateChecker instance;

  private ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private long timestamp = 0L;
  private final String defaultMessage;
  private final String googlePlayUrl;

  public AppUpdateChecker() {
    defaultMessage = "\u61c9\u7528\u7a0b\u5f0f\u5df2\u66f4\u65b0\u5feb\u4f86\u4e0b\u8f09!";
    googlePlayUrl = "https://play.google.com/store/apps/details?id=veldedex.seven";
  }
  /**
   * Returns the singleton instance of the AppUpdateChecker.
   *
   * @return The single instance of this class.
   */
  public static AppUpdateChecker getInstance() {
    if (instance == null) {
      instance = new AppUpdateChecker();
    }
    return instance;
  }
  /**
   * A callback interface to communicate the result of the version check to the UI.
   */
  public interface UpdateCallback
  {
    /**
     * Invoked when the current app version is confirmed to be up-to-date.
     */
    void onUsable();
  }

  /**
   * Checks for available app updates by fetching the latest version info from a remote server.
   * This method performs an asynchronous network call on a background thread and posts
   * the results to the UI thread.
   *
   * @param context The context, typically the Activity, used for UI operations like showing dialogs.
   */
  public void checkUpdate(Context context, UpdateCallback callback)
  {
    if (context == null) {
      return;
    }

    // Callers must pass a FragmentActivity. Any other Context throws ClassCastException here, on
    // the caller's thread.
    final FragmentActivity activity = (FragmentActivity) context;
    // Each call shuts the executor down at the end, so later calls start a fresh one. Calling
    // shutdownNow first interrupts a check that is still running.
    if (executor.isShutdown()) {
      executor.shutdownNow();
      executor = Executors.newSingleThreadExecutor();
    }
    // Network work and decryption run here. Everything touching the activity is posted to the main
    // looper.
    executor.execute(() -> {
      try {
        AppLog.logVerbose(logTag, "https://cdn.example/APP_Content/APPVersion/APPVersion_Android_ENC.json");

        final Response response = new OkHttpClient()
            .newCall(new Request.Builder()
                .url("https://cdn.example/APP_Content/APPVersion/APPVersion_Android_ENC.json")
                .get()
                .build()).execute();

        // A missing body is passed on as an empty string.
        String body = (response.body() != null) ? response.body().string() : "";
        // Decryption runs only for a successful response. If it throws, the outer catch reports
        // it as a network error.
        final String decode = response.isSuccessful() ? AesGcmCipher.decryptPayload(body, CryptoConfig.SECRET_KEY) : "";

        AppLog.logVerbose(logTag, decode);

        // Dialogs and the lightbox must be opened from the main thread.
        mainHandler.post(() -> {
          if (response.isSuccessful()) {
            try {
              final AppVersionFile file = new Gson().fromJson(decode, AppVersionFile.class);
              final UpdateInfo info = file.fileInfo;

              // If url or notification is null or empty, the lightbox still opens. It falls back
              // to the Play Store listing and the default message, and logs "Missing Content".
              if (info == null || !isNotEmpty(info.url) || !isNotEmpty(info.notification)) {
                // Missing or invalid update information
                showUpdateLightbox(activity, "https://play.google.com/store/apps/details?id=veldedex.seven", "\u61c9\u7528\u7a0b\u5f0f\u5df2\u66f4\u65b0\u5feb\u4f86\u4e0b\u8f09!");
                AnalyticsLogger.getInstance().logEvent("app_log", new String[]{"app_error_origin", "app_error_value"}, new Object[]{"get_cdn_success", "Missing Content"});
                return;
              }

              // This is a substring match, not a version comparison. Any version string containing
              // "5.76.0" counts as current. A null version throws and is shown as a content error.
              if (!info.version.contains("5.76.0")) {
                // Outdated app version - trigger update lightbox
                showUpdateLightbox(activity, info.url, info.notification);
                return;
              }

              // If we reach here, the app is up to date.
              AppLog.logVerbose(logTag, "Can use!");
              // The callback is invoked only on this path. Every failure path shows a dialog
              // instead.
              if (callback != null) {
                callback.onUsable();
              }
            } catch (Exception e) {
              // This catches Gson parse errors, a null file, and a null version.
              AppLog.logDebug(logTag, e.toString());
              // General exception during file parsing
              MessageDialogs.show(activity, context.getString(R.string.string_update_content_error));
            }
          } else if (response.code() == 403 || response.code() == 404) {
            // Missing file
            MessageDialogs.show(activity, context.getString(R.string.string_update_network_error));
            // A 403 and a 404 are both treated as a missing file.
            AnalyticsLogger.getInstance().logEvent("app_log", new String[]{"app_error_origin", "app_error_value"}, new Object[]{"get_cdn_failed", "Missing File"});
          } else {
            // Other network errors
            MessageDialogs.show(activity, context.getString(R.string.string_update_network_error));
            AnalyticsLogger.getInstance().logEvent("app_log", new String[]{"app_error_origin", "app_error_value"}, new Object[]{"get_cdn_failed", "Network Unstable"});
          }
        });
      } catch (InterruptedIOException e) {
        // This is only logged; no dialog is shown.
        AppLog.logVerbose(logTag, "interrupted task!");
      } catch (Exception e) {
        AppLog.logDebug(logTag, e.toString());
        // Network exception
        mainHandler.post(() -> MessageDialogs.show(activity, context.getString(R.string.string_update_network_error)));
        // The analytics event is sent from the worker thread. Only the dialog is posted.
        AnalyticsLogger.getInstance().logEvent("app_log", new String[]{"app_error_origin", "app_error_value"}, new Object[]{"get_cdn_failed", "Network Unstable"});
      }
    });

    // The already-queued check still runs; only new submissions are refused. The executor thread
    // ends once the check finishes.
    executor.shutdown();
  }

  /**
   * Stores the update information and displays a lightbox dialog.
   *
   * @param activity The activity context.
   * @param url The URL for the update redirection.
   * @param message The message to display to the user.
   */
  private void showUpdateLightbox(Activity activity, String url, String message) {
    // The lightbox is started without the URL or text, so both are written first. apply() persists
    // asynchronously but updates the in-memory values immediately.
    final SharedPreferences.Editor preferences = StoreRepository.getPrefs().edit();
    preferences.putString("UPDATE_URL", url);
    preferences.putString("APP_UPDATE_TEXT", message);
    preferences.apply();
    MessageLightboxActivity.startCancelable(activity, 100, 0, false);
  }

  /**
   * Utility method to check if a string is not null or empty.
   *
   * @param value The string to check.
   * @return True if the string has content, otherwise false.
   */
  private boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }

  /**
   * Shuts down the internal {@link ExecutorService} if it has not terminated yet.
   */
  public void shutdown() {
    // shutdownNow interrupts a check in progress. That check then lands in the
    // InterruptedIOException branch.
    if (!executor.isTerminated()) {
      executor.shutdownNow();
    }
  }
}
