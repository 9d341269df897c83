/*
 * An IntentService whose onDestroy cancels the NecController held in necClient, when one is set
 * and still running, before the base class shuts down.
 */
package veldedex.seven.service;

import android.app.IntentService;
import android.content.Intent;

import veldedex.seven.common.nec.NecController;

public class NecBeaconUpdateService extends IntentService {
    private NecController necClient;

    public NecBeaconUpdateService() {
        super("NecBeaconUpdateService");
    }

    @Override
    public void onDestroy() {
        if (necClient != null) {
            if (necClient.isRunning())
                necClient.cancelOperation();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
