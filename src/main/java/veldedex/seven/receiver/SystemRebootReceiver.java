package veldedex.seven.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.core2.AppLog;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.My7Note;
import veldedex.seven.utils.SevenAlarmManager;

/**
 * After boot completes, schedules the reminder of every saved note again (alarms do not survive a
 * reboot).
 */
public class SystemRebootReceiver extends BroadcastReceiver {
    private String logTag = SystemRebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        AppLog.logDebug(logTag, "SystemRebootReceiver onReceive");

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            new RebootSyncTask().execute();
        }
    }

    /**
     * Reads the notes in the background, then schedules each one in onPostExecute on the main thread.
     */
    private class RebootSyncTask extends AsyncTask<Void, Void, My7Note[]> {

        @Override
        protected My7Note[] doInBackground(Void... params) {
            My7Note[] stores = loadStores(params);
            return stores;
        }

        @Override
        protected void onPostExecute(My7Note[] storeInfos) {
            saveStores(storeInfos);
        }

        protected My7Note[] loadStores(Void... params) {
            return DataController.queryMy7Notes();
        }

        protected void saveStores(My7Note[] storeInfos) {
            // A null array from storage means there is nothing to sync.
            if (storeInfos != null)
                for (My7Note storeInfo : storeInfos)
                    SevenAlarmManager.addReminder(storeInfo);
        }
    }

}
