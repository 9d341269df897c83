package veldedex.seven.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core2.AppLog;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AppUtils;

/**
 * Enqueues DataUpdateWorker on a connectivity change, but only once a connection is actually up.
 */
public class DataUpdateReceiver extends BroadcastReceiver {
    private String logTag = DataUpdateReceiver.class.getSimpleName();

    public DataUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.logDebug(logTag, "DataUpdateReceiver onReceive");

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && AppUtils.isNetworkConnected()) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DataUpdateWorker.class));

            // Disables itself after enqueueing the update. DataUpdateWorker re-enables it when a
            // step is cancelled for lack of network, so a retry waits for the next connectivity
            // change. DONT_KILL_APP keeps the running process alive.
            ComponentName updateReceiver = new ComponentName(context, DataUpdateReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            packageManager.setComponentEnabledSetting(updateReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
