/*
 * Stores and reads beacon-marketing data in three tables: the beacon list, coupons and per-group
 * config. Writes go through the app's ContentResolver at each table's URI and return row counts or
 * the new row's URI. Reads open the readable database from DatabaseHelper and query the tables by
 * name, then map cursor columns to model objects through the BeaconDataConst indexes. Every read
 * closes its cursor in finally and reports failure as null or false instead of throwing. The
 * last-update column is written as "0" on insert and on reset, and as a getTimeSpen stamp by
 * updateBeaconListUpdateTime.
 */
package veldedex.seven.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.core2.DatabaseHelper;
import veldedex.seven.common.model.beacon.BeaconList;
import veldedex.seven.common.model.beacon.BeaconListWithTime;
import veldedex.seven.common.model.beacon.Config;
import veldedex.seven.common.model.beacon.CouponInfo;
import veldedex.seven.config.DatabaseContract.BeaconConfigTable;
import veldedex.seven.config.DatabaseContract.BeaconCouponTable;
import veldedex.seven.config.DatabaseContract.BeaconListTable;
import veldedex.seven.utils.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * All members are static. Implementing BeaconDataConst lets the read methods use the INDEX_
 * constants unqualified, and those positions only hold while they follow the order of each table's
 * COLUMNS array.
 */
public class BeaconDataController implements BeaconDataConst{

    //新增設定檔
    public static int insertBeaconConfig(List<Config> config) {

        // Builds one ContentValues per Config, sized to the list, and sends them all in a single
        // bulkInsert. The result is the provider's count of inserted rows, and an empty list sends
        // a zero-length array.
        ContentValues[] values = new ContentValues[config.size()];

        for (int i = 0; i < config.size(); i++) {
            values[i] = new ContentValues();
            Config c = config.get(i);
            values[i].put("_group_id", c.getGroupId());
            values[i].put("_push_time_spend", c.getPushTimeSpen());
            values[i].put("_suspend_push_start_time", c.getSuspendPushStartTime());
            values[i].put("_suspend_push_end_time", c.getSuspendPushEndTime());
            values[i].put("_coupon_picture_url", c.getCouponPictureUrl());
        }

        int rowAffect = GlobalApplication.getAppContext().getContentResolver().bulkInsert(
                BeaconConfigTable.buildUri(), values);

        return rowAffect;
    }

    //刪除所有設定檔
    public static int deleteBeaconConfig() {
        // A null selection and null arguments match every row, so this clears the whole config
        // table, the same delete deleteAllBeaconConfig issues.
        return GlobalApplication.getAppContext().getContentResolver().delete(BeaconConfigTable
                .buildUri(), null, null);
    }

    //刪除優惠券內容
    public static int deleteBeaconCoupon(String couponID, String snNo) {


        // A row is removed only when both the coupon id and the serial number match. The two ?
        // placeholders are bound in order from selectionArgs instead of being concatenated into
        // the SQL text.
        final String WHERE_SQL = "_coupon_id =?" + "AND " +
                "_sn_no =?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = couponID;
        selectionArgs[1] = snNo;

        return GlobalApplication.getAppContext().getContentResolver().delete(
                BeaconCouponTable.buildUri(), WHERE_SQL, selectionArgs);
    }

    //建立並且新增beacon資料
    public static int insertBeaconList(List<BeaconList> model) {
        // Same pattern as the config insert: one ContentValues per BeaconList, then one bulkInsert
        // whose inserted-row count is returned.
        ContentValues[] values = new ContentValues[model.size()];

        for (int i = 0; i < model.size(); i++) {
            values[i] = new ContentValues();
            BeaconList beaconList = model.get(i);
            values[i].put("_sn", beaconList.getSn());
            values[i].put("_group_id", beaconList.getGroupId());
            values[i].put("_store_id", beaconList.getStoreId());
            values[i].put("_beacon_major", beaconList.getBeaconMajor());
            values[i].put("_beacon_minor", beaconList.getBeaconMinor());
            values[i].put("_beacon_uuid", beaconList.getBeaconUuid());
            values[i].put("_beacon_status", beaconList.getBeaconStatus());
            // Every new row starts with last-update time "0", the value resetBeaconListUpdateTime
            // also writes; updateBeaconListUpdateTime later replaces it with a 14-digit stamp.
            values[i].put("_beacon_last_update_time", "0");
        }

        int rowAffect = GlobalApplication.getAppContext().getContentResolver().bulkInsert(
                BeaconListTable.buildUri(), values);

        return rowAffect;
    }

    /**
     * Single-row variant using the same column keys as the bulk insert. It returns the URI the
     * provider gives for the new row, so a column change has to be made in both methods.
     */
    public static Uri insertBeaconList(BeaconList beaconList){
        ContentValues values = new ContentValues();

        values.put("_sn", beaconList.getSn());
        values.put("_group_id", beaconList.getGroupId());
        values.put("_store_id", beaconList.getStoreId());
        values.put("_beacon_major", beaconList.getBeaconMajor());
        values.put("_beacon_minor", beaconList.getBeaconMinor());
        values.put("_beacon_uuid", beaconList.getBeaconUuid());
        values.put("_beacon_status", beaconList.getBeaconStatus());
        values.put("_beacon_last_update_time", "0");

        Uri uri;
        uri = GlobalApplication.getAppContext().getContentResolver().insert(
                BeaconListTable.buildUri(),values);
        return uri;
    }

    //刪除beacon所有資料
    public static int deleteBeaconList() {
        // Removes every beacon row regardless of status, with the same effect as
        // deleteAllBeaconList.
        return GlobalApplication.getAppContext().getContentResolver().delete(BeaconListTable
                .buildUri(), null, null);
    }

    //新增 Coupon 到資料庫
    public static int insertBeaconCoupons(List<CouponInfo> couponley) {
        // The coupon name key is "coupon_name" without the leading underscore the other keys
        // carry. Both coupon inserts use the same keys, and each must match the table's column
        // name exactly.
        ContentValues[] values = new ContentValues[couponley.size()];

        for (int i = 0; i < couponley.size(); i++) {
            values[i] = new ContentValues();
            CouponInfo couponInfo = couponley.get(i);
            values[i].put("_sn_no", couponInfo.getSnNo());
            values[i].put("_coupon_id", couponInfo.getCouponId());
            values[i].put("_notifi_message", couponInfo.getNotificationMessage());
            values[i].put("coupon_name", couponInfo.getCouponName());
            values[i].put("_coupon_action_date_s", couponInfo.getCouponActionDateS());
            values[i].put("_coupon_action_date_e", couponInfo.getCouponActionDateE());
            values[i].put("_coupon_description", couponInfo.getCouponDiscription());
            values[i].put("_coupon_alert_condition", couponInfo.getCouponAlertCondition());
            values[i].put("_coupon_more_url", couponInfo.getCouponSeeMoreUrl());
        }

        int rowAffect = GlobalApplication.getAppContext().getContentResolver().bulkInsert(
                BeaconCouponTable.buildUri(), values);

        return rowAffect;
    }

    //單個Coupon新增
    public static Uri insertBeaconCoupons(CouponInfo couponley) {
        // Single-coupon variant with the same keys as the bulk insert; it returns the new row's
        // URI from the provider.
        ContentValues value = new ContentValues();
        CouponInfo couponInfo = couponley;

        Uri uri;
        value.put("_sn_no", couponInfo.getSnNo());
        value.put("_coupon_id", couponInfo.getCouponId());
        value.put("_notifi_message", couponInfo.getNotificationMessage());
        value.put("coupon_name", couponInfo.getCouponName());
        value.put("_coupon_action_date_s", couponInfo.getCouponActionDateS());
        value.put("_coupon_action_date_e", couponInfo.getCouponActionDateE());
        value.put("_coupon_description", couponInfo.getCouponDiscription());
        value.put("_coupon_alert_condition", couponInfo.getCouponAlertCondition());
        value.put("_coupon_more_url", couponInfo.getCouponSeeMoreUrl());

        uri = GlobalApplication.getAppContext().getContentResolver().insert(
                BeaconCouponTable.buildUri(), value);

        return uri;
    }

    //取得現有beacon
    public static List<Region> getBeaconOfRegions() {
        // Collects one Region per distinct UUID in beacon_list. It returns null if anything fails
        // and an empty list if the table is empty.
        List<Region> arr = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();

            String[] columns = {"_beacon_uuid"};

            // The distinct flag with only the UUID column selected collapses beacons that share a
            // UUID. For example, three rows with one UUID and two with another give two regions.
            cursor = db.query(true, "beacon_list",
                    columns, null, null, null, null, null, null);
            arr = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // The UUID string doubles as the region's unique id. The null second and third
                // identifiers leave major and minor unconstrained, so the region covers every
                // beacon under that UUID. If Identifier.parse rejects a stored value, the catch
                // returns null for the whole list, not a partial one.
                Region text = new Region(cursor.getString(0), Identifier.parse
                        (cursor.getString(0)), null, null);
                arr.add(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing in finally releases the cursor on success and also when the catch returns
            // null.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arr;
    }

    //取得比對到的Beacon
    public static BeaconListWithTime getBeaconListByParams(String uuid, String major, String
            minor) {
        // Looks up an active beacon by its three identifiers and returns null when none matches or
        // the query fails.
        Cursor cursor = null;
        BeaconListWithTime listWithTime = null;
        try {
            String whereSql = "_beacon_uuid =?" + "AND " + "_beacon_major =?" + "AND "
                    + "_beacon_minor =?" + "AND " + "_beacon_status =?";
            // The fourth argument "1" equals BEACON_STATUS_EXIST, so rows holding the delete
            // status "2" are never returned here.
            String[] arr = {uuid, major, minor, "1"};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();
            // BeaconListTable.COLUMNS fixes the cursor's column order, and the INDEX_LIST_ and
            // INDEX_BEACON_ constants read by position, so the two must stay aligned.
            cursor = db.query(true, "beacon_list", BeaconListTable.COLUMNS,
                    whereSql, arr, null, null, null, null);
            // Each row overwrites listWithTime, so if several rows match, only the last one read
            // is returned.
            while (cursor.moveToNext()) {
                listWithTime = new BeaconListWithTime();
                BeaconList beaconList = new BeaconList();
                beaconList.setGroupId(cursor.getString(INDEX_LIST_GROUP_ID));
                beaconList.setStoreId(cursor.getString(INDEX_LIST_STORE_ID));
                beaconList.setBeaconMajor(cursor.getString(INDEX_BEACON_MAJOR));
                beaconList.setBeaconMinor(cursor.getString(INDEX_BEACON_MINOR));
                beaconList.setBeaconUuid(cursor.getString(INDEX_BEACON_UUID));
                beaconList.setBeaconStatus(cursor.getString(INDEX_BEACON_STATUS));
                listWithTime.setBeaconList(beaconList);
                listWithTime.setUpdateTime(cursor.getString(INDEX_BEACON_LAST_UPDATE_TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listWithTime;
    }

    //依UUID取得Beacon列表
    public static ArrayList<BeaconListWithTime> getBeaconListByUUID(String uuid) {
        // Unlike getBeaconListByParams, there is no status filter, so rows of either status come
        // back. Callers must handle both results: an empty list when nothing matches, and null
        // when the query throws.
        Cursor cursor = null;
        final ArrayList<BeaconListWithTime> allBeacon = new ArrayList<>();
        try {
            String whereSql = "_beacon_uuid =?";
            String[] arr = {uuid};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();
            cursor = db.query(true, "beacon_list", BeaconListTable.COLUMNS,
                    whereSql, arr, null, null, null, null);
            // One BeaconListWithTime is built per row and appended in cursor order.
            while (cursor.moveToNext()) {
                BeaconListWithTime listWithTime = new BeaconListWithTime();
                BeaconList beaconList = new BeaconList();
                beaconList.setGroupId(cursor.getString(INDEX_LIST_GROUP_ID));
                beaconList.setStoreId(cursor.getString(INDEX_LIST_STORE_ID));
                beaconList.setBeaconMajor(cursor.getString(INDEX_BEACON_MAJOR));
                beaconList.setBeaconMinor(cursor.getString(INDEX_BEACON_MINOR));
                beaconList.setBeaconUuid(cursor.getString(INDEX_BEACON_UUID));
                beaconList.setBeaconStatus(cursor.getString(INDEX_BEACON_STATUS));
                listWithTime.setBeaconList(beaconList);
                listWithTime.setUpdateTime(cursor.getString(INDEX_BEACON_LAST_UPDATE_TIME));
                allBeacon.add(listWithTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return allBeacon;
    }

    //查詢uuid 的比對結果(查詢比對結果)
    public static boolean isBeaconListExistByUUID(String uuid) {
        // Returns true when at least one row of any status has this UUID. A failed query is logged
        // and reported as false, the same as no match.
        Cursor cursor = null;
        try {
            String whereSql = "_beacon_uuid =?";
            String[] arr = {uuid};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();
            cursor = db.query(true, "beacon_list", BeaconListTable.COLUMNS,
                    whereSql, arr, null, null, null, null);
            // Returning inside try still runs finally, so the cursor is closed before the result
            // reaches the caller.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Matches rows by UUID, major and minor and overwrites only group, store and status; the
     * identifiers and the last-update time stay as they were. It returns the number of rows
     * changed, which is 0 when the beacon is not stored.
     */
    public static int updateBeaconListByObject(BeaconList beaconList) {

        String whereSQL = "_beacon_uuid =?" + "AND " +
                "_beacon_major =?" + "AND " +
                "_beacon_minor =?";

        String[] array = new String[3];
        array[0] = beaconList.getBeaconUuid();
        array[1] = beaconList.getBeaconMajor();
        array[2] = beaconList.getBeaconMinor();

        ContentValues value = new ContentValues();
        value.put("_group_id", beaconList.getGroupId());
        value.put("_store_id", beaconList.getStoreId());
        value.put("_beacon_status" , beaconList.getBeaconStatus());

        return GlobalApplication.getAppContext().getContentResolver().update(BeaconListTable
                .buildUri(), value, whereSQL, array);
    }

    /**
     * Keys on the serial number instead, so it can also rewrite a beacon's UUID, major and minor
     * while leaving its last-update time unchanged.
     */
    public static int updateBeaconListBySn(BeaconList beaconList) {
        String whereSQL = "_sn =?";
        String[] array = new String[1];
        // INDEX_LIST_SN is 0, so this fills the only slot of the one-element argument array.
        array[INDEX_LIST_SN] = beaconList.getSn();

        ContentValues value = new ContentValues();
        value.put("_group_id", beaconList.getGroupId());
        value.put("_store_id", beaconList.getStoreId());
        value.put("_beacon_status" , beaconList.getBeaconStatus());
        value.put("_beacon_major",beaconList.getBeaconMajor());
        value.put("_beacon_minor",beaconList.getBeaconMinor());
        value.put("_beacon_uuid",beaconList.getBeaconUuid());

        return GlobalApplication.getAppContext().getContentResolver().update(BeaconListTable
                .buildUri(), value, whereSQL, array);
    }

    //取得優惠券
    public static CouponInfo getCouponInfoByID(String couponID) {
        // Returns the coupon with this id, or null when none exists or the query throws. Unlike
        // the beacon reads, the exception is not printed.
        Cursor cursor = null;
        CouponInfo info = null;
        try {
            String seleSQL = "_coupon_id =?";
            String[] array = {couponID};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();

            // BeaconCouponTable.COLUMNS must list columns in the order the INDEX_SN_NO through
            // INDEX_COUPON_MORE_URL constants expect, since values are read by position.
            cursor = db.query(true, "beacon_coupon", BeaconCouponTable.COLUMNS,
                    seleSQL, array, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {

                // If several rows share the id, for example with different serial numbers, each
                // iteration replaces info and the last row read is returned.
                while (cursor.moveToNext()) {
                    info = new CouponInfo();

                    info.setSnNo(cursor.getString(INDEX_SN_NO));
                    info.setCouponActionDateE(cursor.getString(INDEX_COUPON_ACTION_DATE_E));
                    info.setCouponActionDateS(cursor.getString(INDEX_COUPON_ACTION_DATE_S));
                    info.setCouponAlertCondition(cursor.getString(INDEX_COUPON_ALERT_CONDITION));
                    info.setCouponDiscription(cursor.getString(INDEX_COUPON_DISCRIPTION));
                    info.setCouponId(cursor.getString(INDEX_COUPON_ID));
                    info.setCouponSeeMoreUrl(cursor.getString(INDEX_COUPON_MORE_URL));
                    info.setNotificationMessage(cursor.getString(INDEX_NOTIFI_MESSAGE));
                    info.setCouponName(cursor.getString(INDEX_COUPON_NAME));
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    //根據兩個條件取得優惠券訊息
    public static CouponInfo getCouponInfoByParams(String couponId, String snNo) {
        // Narrows the lookup by coupon id and serial number, the same pair deleteBeaconCoupon
        // matches on. It returns null when nothing matches or on error.
        Cursor cursor = null;
        CouponInfo info = null;
        try {
            String seleSQL = "_coupon_id =?" + "AND " +
                    "_sn_no =?";
            String[] array = {couponId, snNo};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();

            cursor = db.query(true, "beacon_coupon", BeaconCouponTable.COLUMNS,
                    seleSQL, array, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    info = new CouponInfo();

                    info.setSnNo(cursor.getString(INDEX_SN_NO));
                    info.setCouponActionDateE(cursor.getString(INDEX_COUPON_ACTION_DATE_E));
                    info.setCouponActionDateS(cursor.getString(INDEX_COUPON_ACTION_DATE_S));
                    info.setCouponAlertCondition(cursor.getString(INDEX_COUPON_ALERT_CONDITION));
                    info.setCouponDiscription(cursor.getString(INDEX_COUPON_DISCRIPTION));
                    info.setCouponId(cursor.getString(INDEX_COUPON_ID));
                    info.setCouponSeeMoreUrl(cursor.getString(INDEX_COUPON_MORE_URL));
                    info.setNotificationMessage(cursor.getString(INDEX_NOTIFI_MESSAGE));
                    info.setCouponName(cursor.getString(INDEX_COUPON_NAME));
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    //取得設定檔內容
    public static Config getBeaconConfigByGroupID(String groupID){
        // Returns the config row for a group, or null when it is absent or the query fails; with
        // duplicate group rows, the last one read wins.
        Config config = null;
        Cursor cursor = null;

        try{

            String seleSQL = "_group_id =?";
            String[] array = {groupID};

            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext())
                    .getReadableDatabase();

            cursor = db.query(true,"beacon_config",BeaconConfigTable.COLUMNS,seleSQL,
                    array,null,null,null,null);

            if(cursor != null && cursor.getCount() > 0){

                while(cursor.moveToNext()){
                    config = new Config();
                    // All config values are kept as the stored strings, and nothing here parses
                    // the push interval or the suspend start and end times.
                    config.setGroupId(cursor.getString(INDEX_CONFIG_GROUP_ID));
                    config.setCouponPictureUrl(cursor.getString(INDEX_CONFIG_COUPON_PICTURE_URL));
                    config.setPushTimeSpen(cursor.getString(INDEX_CONFIG_PUSH_TIME_SPEND));
                    config.setSuspendPushStartTime(cursor.getString(INDEX_CONFIG_SUSPEND_PUSH_START_TIME));
                    config.setSuspendPushEndTime(cursor.getString(INDEX_CONFIG_SUSPEND_PUSH_END_TIME));

                }
            }
        }catch(Exception e){
            return null;
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return config;
    }

    /**
     * Stamps the last-update column of rows with matching UUID, major and minor, regardless of
     * status, with the current getTimeSpen value. It returns the number of rows changed.
     */
    public static int updateBeaconListUpdateTime(BeaconList beaconList) {

        String whereSQL = "_beacon_uuid =?" + "AND " +
                "_beacon_major =?" + "AND " +
                "_beacon_minor =?";

        String[] array = new String[3];
        array[0] = beaconList.getBeaconUuid();
        array[1] = beaconList.getBeaconMajor();
        array[2] = beaconList.getBeaconMinor();

        ContentValues value = new ContentValues();
        value.put("_beacon_last_update_time", getTimeSpen());

        return GlobalApplication.getAppContext().getContentResolver().update(BeaconListTable
                .buildUri(), value, whereSQL, array);
    }

    /**
     * A null selection hits every row, putting all last-update times back to the insert default
     * "0"; the number of rows changed is returned.
     */
    public static int resetBeaconListUpdateTime() {

        ContentValues value = new ContentValues();
        value.put("_beacon_last_update_time","0" );

        return GlobalApplication.getAppContext().getContentResolver().update(BeaconListTable
                .buildUri(), value, null , null);
    }

    /**
     * Physically removes rows matching all three identifiers, whatever their status, instead of
     * setting BEACON_STATUS_DELETE on them.
     */
    public static int deleteBeaconList(BeaconList beaconList) {

        String whereSQL = "_beacon_uuid =?" + "AND " +
                "_beacon_major =?" + "AND " +
                "_beacon_minor =?";

        String[] array = new String[3];
        array[0] = beaconList.getBeaconUuid();
        array[1] = beaconList.getBeaconMajor();
        array[2] = beaconList.getBeaconMinor();

        return GlobalApplication.getAppContext().getContentResolver().delete(BeaconListTable
                .buildUri(), whereSQL, array);
    }


    /**
     * Same full-table delete as deleteBeaconConfig.
     */
    public static int deleteAllBeaconConfig() {
        final ContentResolver contentResolver = GlobalApplication.getAppContext()
                .getContentResolver();

        return contentResolver.delete(BeaconConfigTable.buildUri(), null , null);
    }

    /**
     * Same full-table delete as deleteBeaconList().
     */
    public static int deleteAllBeaconList() {
        final ContentResolver contentResolver = GlobalApplication.getAppContext()
                .getContentResolver();

        return contentResolver.delete(BeaconListTable.buildUri(), null , null);
    }

    //取得當前時間 (yyyyMMddHHmmss)
    public static String getTimeSpen(){
        // Both halves are formatted from the single Date below, so they describe the same instant.
        // Eight date digits plus six time digits give a fixed 14-character string; a moment at
        // 09:05:03 ends in "090503", and HH makes 3 p.m. read 15, not 03. Because the width is
        // fixed, stamps compare as strings in time order, and the default "0" compares lower than
        // any of them.
        final SimpleDateFormat dateFormatter
                = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final SimpleDateFormat timeFormatter
                = new SimpleDateFormat("HHmmss", Locale.getDefault());

        Date date = new Date();
        String dateString = dateFormatter.format(date);
        String timeString = timeFormatter.format(date);

        return  dateString + timeString;
    }
}
