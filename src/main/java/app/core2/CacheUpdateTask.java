package app.core2;

import android.os.AsyncTask;

import veldedex.seven.service.DataUpdateWorker;

/**
 * Reloads the store-map cache (GlobalApplication.itemList/nameList) from the local store-map file
 * through DataUpdateWorker.refreshStoreMapAsync, then calls the listener on the main thread.
 */
public class CacheUpdateTask extends AsyncTask<Void, Void, Void> {

    public interface CacheUpdateListener {
        void onFinished();
    }

    private final CacheUpdateListener listener;

    public CacheUpdateTask(CacheUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DataUpdateWorker.refreshStoreMapAsync(listener == null ? null : listener::onFinished);
        return null;
    }
}
