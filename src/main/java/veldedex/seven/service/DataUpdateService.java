/*
 * Runs a chain of timed refresh steps each time the service is started, and each step is gated by
 * a timestamp kept in AppStorage preferences. The steps run in order on the IntentService worker
 * thread: a 30-minute beacon check, a 3-hour group of web downloads, a store-list reload when
 * AppStorage asks for one, and a daily group with locations and a token job. All steps share one
 * preference editor, so timestamps and app-update values are saved by the strong-update commit or
 * by the finally block. A lost connection before a network step aborts the run through
 * UnsupportedOperationException, re-enables DataUpdateReceiver and skips StoreSync.start.
 */
package veldedex.seven.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.ab;

import com.google.gson.f;

import veldedex.seven.R;
import veldedex.seven.common.ServiceApi;
import veldedex.seven.common.WebServiceClient;
import veldedex.seven.common.response.AppUpdateResponse;
import veldedex.seven.common.response.BannerResponse;
import veldedex.seven.common.response.LocationListResponse;
import veldedex.seven.common.response.PromoteResponse;
import veldedex.seven.data.AppStorage;
import veldedex.seven.receiver.DataUpdateReceiver;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.NetworkUtils;
import veldedex.seven.utils.LogUtils;
import veldedex.seven.utils.StoreDatabase;
import veldedex.seven.utils.StoreList;
import veldedex.seven.utils.StoreSync;

import java.util.Calendar;

public class DataUpdateService extends IntentService {
    private final String logTag = DataUpdateService.class.getSimpleName();
    /**
     * Created in onCreate and closed in onDestroy, so one instance serves every intent this
     * service instance handles.
     */
    private ServiceApi serviceApi;
    private WebServiceClient webClient;
    private BeaconChecker beaconChecker;

    public DataUpdateService() {
        super("DataUpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        serviceApi = new ServiceApi("01");
        webClient = new WebServiceClient("01");
        // BeaconChecker receives the same WebServiceClient that this service created.
        beaconChecker = new BeaconChecker(this, webClient);
    }

    @Override
    public void onDestroy() {
        if (serviceApi.isOpen())
            serviceApi.close();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug(logTag, "DataUpdateService onHandleIntent");

        // One timestamp for the whole run. Every due check compares against it, and the
        // STRONG_UPDATE and GENERAL_UPDATE values store it, so all steps in one pass agree on the
        // current time.
        long currentTimestamp = System.currentTimeMillis();
        SharedPreferences.Editor editor = AppStorage.getPreferences().edit();

        try {
            Calendar savedTimestamp = Calendar.getInstance();
            long lastStrongUpdate = AppStorage.getPreferences().getLong("STRONG_UPDATE", Long.MIN_VALUE);
            savedTimestamp.setTimeInMillis(lastStrongUpdate);
            savedTimestamp.add(Calendar.MINUTE, 30);
            // Due once 30 minutes have passed. With a last strong update at 10:00, a run at 10:20
            // compares 10:30 < 10:20 and skips, while a run at 10:31 enters.
            if (savedTimestamp.getTimeInMillis() < currentTimestamp) {
                String beaconDts = AppStorage.getPreferences().getString("BEACON_CONFIG_TODAY_UPDATE_TIME", null);
                if (beaconChecker.isActiveToday(beaconDts)) {
                    LogUtils.info(logTag, "act today beacon work");
                } else {
                    LogUtils.info(logTag, "today not beacon work");
                    handleNoBeaconToday();
                }

                // Written after the beacon check whatever its outcome. commit saves the editor's
                // staged values synchronously at this point.
                editor.putLong("STRONG_UPDATE", currentTimestamp).commit();
            }

            savedTimestamp.setTimeInMillis(AppStorage.getPreferences().getLong("GENERAL_UPDATE", Long.MIN_VALUE));
            savedTimestamp.add(Calendar.HOUR_OF_DAY, 3);
            // Every 3 hours: a last general update at 09:00 makes this group due once the run time
            // passes 12:00.
            if (savedTimestamp.getTimeInMillis() < currentTimestamp) {
                LogUtils.debug(logTag, "onHandleIntent PREF_KEY_GENERAL_UPDATE");

                // Each network step is preceded by a connectivity check. A failed check throws,
                // the catch below takes over, and every remaining step of this run is skipped.
                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("checkForAppUpdate canceled");
                checkForAppUpdate(editor);

                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("downloadHomeFeed canceled");
                updateBanners();

                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("downloadPromoteFeed canceled");
                updatePromoteItems();

                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("downloadGameItems canceled");
                updateGameItems();
                // Staged only after all four steps finish, so an aborted group stays due and is
                // retried in full on the next run.
                editor.putLong("GENERAL_UPDATE", currentTimestamp);
            }

            // Runs without a connectivity check, whenever AppStorage reports that the stored list
            // needs refreshing.
            if (AppStorage.needsStoreUpdate()) {
                updateStoreList();
            }

            savedTimestamp.setTimeInMillis(AppStorage.getPreferences().getLong("DAILY_UPDATE", Long.MIN_VALUE));
            // Unlike the other two keys, DAILY_UPDATE holds the next due time rather than the last
            // run, so no interval is added before comparing.
            if (savedTimestamp.getTimeInMillis() < currentTimestamp) {
                LogUtils.debug(logTag, "onHandleIntent PREF_KEY_DAILY_UPDATE");

                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("downloadLocations canceled");
                updateLocations();

                if (!NetworkUtils.isConnected())
                    throw new UnsupportedOperationException("updateGcmPushToken canceled");
                MyRefreshTokenJob.enqueueWork(this, new Intent());

                String beaconDts = AppStorage.getPreferences().getString("BEACON_CONFIG_TODAY_UPDATE_TIME", null);
                // Repeats the beacon check of the 30-minute block, passing the saved time string,
                // which is null if it was never stored.
                if (!beaconChecker.isActiveToday(beaconDts)) {
                    handleNoBeaconToday();
                }

                // next daily update: tomorrow at 11:00
                Calendar tomorrowDt = Calendar.getInstance();
                // Calendar is lenient by default, so DAY_OF_MONTH + 1 rolls over month ends. A run
                // on 31 January schedules 1 February at 11:00, and a run on the 5th at 14:00
                // schedules the 6th at 11:00.
                tomorrowDt.set(tomorrowDt.get(Calendar.YEAR), tomorrowDt.get(Calendar.MONTH), tomorrowDt.get(Calendar.DAY_OF_MONTH) + 1, 11, 0);
                tomorrowDt.set(Calendar.MILLISECOND, 0);

                editor.putLong("DAILY_UPDATE", tomorrowDt.getTimeInMillis());
            }
        } catch (UnsupportedOperationException e) {
            // no network: re-enable the receiver to retry when connectivity returns
            ComponentName updateReceiver = new ComponentName(this, DataUpdateReceiver.class);
            PackageManager packageManager = getPackageManager();
            packageManager.setComponentEnabledSetting(updateReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // Returning here skips StoreSync.start. The finally block still runs first and saves
            // whatever the editor has staged, such as an update URL found before the connection
            // dropped.
            return;
        } finally {
            editor.apply();
        }

        // Reached only when no connectivity check aborted the run.
        StoreSync.start();
    }

    private void handleNoBeaconToday() {
    }

    /**
     * Sends the installed versionName to checkAppUpdate. On success with non-empty data, it posts
     * notification 100, whose tap opens the returned URL with ACTION_VIEW, and it stages
     * UPDATE_URL and APP_UPDATE_TEXT in the caller's editor for the caller to save. Any exception,
     * such as a failed package lookup, is printed and swallowed so the refresh chain continues.
     */
    private void checkForAppUpdate(SharedPreferences.Editor editor) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppUpdateResponse webResponse = serviceApi.checkAppUpdate(packageInfo.versionName);

            if (webResponse.isSuccess()) {
                if (!webResponse.getData().isEmpty()) {
                    String updateUrl = webResponse.getUrl();
                    final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)), PendingIntent.FLAG_ONE_SHOT);

                    final ab.c notificationBuilder = new ab.c(this)
                            .a(true)
                            .a(pendingIntent)
                            .b(webResponse.getData())
                            .a((CharSequence) getString(R.string.app_name))
                            .a(R.drawable.logo_statusbar)
                            .a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .c(webResponse.getData());

                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id means a later update notice replaces an earlier one that is still
                    // showing.
                    notificationManager.notify(100 /* notification id for app update */, notificationBuilder.a());

                    editor.putString("UPDATE_URL", updateUrl);
                    editor.putString("APP_UPDATE_TEXT", webResponse.getData());
                }
            } else
                LogUtils.info(logTag, "WebService error: " + webResponse.getError());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the stored banners are replaced by clearing and then saving. On failure they are
     * reset with resetBanners instead of being kept.
     */
    private void updateBanners() {
        BannerResponse webResponse = serviceApi.getBanners();

        if (webResponse.isSuccess()) {
            LogUtils.info(logTag, "banners count: " + webResponse.getData().size());
            AppStorage.clearBanners();
            AppStorage.saveBanners(webResponse.getData());
        } else {
            AppStorage.resetBanners();
            LogUtils.info(logTag, "WebService error: " + webResponse.getError());
        }
    }

    /**
     * Unlike banners, a failed request leaves the stored promote items unchanged.
     */
    private void updatePromoteItems() {
        PromoteResponse webResponse = serviceApi.getPromoteItems();

        if (webResponse.isSuccess()) {
            AppStorage.clearPromoteItems();
            AppStorage.savePromoteItems(webResponse.getData());
        } else {
            LogUtils.info(logTag, "WebService error: " + webResponse.getError());
        }
    }

    /**
     * Replaces stored locations only when the response succeeds with at least one entry. An empty
     * success keeps the previous list.
     */
    private void updateLocations() {
        LocationListResponse webResponse = serviceApi.getLocations();

        if (webResponse.isSuccess()) {
            if (webResponse.getData().length > 0) {
                AppStorage.clearLocations();
                AppStorage.saveLocations(webResponse.getData());
            }
        } else {
            LogUtils.info(logTag, "WebService error: " + webResponse.getError());
        }
    }

    /**
     * Clears the store table after loading the file, only when it yields stores. BASE_STORE_VERSION_CODE
     * is written only when the file yields at least one store.
     */
    private void updateStoreList() {

        SharedPreferences settings = AppStorage.getPreferences();
        String str = settings.getString("map_last_service_query", "success");
        settings.edit().putString("map_last_service_query", null).apply();
        String strLast = settings.getString("map_last_service_query", "success");
        GlobalApplication.prefsEditor.putString("002000_DL_DATE", "20190919100000");
        GlobalApplication.prefsEditor.commit();

        SQLiteDatabase db = StoreDatabase.getInstance(GlobalApplication.getAppContext()).getReadableDatabase();
        String store_json_name = "storeInfo" + "20190919" + ".txt";
        String Json = NetworkUtils.loadFile(GlobalApplication.getAppContext(), store_json_name);
        try {
            f gson = new f();
            StoreList list = gson.a(Json, StoreList.class);

            // A null result here, like any other exception in this block, is printed and
            // swallowed, so onHandleIntent goes on to the daily group.
            if (list.getStores().size() > 0) {
                StoreDatabase.getInstance(GlobalApplication.getAppContext()).clearStores(db);
                AppStorage.saveStores(list.getStores());
                int ver = NetworkUtils.getVersionCode(GlobalApplication.getAppContext());
                AppStorage.getPreferences().edit().putInt("BASE_STORE_VERSION_CODE", ver).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateGameItems() {
    }
}
