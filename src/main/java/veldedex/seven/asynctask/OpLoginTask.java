/*
 * Logs in by id in the background, then registers this device for push messages under the returned
 * guid. doInBackground returns 0 only when the login status is "S" and the registration reports
 * success, otherwise 1. onPostExecute passes guid, token and id to the listener on success or
 * signals failure.
 */
package veldedex.seven.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.iid.InstanceID;

import veldedex.seven.R;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.common.model.weblogin.OpLoginResponse;

import java.io.IOException;

public class OpLoginTask extends AsyncTask<String, Integer, Integer> {
    private final Context context;
    private WebController webController;
    private String mid;
    private OpLoginResponse loginResponse;
    private String token;
    private BaseResponse gcmResponse;

    private BaseAsyncTaskListener baseAsyncTaskListener;

    public OpLoginTask(Context context) {
        this.context = context;
        webController = new WebController("01");
    }

    @Override
    protected Integer doInBackground(String... param) {
        // Kept in a field because onPostExecute reports it back to the listener.
        mid = param[0];
        int result = 0;
        loginResponse = webController.queryOpLoginResponse(param[0]);
        // A null response or any status other than "S" skips registration and counts as failure.
        if (loginResponse != null && loginResponse.getStatus().equals("S")) {
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                // Fetches a GCM token for the sender id from resources; this call blocks, so it
                // stays on the background thread.
                token = instanceID.getToken(context.getString(R.string.gcm_SenderId), "GCM", null);
                // Registers the guid, the device's ANDROID_ID, the token and the id together; an
                // unsuccessful reply makes the result 1.
                gcmResponse = webController.registerNewGcm(loginResponse.getGuid(),
                        Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID),
                        token,
                        mid);
                if (!gcmResponse.isSuccess()) {
                    result = 1;
                }
            } catch (IOException e) {
                // An IOException counts as a failure.
                e.printStackTrace();
                result = 1;
            }
        } else {
            result = 1;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (baseAsyncTaskListener != null) {
            // On success the listener receives guid, token and id in that order.
            if (result == 0) {
                //登入成功
                baseAsyncTaskListener.taskSuccess(OpLoginTask.class.getName(),
                        loginResponse.getGuid(), token, mid);
            } else if (result == 1){
                //登入失敗
                baseAsyncTaskListener.taskFail(OpLoginTask.class.getName(), null);
            }
        }
    }

    /**
     * onPostExecute skips the callback while this is null, so set it before the task finishes.
     */
    public void setBaseAsyncTaskListener(BaseAsyncTaskListener l) {
        this.baseAsyncTaskListener = l;
    }
}
