/*
 * Keeps the server's push registration in step with the device's Firebase token. onHandleWork
 * fetches the token and hands it to RegisterTokenTask. The task compares it with the stored token
 * and registers with or without the member IDs. onHandleWork blocks on a latch until the
 * fetch-failure path or the task counts it down. A successful registration stores the new token; a
 * failed one stores an empty string, so the next run sees a mismatch and tries again.
 */
package veldedex.seven.service;

import api.ApiClient;

import app.core2.AppLog;
import app.store.SessionManager;

import veldedex.seven.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * 推播通知 token 更新程序
 */
public class MyRefreshTokenJob extends JobIntentService {

    /**
     * Set anew in each onHandleWork call and counted down once, by either the fetch-failure path
     * or RegisterTokenTask. Being volatile lets those other threads see the latch assigned here.
     */
    private volatile CountDownLatch workDone;

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue of this class uses the same job ID, 1000.
        JobIntentService.enqueueWork(context, MyRefreshTokenJob.class, 1000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Without notification consent, no token is fetched or registered, and the latch is never
        // created.
        if (!SessionManager.isAcceptNotification()) {
            return;
        }

        // 取得本機FCM TOKEN
        final String localToken = SessionManager.getFcmToken();
        workDone = new CountDownLatch(1);

        // The callback runs on AsyncTask's thread pool, not on this job's thread, which is waiting
        // on the latch below.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    AppLog.logDebug("DEBUG_OP_LOG", "Fetching FCM registration token failed");
                    workDone.countDown();
                    return;
                }

                final String newToken = task.getResult();

                AppLog.logVerbose("DEBUG_OP_LOG", "FCM token changed = " + !TextUtils.equals(localToken, newToken));

                new RegisterTokenTask(localToken, newToken).execute();
            }
        });

        try {
            // Waiting keeps the job alive until registration finishes. If interrupted, the
            // interrupt flag is restored and the method returns without waiting further.
            workDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


    }

    private class RegisterTokenTask extends AsyncTask<Void, Void, Void> {

        private String localToken;
        private String fcmToken;

        public RegisterTokenTask(String localToken, String fcmToken) {
            this.localToken = localToken;
            this.fcmToken  = fcmToken;
        }

        /**
         * Registers with the GUID, device ID and member IDs. Success also clears the
         * send-when-login flag, so the same-token branch of syncToken stops re-registering.
         */
        private void registerWithLogin(String newToken, String mid, String gid) {

            ApiClient client = new ApiClient("01");

            if (client.registerGcmWithGuid(

                    SessionManager.getGuid(),
                    AppUtils.getAndroidId(),
                    newToken,
                    mid,
                    gid
            ).isSuccess()) {
                SessionManager.saveFcmToken(newToken);
                SessionManager.setSendFcmTokenWhenLogin(false);

                Log.d("DEBUG_OP_LOG", "Success: registerWIthUserLogin");

            } else {
                String emptyToken = "";
                SessionManager.saveFcmToken(emptyToken);

            }

        }

        /**
         * Registers with only the device ID. The stored token is set to the new one on success and
         * emptied on failure.
         */
        private void registerWithoutLogin(String newToken) {

            ApiClient client = new ApiClient("01");

            if (client.registerGcmWithoutGuid(
                    AppUtils.getAndroidId(),
                    newToken).isSuccess()) {
                SessionManager.saveFcmToken(newToken);

                Log.d("DEBUG_OP_LOG", "Success: registerWithoutUserLogin");

            } else {
                String emptyToken = "";
                SessionManager.saveFcmToken(emptyToken);
            }

        }

        private void syncToken(String localToken, String newToken) {

            // An empty token is not sent and the stored token is left unchanged.
            if (TextUtils.isEmpty(newToken)) {
                Log.d("DEBUG_OP_LOG", "取得FCM Token失敗");
                return;
            }

            // Registers when no token is stored or the stored one differs. It uses the login form
            // only when both mid and gid are non-empty; otherwise it uses the anonymous form.
            if (TextUtils.isEmpty(localToken) || !localToken.equals(newToken)) {

                // 有登入資料時帶著登入資料向server更新token
                String mid   = SessionManager.getMid();
                String gid   = SessionManager.getGid();

                if ((TextUtils.isEmpty(mid)) || TextUtils.isEmpty(gid)) {
                    registerWithoutLogin(newToken);

                }
                else {
                    registerWithLogin(newToken, mid, gid);

                }

            } else {

                // 本地端 Token 與 Firebase 取回的一致

                String mid = SessionManager.getMid();
                String gid = SessionManager.getGid();
                // With an unchanged token, it re-registers only when the send-when-login flag is
                // set and both IDs exist.
                if (SessionManager.isSendFcmTokenWhenLogin()
                        && !TextUtils.isEmpty(mid)
                        && !TextUtils.isEmpty(gid)) {

                    registerWithLogin(newToken, mid, gid);

                }
                else {
                    Log.d("DEBUG_OP_LOG",
                            "本地端已經有且和Firebase取回的Token一致 使用者也沒有經過登出再登入 => Do nothing.");

                }

            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                syncToken(localToken, fcmToken);
            } finally {
                // The finally block guarantees the countdown even if syncToken throws, so
                // onHandleWork is released on this path.
                workDone.countDown();
            }

            return null;
        }
    }

    

}
