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
import android.support.v4.app.ab;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.common.nec.NecClient;
import veldedex.seven.common.nec.model.NecRequest;
import veldedex.seven.common.nec.model.NecResponse;
import veldedex.seven.common.nec.model.item.NecItem;
import veldedex.seven.data.AppStorage;
import veldedex.seven.utils.LogUtils;
import veldedex.seven.utils.NetworkUtils;

/**
 * Fetches coupons for the coordinates passed in EXTRA_LATITUDE/EXTRA_LONGITUDE, stores them with
 * read flags, and posts a notification that opens MainActivity with EXTRA_ACTION_PAGE 7.
 */
public class NecAreaUpdateService extends IntentService {
    private String logTag = NecAreaUpdateService.class.getSimpleName();
    private NecClient necClient;

    public NecAreaUpdateService() {
        super("NecAreaUpdateService");
    }

    @Override
    public void onDestroy() {
        if (necClient != null) {
            if (necClient.isOpen())
                necClient.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug(logTag, "NecAreaUpdateService onHandleIntent");

        // Stays null if the package lookup fails. The request is still built with the null value.
        String appVersion = null;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NecRequest necRequest = new NecRequest(appVersion, Build.DEVICE, Build.VERSION.RELEASE);
        // Created for each intent handled. onDestroy closes it if it is still open.
        necClient = new NecClient(AppStorage.getPreferences().getString("NEC_SESSION_ID", null), necRequest);

        // -1 marks a missing coordinate, so a real latitude or longitude of exactly -1 also skips
        // the lookup.
        double latitude = intent.getDoubleExtra("EXTRA_LATITUDE", -1);
        double longitude = intent.getDoubleExtra("EXTRA_LONGITUDE", -1);

        if (NetworkUtils.isConnected() && latitude != -1 && longitude != -1)
            notifyAreaCoupons(latitude, longitude);
    }

    private void notifyAreaCoupons(double latitude, double longitude) {
        NecResponse webResponse = necClient.searchArea(1, latitude, longitude, 1000, null, 1, -1, -1, -1);

        if (webResponse.isSuccess() && webResponse != null && webResponse.getItems() != null) {
            String[] userReadCoupons = AppStorage.getReadCouponIds();
            final NecItem[] responseItems = webResponse.getItems();

            // mark coupons the user has already read
            if (userReadCoupons != null)
                for (String couponId : userReadCoupons)
                    for (NecItem necItem : responseItems)
                        if (couponId.equals(necItem.getId())) {
                            necItem.setRead(true);
                            // Each read id marks at most the first matching item. The cost is read
                            // ids × items.
                            break;
                        }

            // An empty result keeps the stored area coupons, posts nothing, and leaves
            // NEC_AREA_UPDATE unchanged.
            if (responseItems.length > 0) {
                AppStorage.clearAreaCoupons();
                AppStorage.saveAreaCoupons(responseItems);

                Intent intentGeofence = new Intent(this, MainActivity.class);
                intentGeofence.putExtra("EXTRA_ACTION_PAGE", 7);
                intentGeofence.putExtra("EXTRA_LATITUDE", latitude);
                intentGeofence.putExtra("EXTRA_LONGITUDE", longitude);

                final String text = getString(R.string.area_coupon_notification);
                // The fixed request code 102 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // refreshes its extras to the latest coordinates. Notification id 102 replaces the
                // previous notice.
                final PendingIntent pendingIntentGeofence = PendingIntent.getActivity(this, 102, intentGeofence, PendingIntent.FLAG_UPDATE_CURRENT);

                final ab.c notificationBuilder = new ab.c(this)
                        .a(true)
                        .a(pendingIntentGeofence)
                        .b(text)
                        .a((CharSequence) getString(R.string.app_name))
                        .a(R.drawable.logo_statusbar)
                        .a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .c(text);

                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(102, notificationBuilder.a());

                // Recorded only when coupons were actually saved.
                AppStorage.getPreferences().edit().putLong("NEC_AREA_UPDATE", System.currentTimeMillis()).apply();
            }
        } else {
            LogUtils.info(logTag, "WebService error: " + webResponse.getError());
        }
    }
}
