package veldedex.seven.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import veldedex.seven.service.DataUpdateService;
import veldedex.seven.utils.LogUtils;
import veldedex.seven.utils.NetworkUtils;

/**
 * Starts DataUpdateService on a connectivity change, but only once a connection is actually up.
 */
public class DataUpdateReceiver extends BroadcastReceiver {
    private String logTag = DataUpdateReceiver.class.getSimpleName();

    public DataUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.debug(logTag, "DataUpdateReceiver onReceive");

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && NetworkUtils.isConnected()) {
            context.startService(new Intent(context, DataUpdateService.class));

            // Disables itself after starting the service. DataUpdateService re-enables it when a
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
