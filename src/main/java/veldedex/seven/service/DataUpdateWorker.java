/*
 * Refreshes cached app data on a schedule kept in shared preferences, and keeps a store map JSON
 * file in external storage. doWork runs a three-hourly step (version check, then banner download)
 * and a daily step (region download, then push-token refresh). If the network drops between steps,
 * it stops with a failure and re-enables DataUpdateReceiver. After the steps, it restores the
 * store map file from assets when needed and reloads it on a background thread into
 * GlobalApplication's lists. If that file fails to parse, the asset copy replaces it unless the
 * local file has a newer mapVersion.
 */
package veldedex.seven.service;

import api.ApiClient;

import app.core2.AppLog;
import app.core2.ServiceItem;
import app.core2.StoreMapData;

import app.response.BannerResponse;
import app.response.StoreInfoResponse;
import app.response.UpdateResponse;

import app.store.StoreRepository;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import veldedex.seven.R;
import veldedex.seven.receiver.DataUpdateReceiver;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 定期更新主畫面與門市資料
 */
public class DataUpdateWorker extends Worker {

    private static final String TAG = DataUpdateWorker.class.getSimpleName();

    /**
     * Shared by checkAppUpdate, downloadHomeFeed and downloadLocations within one worker run.
     */
    private final ApiClient apiClient = new ApiClient("01");
    public DataUpdateWorker(final Context context, final WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Replaces GlobalApplication.itemList with the parsed stores and nameList with the services
     * that have an icon. Malformed JSON calls copyAssetStoreMap, which rewrites the file but does
     * not parse it here, so the lists change only on a later refresh. Other exceptions, such as a
     * null parse result, are only printed.
     */
    public static void parseStoreMap(String storeMapJson) {
        try {
            Gson gson = new Gson();
            StoreMapData storeMapData = gson.fromJson(storeMapJson, StoreMapData.class);
            GlobalApplication.itemList = storeMapData.stores;
            GlobalApplication.nameList = filterBanners(storeMapData.services);

        } catch (JsonSyntaxException e) {
            // JSON 解析失敗時改用 assets 內的 StoreMap
            copyAssetStoreMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查是否需要更新 App
     */
    private void checkAppUpdate(Context context, SharedPreferences.Editor editor) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String currentVersionName = pkgInfo.versionName;

            // Sends the installed versionName to the server. A non-empty notification text in the
            // reply is what triggers the update notice below.
            UpdateResponse response = apiClient.checkVersion(currentVersionName);
            if (response.isSuccess()) {

                if (!response.getNotification().isEmpty()) {
                    String updateUrl     = response.getUrl();
                    Intent openUpdateUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    // The tap opens the update URL in a browser or viewer. FLAG_ONE_SHOT lets the
                    // PendingIntent be used only once.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openUpdateUrl, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContentText(response.getNotification())
                            .setContentTitle(context.getString(R.string.app_title))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setTicker(response.getNotification());

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed ID makes each new update notice replace the previous one instead of
                    // adding another.
                    final int versionUpdateId = 100;
                    manager.notify(versionUpdateId, builder.build());

                    // These go into the editor passed in from doWork. They are only written when
                    // doWork calls apply in its finally block.
                    editor.putString("UPDATE_URL", updateUrl);
                    editor.putString("APP_UPDATE_TEXT", response.getNotification());

                }

            } else {
                AppLog.logDebug(TAG, "WebService error: " + response.getMessage());

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Returns a new list in the same order, keeping only items whose iconD is non-empty. For
     * example, items with iconD "a", "" and "b" give a list of the first and third.
     */
    private static List<ServiceItem> filterBanners(List<ServiceItem> items) {
        List<ServiceItem> banners = new ArrayList<>();
        for (ServiceItem serviceItem : items) {
            // 略過沒有圖示的項目
            if (serviceItem.iconD.length() == 0)
                continue;

            banners.add(serviceItem);
        }
        return banners;
    }

    private void downloadHomeFeed() {
        BannerResponse response = apiClient.queryBanners();
        // On success the stored banners are cleared and then refilled. On failure, placeholder
        // banners are inserted without clearing first.
        if (response.isSuccess()) {
            AppLog.logDebug(TAG, "banners count: " + response.getBanners().size());
            StoreRepository.clearBanners();
            StoreRepository.insertBanners(response.getBanners());
        } else {
            StoreRepository.insertPlaceholderBanners();
            AppLog.logDebug(TAG, "WebService error: " + response.getMessage());
        }
    }

    /**
     * 下載各縣市門市所在位置
     */
    private void downloadLocations() {
        StoreInfoResponse response = apiClient.queryRegions();
        if (response.isSuccess()) {

            // An empty region array is ignored, so a successful but empty reply leaves the stored
            // regions in place.
            if (response.getStoreInfos().length > 0) {
                StoreRepository.clearRegions();

                StoreRepository.insertRegions(response.getStoreInfos());
            }

        } else {
            AppLog.logDebug(TAG, "WebService error: " + response.getMessage());
        }

    }

    /**
     * 比較本地 StoreMap 與 Assets 的版本
     * @return true 如果本地版本比 Assets 新
     */
    private static boolean isLocalStoreMapNewer() {
        String localStoreMapVer = null;
        String assetStoreMapVer = null;
        
        // 1. 讀取本地檔案的版本號碼
        try {
            // Reads the whole local file and keeps only mapVersion. A missing file, read error or
            // parse error leaves localStoreMapVer null, which makes the method return false.
            String lClientFullPath = GlobalApplication.externalFilesPath + "rwStoreMapFile.json";
            File lClientFile = new File(lClientFullPath);
            if (lClientFile.exists()) {
                BufferedReader lClientReader = new BufferedReader(new FileReader(lClientFile));
                StringBuilder lClientText = new StringBuilder();
                String lStrTmp;
                while ((lStrTmp = lClientReader.readLine()) != null) {
                    lClientText.append(lStrTmp);
                }
                lClientReader.close();
                
                Gson gson = new Gson();
                StoreMapData storeMapData = gson.fromJson(lClientText.toString(), StoreMapData.class);
                if (storeMapData != null) {
                    localStoreMapVer = storeMapData.mapVersion;
                }
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, "讀取 Local StoreMap 版本失敗: " + e.getMessage());
        }
        
        // 2. 讀取 Assets 的版本號碼
        try {
            // Reads the bundled asset the same way. Any failure leaves assetStoreMapVer null and
            // the result false.
            InputStream lAssetsIS = GlobalApplication.getAppContext().getAssets().open("StoreMap2_20260331.json");
            BufferedReader lAssetsReader = new BufferedReader(new InputStreamReader(lAssetsIS));
            StringBuilder lAssetsText = new StringBuilder();
            String lStrTmp;
            while ((lStrTmp = lAssetsReader.readLine()) != null) {
                lAssetsText.append(lStrTmp);
            }
            lAssetsReader.close();
            lAssetsIS.close();
            
            Gson gson = new Gson();
            StoreMapData storeMapData = gson.fromJson(lAssetsText.toString(), StoreMapData.class);
            if (storeMapData != null) {
                assetStoreMapVer = storeMapData.mapVersion;
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, "讀取 Assets StoreMap 版本失敗: " + e.getMessage());
        }
        
        // 3. 先比長度，再以文字比較版本號碼
        if (localStoreMapVer != null && assetStoreMapVer != null) {
            // 如果本地版本號碼 > Assets 版本號碼，說明本地檔案較新，不需要更新
            boolean isLocalNewer = localStoreMapVer.length() != assetStoreMapVer.length()
                    ? localStoreMapVer.length() > assetStoreMapVer.length()
                    : localStoreMapVer.compareTo(assetStoreMapVer) > 0;
            // Longer version strings sort later; equal lengths compare character-wise: "105" vs
            // "104" gives true, equal strings give false, and "99" vs "100" gives false.
            return isLocalNewer;
        }
        
        // 無法取得版本號碼時返回 false
        AppLog.logDebug(TAG, "無法取得版本資訊, localStoreMapVer=" + localStoreMapVer + ", assetStoreMapVer=" + assetStoreMapVer);
        // False makes copyAssetStoreMap overwrite the local file with the asset copy.
        return false;
    }

    /**
     * 從 external storage 重新載入 StoreMap 到記憶體。
     * 在背景執行緒執行，不阻塞 UI。
     */
    public static void refreshStoreMap() {
        // Fire-and-forget form: the reload starts and returns at once, with no callback.
        refreshStoreMapAsync(null);
    }

    /**
     * StoreMap 更新完成的回呼介面
     */
    public interface UpdateListener {
        void onComplete();
    }

    /**
     * 從 external storage 重新載入 StoreMap 到記憶體。
     * 在背景執行緒讀取並解析，完成後在主執行緒呼叫回呼。
     * @param listener 更新完成後的回呼（可為 null）
     */
    public static void refreshStoreMapAsync(UpdateListener listener) {
        // Each call gets its own single-thread executor. Calling shutdown right after execute lets
        // the queued task finish and then ends the thread. Separate calls do not share a thread,
        // so two reloads may parse at the same time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // If the file cannot be read, this stays empty and is still passed to parseStoreMap.
            // The listener is called either way.
            String storeMapJson = "";
            try {
                String lClientFullPath = GlobalApplication.externalFilesPath + "rwStoreMapFile.json";
                try (BufferedReader fileReader = new BufferedReader(new FileReader(lClientFullPath))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = fileReader.readLine()) != null) {
                        // The newline keeps line breaks from the file; JSON parsing ignores them.
                        stringBuilder.append(line).append("\n");
                    }
                    storeMapJson = stringBuilder.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            parseStoreMap(storeMapJson);

            // 回到主執行緒呼叫回呼
            if (listener != null) {
                // Posted to the main looper, so onComplete runs on the UI thread after
                // parseStoreMap has returned.
                mainHandler.post(listener::onComplete);
            }
        });
        executor.shutdown();
    }

    /**
     * Keeps the local file only when isLocalStoreMapNewer returns true. Otherwise it deletes
     * the file and writes the asset copy in 1024-byte chunks. Also runs after a JSON parse
     * failure.
     */
    private static void copyAssetStoreMap() {
        // 本地檔案較新時保留，否則以 assets 內的 StoreMap 覆蓋
        try {
            String lClientFullPath = GlobalApplication.externalFilesPath + "rwStoreMapFile.json";

            File lClientFile = new File(lClientFullPath);

            // An existing file is kept only when its mapVersion is newer than the asset's. For
            // example, local "105" against asset "104" returns here. Equal versions fall through
            // and are overwritten.
            if (lClientFile.exists()) {
                if (isLocalStoreMapNewer()) {
                    return;
                }
                boolean isDeleted = lClientFile.delete();
                AppLog.logDebug(TAG, isDeleted);
            }

            InputStream lAssetsIS = GlobalApplication.getAppContext().getAssets().open("StoreMap2_20260331.json");
            // Writes to the same path that refreshStoreMapAsync and isLocalStoreMapNewer read. If
            // the asset fails to open, the deleted file is not recreated.
            OutputStream lClientOS = new FileOutputStream(lClientFile);

            // Copies in 1024-byte chunks. Only the count returned by each read is written, so the
            // last partial chunk adds no extra bytes.
            byte[] buffer = new byte[1024];
            int read;
            while((read = lAssetsIS.read(buffer)) != -1){
                lClientOS.write(buffer, 0, read);
            }

            lAssetsIS.close();
            lClientOS.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLog.logVerbose(TAG, "doWork");

        Context context = getApplicationContext();
        // One timestamp is used for every check in this run. The same value is stored as
        // GENERAL_UPDATE.
        long now = System.currentTimeMillis();
        // Changes from this method and from checkAppUpdate build up here. They are written once in
        // the finally block, even when the run fails.
        SharedPreferences.Editor editor = StoreRepository.getPrefs().edit();

        try {
            Calendar cal = Calendar.getInstance();

            cal.setTimeInMillis(StoreRepository.getPrefs().getLong("STRONG_UPDATE", Long.MIN_VALUE));
            cal.add(Calendar.MINUTE, 30);

            // 每 3 小時更新首頁資訊
            cal.setTimeInMillis(StoreRepository.getPrefs().getLong("GENERAL_UPDATE", Long.MIN_VALUE));
            // The general step is due three hours after the last recorded run. For example, a
            // stored 09:00 gives 12:00, so a run at 12:05 proceeds and one at 11:00 skips.
            cal.add(Calendar.HOUR_OF_DAY, 3);

            if (cal.getTimeInMillis() < now) {
                AppLog.logInfo(TAG, "PREF_KEY_GENERAL_UPDATE");

                // Connectivity is checked before each network step. A loss throws
                // UnsupportedOperationException, which jumps to the catch block and skips every
                // later step, including the store map work after the try.
                if (! AppUtils.isNetworkConnected())
                    throw new UnsupportedOperationException("checkForAppUpdate canceled");

                // 檢查更新
                checkAppUpdate(context, editor);

                if (! AppUtils.isNetworkConnected())
                    throw new UnsupportedOperationException("downloadHomeFeed canceled");

                // 下載首頁與廣告看板資訊
                downloadHomeFeed();

                // 下載完成後才更新 preference 紀錄
                editor.putLong("GENERAL_UPDATE", now);
            }

            // DAILY_UPDATE holds the next due time itself, not the last run time, so it is
            // compared with now without adding an interval.
            cal.setTimeInMillis(StoreRepository.getPrefs().getLong("DAILY_UPDATE", Long.MIN_VALUE));

            // 更新動作每日執行一次
            if (cal.getTimeInMillis() < now) {
                AppLog.logInfo(TAG, "PREF_KEY_DAILY_UPDATE");

                if (! AppUtils.isNetworkConnected())
                    throw new UnsupportedOperationException("downloadLocations canceled");

                // 下載各縣市門市所在位置
                downloadLocations();

                if (! AppUtils.isNetworkConnected())
                    throw new UnsupportedOperationException("updateGcmPushToken canceled");

                // 更新推播通知 token
                MyRefreshTokenJob.enqueueWork(context, new Intent());

                // 下次更新時間：隔天 11:00
                Calendar nextUpdate = Calendar.getInstance();
                int currentYear  = nextUpdate.get(Calendar.YEAR);
                int currentMonth = nextUpdate.get(Calendar.MONTH);
                int currentDay   = nextUpdate.get(Calendar.DAY_OF_MONTH);

                // Day + 1 can exceed the month's length. The lenient Calendar rolls it over, so a
                // run on 31 January gives 1 February at 11:00.
                nextUpdate.set(currentYear, currentMonth, currentDay + 1, 11, 0);
                nextUpdate.set(Calendar.MILLISECOND, 0);
                editor.putLong("DAILY_UPDATE", nextUpdate.getTimeInMillis());
            }

        } catch (UnsupportedOperationException e) {
            // no network: re-enable the receiver to run the update again when connectivity returns
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, DataUpdateReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            // Timestamps already put before the throw are still saved by the finally block. For
            // example, a drop before downloadLocations still records GENERAL_UPDATE.
            return ListenableWorker.Result.failure();

        } finally {
            // 儲存更新紀錄
            editor.apply();
        }

        // 檢查是否需要複製新的 StoreMap
        if (StoreRepository.updateBaseStoreVersion())
            copyAssetStoreMap();

        // 客戶端 StoreMap 是否存在
        if ( ! StoreRepository.hasStoreMapFile())
            copyAssetStoreMap();

        // 重新載入更新後 StoreMap
        refreshStoreMap();

        return ListenableWorker.Result.success();
    }

}
