/*
 * Sends the stored FCM push token to the backend with ApiClient.updatePushToken in an AsyncTask
 * and reports success or failure to the listener on the main thread.
 */
package app.remote;

import app.response.BaseResponse;
import app.store.SessionManager;
import app.store.StoreRepository;

import api.ApiClient;

import android.content.SharedPreferences;
import android.os.AsyncTask;

public class TokenRegisterTask extends AsyncTask<Void, Void, BaseResponse> {

    public interface TaskCallback {
        void onSuccess();
        void onFailure();
    }

    private TaskCallback listener;

    public TokenRegisterTask(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected BaseResponse doInBackground(Void... voids) {
        final SharedPreferences pref = StoreRepository.getPrefs();
        // A missing preference yields null, which is passed to updatePushToken unchanged.
        final String token = pref.getString("FCM_TOKEN", null);

        ApiClient client = new ApiClient("01");

        return client.updatePushToken(token);
    }

    @Override
    protected void onPostExecute(BaseResponse response) {
        super.onPostExecute(response);
        // On success, SessionManager.saveFcmToken is given an empty string before onSuccess runs;
        // any other result only calls onFailure.
        if (response.isSuccess()) {
            SessionManager.saveFcmToken("");
            listener.onSuccess();
        } else {
            listener.onFailure();
        }

    }
}
