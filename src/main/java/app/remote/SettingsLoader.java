package app.remote;

import api.ApiClient;
import app.response.StatusResponse;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A singleton helper class responsible for asynchronously fetching the user's settings
 * from the backend. It uses an {@link ExecutorService} to perform network calls on a
 * background thread and posts the results back to the main thread via a {@link Handler}.
 */
public class SettingsLoader {
  /**
   * A single thread means fetches run one at a time, in the order they were submitted.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private static SettingsLoader instance;

  /**
   * A callback interface to pass the result of the settings query from the
   * background thread to the main thread.
   */
  public interface SettingsCallback {
    /**
     * Called with the result of the settings query.
     */
    void onLoaded(StatusResponse result);
  }

  /**
   * Returns the singleton instance of the SettingsLoader.
   * @return The singleton instance.
   */
  public static SettingsLoader getInstance() {
    if (instance == null) {
      instance = new SettingsLoader();
    }
    return instance;
  }

  /**
   * Asynchronously fetches the user settings from the server. The work is done on a
   * background thread and the result is returned to the specified callback on the main thread.
   *
   * @param callback The callback to be notified when the load is complete.
   */
  public void fetchSettings(SettingsCallback callback) {
    // The query result is handed to the callback on the main thread without any checks. The
    // callback may be null, in which case the result is dropped.
    executor.execute(() -> {
      // Perform the network call on a background thread.
      final StatusResponse result = new ApiClient("01").queryMemberInfo();

      mainHandler.post(() -> {
        // Return the result to the UI thread.
        if (callback != null) {
          callback.onLoaded(result);
        }
      });
    });
  }
}
