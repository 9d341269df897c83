/*
 * Each start intent is handled on the IntentService worker thread. It builds a DeviceInfo from the
 * app version and build fields, creates a NecController with the saved session id, and calls
 * notifyAreaCoupons only when the network is up and both coordinates are present.
 * notifyAreaCoupons merges the favourite ids from DataController into the response before
 * replacing the stored set and recording NEC_AREA_UPDATE.
 */
package veldedex.seven.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import app.core2.AppLog;
import veldedex.seven.common.nec.NecController;
import veldedex.seven.common.nec.model.DeviceInfo;
import veldedex.seven.common.nec.model.NecStoreResponse;
import veldedex.seven.common.nec.model.pojo.NecStoreDetail;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.AppUtils;

/**
 * Fetches the stores with coupons around the coordinates passed in EXTRA_LATITUDE/EXTRA_LONGITUDE,
 * stores them with favourite flags, and posts a notification that opens MainActivity with EXTRA_ACTION_PAGE 7.
 */
public class NecAreaUpdateService extends IntentService {
    private String logTag = NecAreaUpdateService.class.getSimpleName();
    /**
     * Built anew for each intent in onHandleIntent and kept in this field so onDestroy can cancel
     * a query that is still running.
     */
    private NecController necClient;

    public NecAreaUpdateService() {
        super("NecAreaUpdateService");
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed before any intent was handled.
        if (necClient != null) {
            if (necClient.isRunning())
                necClient.cancelOperation();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.logDebug(logTag, "NecAreaUpdateService onHandleIntent");

        // Stays null when the package lookup fails, and DeviceInfo then gets a null version.
        String appVersion = null;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DeviceInfo necRequest = new DeviceInfo(appVersion, Build.DEVICE, Build.VERSION.RELEASE);
        // Uses the saved NEC_SESSION_ID, or null when none is stored.
        necClient = new NecController(DataController.getPreference().getString("NEC_SESSION_ID", null), necRequest);

        // -1 marks a missing coordinate. A real value of exactly -1 is also treated as missing,
        // and the query is then skipped.
        double latitude = intent.getDoubleExtra("EXTRA_LATITUDE", -1);
        double longitude = intent.getDoubleExtra("EXTRA_LONGITUDE", -1);

        if (AppUtils.isNetworkConnected() && latitude != -1 && longitude != -1)
            notifyAreaCoupons(latitude, longitude);
    }

    private void notifyAreaCoupons(double latitude, double longitude) {
        // Only the coordinates vary between calls; every other argument is fixed.
        NecStoreResponse webResponse = necClient.queryStores(1, latitude, longitude, 1000, null, 1, -1, -1, -1);

        // A null response, a failed one or a null store array all go to the log line below. A
        // successful empty array does not.
        if (webResponse != null && webResponse.isSuccess() && webResponse.getStores() != null) {
            String[] userReadCoupons = DataController.queryFavoriteStoresId();
            final NecStoreDetail[] responseItems = webResponse.getStores();

            // mark the stores the user keeps as favourites
            if (userReadCoupons != null)
                for (String couponId : userReadCoupons)
                    for (NecStoreDetail necItem : responseItems)
                        if (couponId.equals(necItem.getId())) {
                            necItem.setFavorite(true);
                            // Each favourite id marks at most the first matching item. The cost is
                            // favourite ids × items.
                            break;
                        }

            // With an empty array nothing is replaced, no notification is posted and
            // NEC_AREA_UPDATE is not touched.
            if (responseItems.length > 0) {
                // Deleting and then inserting replaces the whole stored set, so stores missing
                // from this response are dropped.
                DataController.deleteNecStores();
                DataController.insertNecStores(responseItems);

                Intent intentGeofence = new Intent(this, MainActivity.class);
                intentGeofence.putExtra("EXTRA_ACTION_PAGE", 7);
                intentGeofence.putExtra("EXTRA_LATITUDE", latitude);
                intentGeofence.putExtra("EXTRA_LONGITUDE", longitude);

                final String text = getString(R.string.area_coupon_notification);
                // Request code 102 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // overwrites its extras, so a tap opens the page with the latest coordinates.
                final PendingIntent pendingIntentGeofence = PendingIntent.getActivity(this, 102, intentGeofence, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntentGeofence)
                        .setContentText(text)
                        .setContentTitle((CharSequence) getString(R.string.app_name))
                        .setSmallIcon(R.drawable.logo_statusbar)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setTicker(text);

                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 102 without a tag replaces the previous area notification.
                notificationManager.notify(102, notificationBuilder.build());

                DataController.getPreference().edit().putLong("NEC_AREA_UPDATE", System.currentTimeMillis()).apply();
            }
        } else {
            AppLog.logInfo(logTag, "WebService error: " + (webResponse != null ? webResponse.getMessage() : null));
        }
    }
}
