package veldedex.seven.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import veldedex.seven.data.AppStorage;
import veldedex.seven.model.StoreInfo;
import veldedex.seven.utils.LogUtils;
import veldedex.seven.utils.StoreSync;

/**
 * After boot completes, re-syncs every saved store through StoreSync.
 */
public class SystemRebootReceiver extends BroadcastReceiver {
    private String logTag = SystemRebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogUtils.debug(logTag, "SystemRebootReceiver onReceive");

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            new RebootSyncTask().execute();
        }
    }

    /**
     * Reads the stores in the background, then syncs each one in onPostExecute on the main thread.
     */
    private class RebootSyncTask extends AsyncTask<Void, Void, StoreInfo[]> {

        @Override
        protected StoreInfo[] doInBackground(Void... params) {
            StoreInfo[] stores = loadStores(params);
            return stores;
        }

        @Override
        protected void onPostExecute(StoreInfo[] storeInfos) {
            saveStores(storeInfos);
        }

        protected StoreInfo[] loadStores(Void... params) {
            return AppStorage.getStoreInfos();
        }

        protected void saveStores(StoreInfo[] storeInfos) {
            // A null array from storage means there is nothing to sync.
            if (storeInfos != null)
                for (StoreInfo storeInfo : storeInfos)
                    StoreSync.sync(storeInfo);
        }
    }

}
