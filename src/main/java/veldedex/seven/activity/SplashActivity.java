/*
 * Runs the startup screen. onCreate drops stored session data that looks invalid. onResume either
 * shows the offline notice or fetches notices, then queues a token refresh job, refreshes the
 * floating banner when its stored due time has passed, and asks the server for version info. The
 * version reply leads to an update notice, an error lightbox, or goToNextScreen. That method sends
 * users without FIRST_TIME to the welcome screen; others go through launchRunnable, which
 * refreshes stored banners on a worker thread before opening MainActivity, forwarding the
 * INTENT_FUNCTION_ID and INTENT_PARAM extras.
 */
package veldedex.seven.activity;

import api.ApiClient;

import app.core2.AppLog;

import app.notice.NoticeManager;

import app.response.BannerResponse;
import app.response.UpdateResponse;

import app.store.SessionManager;
import app.store.StoreRepository;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.MyRefreshTokenJob;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.welcome.WelcomeActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * SplashActivity 應用程式啟動畫面 (Splash Screen)
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * The constant TAG.
     */
    private static final String TAG = SplashActivity.class.getSimpleName();

    private boolean stopped = true;

    private ApiClient api;

    /**
     * Running banner download, or null; startBannerFetch uses it to keep one download in flight,
     * and the task clears it when it ends or is cancelled.
     */
    BannerFetchTask bannerTask;

    /**
     * 展示 Splash Screen 後，要進行的接下來活動流程
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started by goToNextScreen, so the banner query in
            // handleApiResponse blocks that thread, not the UI.
            try {
                if (AppUtils.isNetworkConnected()) // 檢查網路狀態
                {
                    // Skips the banner refresh when the global flag says the app was launched from
                    // an FCM message.
                    if (GlobalApplication.bStartFromFcm) {
                        AppLog.logDebug("!!", "app IS start from FCM skip Api 003001");
                    } else {
                        AppLog.logDebug("!!", "app NOT start from FCM do Api 003001");
                        handleApiResponse();
                    }
                }
            } finally // whatever happens make sure to move the app forward
            {
                // 喚起MainActivity
                final Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);

                // pass on the extras this activity was started with
                Intent i = getIntent();
                // Being in the finally block, this opening of MainActivity happens even when the
                // network check or banner query throws; only non-empty extras are copied.
                if (!TextUtils.isEmpty(i.getStringExtra("INTENT_FUNCTION_ID"))) {
                    mainActivityIntent.putExtra("INTENT_FUNCTION_ID", i.getStringExtra("INTENT_FUNCTION_ID"));
                }
                if (!TextUtils.isEmpty(i.getStringExtra("INTENT_PARAM"))) {
                    mainActivityIntent.putExtra("INTENT_PARAM", i.getStringExtra("INTENT_PARAM"));
                }

                startActivity(mainActivityIntent); // start the activity
                finish(); // kill activity
            }
        }

    };

    private void startBannerFetch() {
        // Null means no download is running; a call while one is in flight does nothing.
        if (bannerTask == null) {
            bannerTask = new BannerFetchTask();
            // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks, such as the version
            // check, instead of queuing behind them on the default serial executor.
            bannerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    private void checkBannerTime() {
        // Stored due time in epoch ms; the default 0 means a banner download starts on first run.
        long old = GlobalApplication.prefs.getLong("bannerFloatApiStamp", 0);
        AppLog.logDebug(TAG, old);
        long now = System.currentTimeMillis();
        AppLog.logDebug(TAG, now);

        // Fetches only once the due time written by BannerFetchTask has passed; e.g. a stamp of
        // today 9:30 blocks a check at 9:10 and allows one at 9:31.
        if (now > old) {
            startBannerFetch();
        }
    }

    /**
     * Handle api response.
     */
    private void handleApiResponse() {
        // Called only from launchRunnable's worker thread.
        final BannerResponse bannerResponse = api.queryBanners();

        // On success the stored banner list is replaced wholesale, cleared first so banners
        // missing from the reply do not linger; on failure the old list is kept.
        if (bannerResponse.isSuccess()) {
            StoreRepository.clearBanners();
            StoreRepository.insertBanners(bannerResponse.getBanners());
        } else {
            AppLog.logDebug(TAG, "WebService error: " + bannerResponse.getMessage());
        }
    }


    /**
     * Request app update info.
     */
    private void requestAppUpdateInfo() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            new AsyncTask<Void, Void, UpdateResponse>() {
                String versionName = packageInfo.versionName;

                @Override
                protected UpdateResponse doInBackground(Void... Void) {
                    // Runs off the UI thread; the result comes back to onPostExecute on the UI
                    // thread.
                    return api.checkVersion(versionName);
                }

                @Override
                protected void onPostExecute(UpdateResponse result) {
                    try {
                        if (result.isSuccess()) {
                            // Non-empty notification text on success saves the URL and text to
                            // preferences under UPDATE_URL and APP_UPDATE_TEXT, then opens
                            // lightbox 100; goToNextScreen is not called on this path.
                            if (!result.getNotification().isEmpty()) {

                                String updateUrl = result.getUrl();
                                SharedPreferences.Editor edit = StoreRepository.getPrefs().edit();
                                edit.putString("UPDATE_URL", updateUrl);
                                edit.putString("APP_UPDATE_TEXT", result.getNotification());
                                edit.apply();

                                MessageLightboxActivity.startCancelable(SplashActivity.this, 100, 0, false);

                            } else {
                                goToNextScreen();
                            }
                        } else {
                            // Server failure opens an error lightbox under request code 9099,
                            // titled with TITLE_UPDATE and using the server message, or the
                            // no-response text when the message is empty.
                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.TITLE_UPDATE));
                            if (TextUtils.isEmpty(result.getMessage())) {
                                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.MESSAGE_NO_RESPONSE));
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, result.getMessage());
                            }
                            MessageLightboxActivity.startForResultWithIntent(SplashActivity.this, 9099, RESULT_OK, intent);
                            AppLog.logDebug(TAG, "WebService error: " + result.getMessage());
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }.execute();
        } catch (PackageManager.NameNotFoundException noNameEx) {
            // If the package lookup fails, no version check runs and goToNextScreen is not reached
            // from here.
            noNameEx.printStackTrace();
        }
    }

    /**
     * Go to next screen.
     */
    public void goToNextScreen() {
        try {
            // The presence of FIRST_TIME, not its value, picks the route. Present runs
            // launchRunnable on a new thread toward MainActivity; absent goes to WelcomeActivity.
            if (StoreRepository.getPrefs().contains("FIRST_TIME")) {
                final Thread t = new Thread(launchRunnable); // start a thread to run our init, and move forward when thread is done running
                t.start();
            } else {
                // move forward - in this case show the welcome screen
                final Intent welcomeActivityIntent = new Intent(this, WelcomeActivity.class);
                // pass on the extras this activity was started with
                Intent i = getIntent();
                if (!TextUtils.isEmpty(i.getStringExtra("INTENT_FUNCTION_ID"))) {
                    welcomeActivityIntent.putExtra("INTENT_FUNCTION_ID", i.getStringExtra("INTENT_FUNCTION_ID"));
                }
                if (!TextUtils.isEmpty(i.getStringExtra("INTENT_PARAM"))) {
                    welcomeActivityIntent.putExtra("INTENT_PARAM", i.getStringExtra("INTENT_PARAM"));
                }

                startActivity(welcomeActivityIntent);
                finish();
            }
        } catch (Exception e) {
            // Any exception here is only logged, leaving the splash screen showing.
            AppLog.logDebug(TAG, e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        api = new ApiClient("01");

        // With no access token, the rest of the stored user data is cleared too, so no partial
        // session is carried forward.
        if (SessionManager.getAccessToken() == null) {
            SessionManager.clearUserData();
        }

        // A pre-member status other than empty, "0" or "1" also clears user data; e.g. "2" clears
        // it, while "" or "1" leaves it.
        if (!TextUtils.isEmpty(SessionManager.getPreMemberStatus()) &&
                !SessionManager.getPreMemberStatus().equals("0") &&
                !SessionManager.getPreMemberStatus().equals("1")) {
            SessionManager.clearUserData();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offline, only lightbox 101 is shown; onResume runs again when this activity returns to
        // the foreground, retrying the check.
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(this, 101);
        } else {
            NoticeManager nManager = new NoticeManager();
            // Startup work waits for the notice fetch. The callback then queues the token refresh
            // job, checks the banner schedule and starts the version check, which leads on to the
            // next screen.
            nManager.fetchNotices(this, new NoticeManager.NoticeCallback() {
                @Override
                public void onFinished() {
                    Intent t = new Intent();
                    MyRefreshTokenJob.enqueueWork(SplashActivity.this, t);
                    checkBannerTime();
                    requestAppUpdateInfo();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Downloads the floating banner data and schedules the next download.
     */
    private class BannerFetchTask extends AsyncTask<Void, Void, Integer> {
        final int timeoutValue = 10;
        final int errorCode = -1;
        final int successCode = 0;

        final int stepOne = 1;
        final int stepTwo = 2;
        final int stepThree = 3;
        final int stepFour = 4;

        private String responseBody = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A task cancelled before it starts returns the error code without making a request.
            if (isCancelled()) {
                return errorCode;
            }

            AppLog.logVerbose(TAG, "https://www.store-app.example/APP_API/APPbanner.aspx");

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutValue, TimeUnit.SECONDS)
                    .readTimeout(timeoutValue, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.store-app.example/APP_API/APPbanner.aspx")
                    .get()
                    .build();

            // try-with-resources closes the response; a non-2xx status or any IOException gives
            // errorCode and leaves responseBody null.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return errorCode;
                }
                // The whole body is read as a string and kept for onPostExecute.
                responseBody = response.body().string();

                return successCode;
            } catch (IOException e) {
                e.printStackTrace();
                return errorCode;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first, whatever the result, so a later checkBannerTime can start a new
            // download.
            bannerTask = null;

            // Only success saves anything; on failure the stamp is unchanged, so the next
            // checkBannerTime fetches again.
            if (result == successCode) {
                // 儲存廣告回應字串
                GlobalApplication.prefsEditor.putString("bannerFloatString", responseBody).commit();

                // 儲存廣告下次更新時間
                java.util.Date todayDate = new java.util.Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(todayDate.getTime());

                // The next due time is the coming 9:30 local time: today's before 9:30, tomorrow's
                // from 9:30 on. E.g. at 08:45 the stamp is today 09:30:00.000, and at 09:30 or
                // 14:00 it is tomorrow 09:30. DATE+1 on the month's last day rolls into the next
                // month because Calendar is lenient by default.
                int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
                if (nowHour < 9 || (nowHour == 9 && calendar.get(Calendar.MINUTE) < 30)) {
                    // 今天 9:30
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 9, 30, 0);
                } else {
                    // 明天 9:30
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) + 1, 9, 30, 0);
                }
                // Zeroed because set(year, month, date, hour, minute, second) leaves the current
                // milliseconds in place.
                calendar.set(Calendar.MILLISECOND, 0);
                long stamp = calendar.getTimeInMillis();
                AppLog.logDebug(TAG, stamp);

                GlobalApplication.prefsEditor.putLong("bannerFloatApiStamp", stamp).commit();
            }

        }

        @Override
        protected void onCancelled() {
            bannerTask = null;
        }
    }
}
