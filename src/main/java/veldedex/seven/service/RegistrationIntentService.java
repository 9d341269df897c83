/*
 * When it handles an intent, queues MyRefreshTokenJob only if a GUID is stored in preferences. It
 * creates an ApiClient in onCreate and cancels any request still in progress when destroyed.
 */
package veldedex.seven.service;

import api.ApiClient;

import app.store.StoreRepository;

import android.app.IntentService;
import android.content.Intent;

public class RegistrationIntentService extends IntentService {

    private String TAG = RegistrationIntentService.class.getSimpleName();
    private ApiClient apiClient;

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new ApiClient("01");
    }

    @Override
    public void onDestroy() {
        // apiClient is assigned in onCreate, which runs before onDestroy, so it is set when
        // checked here.
        if (apiClient.isRequesting())
            apiClient.cancel();

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 未註冊不送 token
        String guid = StoreRepository.getPrefs().getString("GUID", null);
        if (guid != null) {
            // 已經註冊過，才重新用 JobIntentService 送出 token
            MyRefreshTokenJob.enqueueWork(this, new Intent());

        }

    }

}
