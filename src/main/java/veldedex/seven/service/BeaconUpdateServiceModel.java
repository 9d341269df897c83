/*
 * Synchronizes beacon data from a web service into local storage. downloadBeaconConfig fetches the
 * config for a group and replaces the stored config. downloadBeaconList fetches beacons changed
 * since a saved timestamp; on first run it replaces the whole stored list, and afterwards it
 * applies per-beacon changes. getBeaconLastUpdateTime reads that timestamp from preferences with a
 * fixed first-run default. A successful list download overwrites the timestamp with the server's
 * update time, so later calls become incremental.
 */
package veldedex.seven.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import veldedex.seven.common.BeaconWebController;
import veldedex.seven.common.model.beacon.BeaconBaseResponse;
import veldedex.seven.common.model.beacon.BeaconConfigResponse;
import veldedex.seven.common.model.beacon.BeaconList;
import veldedex.seven.common.model.beacon.BeaconListResponse;
import veldedex.seven.common.model.beacon.Config;
import veldedex.seven.controller.BeaconDataController;
import veldedex.seven.controller.DataController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BeaconUpdateServiceModel {

    private final Context context;
    private BeaconWebController beaconWebController;

    public BeaconUpdateServiceModel(Context context, BeaconWebController beaconWebController) {
        this.context = context;
        this.beaconWebController = beaconWebController;
    }

    public String getBeaconLastUpdateTime(SharedPreferences prefs) {
        // The default below is the same sentinel that downloadBeaconList checks to decide on a
        // full replace, so both literals must stay equal.
        String value = prefs.getString("last_update_time", null);
        if (value == null) {
            // 第一次更新
            value = "20160101000000";
        }
        return value;
    }

    public boolean downloadBeaconConfig(final String beaconGroupId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("group_id", beaconGroupId);
        // The response is cast to BeaconConfigResponse below, so beaconConfig must return that
        // subtype.
        BeaconBaseResponse response = beaconWebController.beaconConfig(params);
        // isSuccess covers the call itself; the status must also equal "s", in any letter case,
        // before anything is stored. The method returns isSuccess alone, so a reply with another
        // status still returns true while changing nothing.
        if (response.isSuccess()) {
            if (((BeaconConfigResponse) response).getStatus().toLowerCase().equals("s")) {
                Log.e("testing", "config size: " + ((BeaconConfigResponse) response).getConfig().size());
                int size = ((BeaconConfigResponse) response).getConfig().size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        Log.e("testing", ((Config) ((BeaconConfigResponse) response).getConfig().get(i)).getGroupId());
                    }
                    // Old rows are deleted only when the new config is non-empty, so an empty
                    // reply keeps the stored config; either way the flag below is set.
                    BeaconDataController.deleteBeaconConfig();
                    int insertCount = BeaconDataController.insertBeaconConfig(((BeaconConfigResponse) response).getConfig());
                    Log.e("testing", "config insert result: " + insertCount);
                }

                SharedPreferences prefs = DataController.getPreference();
                // commit writes synchronously, so the flag is persisted before the method returns.
                prefs.edit().putBoolean("beacon_is_config", true).commit();
            }
        }
        return response.isSuccess();
    }

    public boolean downloadBeaconList(final String beaconLastUpdateTime) {
        HashMap<String, String> params = new HashMap<>();
        params.put("beacon_update_time", beaconLastUpdateTime);
        BeaconBaseResponse response = beaconWebController.beaconList(params);
        if (response.isSuccess()) {
            if (((BeaconListResponse)response).getStatus().toLowerCase().equals("s")) {
                int size = ((BeaconListResponse) response).getBeaconList().size();
                if (size > 0) {
                    // Only the first-run default triggers a delete-then-insert of the full list;
                    // the bootstrap broadcast goes out only if at least one row was inserted.
                    if (beaconLastUpdateTime.equals("20160101000000")) {
                        BeaconDataController.deleteBeaconList();
                        int result = BeaconDataController.insertBeaconList(((BeaconListResponse) response).getBeaconList());
                        Log.e("testing", "list insert result: " + result);

                        if (result > 0) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_BEACON_BOOTSTRAP"));
                        }
                    } else {

                        updateBeaconList(((BeaconListResponse) response).getBeaconList());
                    }
                }

                SharedPreferences.Editor prefs = DataController.getPreference().edit();
                // Saves the server's update time, not the local clock, so the next request asks
                // for changes since the server's own mark; it is saved even when the returned list
                // is empty.
                prefs.putString("last_update_time", ((BeaconListResponse) response).getUpdateTime()).commit();
            }
        }
        return response.isSuccess();
    }

    public void updateBeaconList(List<BeaconList> beaconList) {
        for (int i = 0; i < beaconList.size(); i++) {
            final BeaconList beacon = beaconList.get(i);
            // Status "1" is an upsert: it updates via updateBeaconListBySn and inserts when no row
            // matched. Status "2" deletes the beacon, and any other status is skipped.
            if (beacon.getBeaconStatus().equals("1")) {
                int result = BeaconDataController.updateBeaconListBySn(beacon);
                if (result > 0) {
                    Log.e("testing", "beacon update exist");
                } else {
                    Log.e("testing", "insert success: " + (BeaconDataController.insertBeaconList(beacon) != null));
                }
            } else if (beacon.getBeaconStatus().equals("2")) {
                BeaconDataController.deleteBeaconList(beacon);
            }
        }
    }

    public boolean isTodayUpdate(String beacon_update_time_by_normal_update) {
        String nowDay = getNowDay();
        // Compares the exact string against today's yyyyMMdd, so the argument must use the same
        // eight-digit form with no time part.
        return nowDay.equals(beacon_update_time_by_normal_update);
    }

    public String getNowDay() {
        long nowTime = System.currentTimeMillis();
        String dFormat = "yyyyMMdd";
        // The default locale and the device time zone decide the digits, so the same instant can
        // give different days on devices in different zones.
        DateFormat dateFormat = new SimpleDateFormat(dFormat, Locale.getDefault());
        Date date = new Date(nowTime);
        String nowDate = dateFormat.format(date);
        return nowDate;
    }
}
