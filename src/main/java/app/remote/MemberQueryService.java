/*
 * Runs one device-info lookup through ApiClient.queryDeviceInfo on a private single-thread
 * executor and passes the data string to a callback. query shuts the executor down right after
 * queuing, so each instance serves a single query and callers create a new one per lookup.
 */
package app.remote;

import android.content.Context;

import app.member.DeviceInfoResult;

import api.ApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberQueryService
{
  private final ExecutorService executor;
  private final Context context;

  public MemberQueryService(Context context) {
    this.executor = Executors.newSingleThreadExecutor();
    this.context = context;
  }

  public static MemberQueryService create(Context context) {
    return new MemberQueryService(context);
  }

  public void query(String key, String id, final StringCallback callback) {
    executor.execute(() -> {
      final ApiClient client = new ApiClient("01");
      final DeviceInfoResult response = client.queryDeviceInfo(context, key, id);

      String data  = "";

      // Data stays empty unless a response arrives with status S. The callback then runs on the
      // worker thread, not the main thread.
      if (response != null) {
        if (response.getStatus().equals("S")) {
          data = response.getData();
        }
      }

      if (callback != null) {
        callback.onResult(data);
      }
    });
    executor.shutdown();
  }

  public interface StringCallback {
    void onResult(String result);
  }
}
