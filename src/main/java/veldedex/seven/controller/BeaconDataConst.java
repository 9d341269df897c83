/*
 * Shared constants for beacon data. Two status codes are stored in the beacon list, and the column
 * positions are used to read beacon list, coupon and config rows from query cursors by index. Each
 * index group starts at zero for its own table.
 */
package veldedex.seven.controller;

public interface BeaconDataConst {
    //Beacon 狀態
    String BEACON_STATUS_EXIST="1";
    String BEACON_STATUS_DELETE="2";
    //Beacon 列表 Index
    int INDEX_LIST_SN=0;
    int INDEX_LIST_GROUP_ID=1;
    int INDEX_LIST_STORE_ID=2;
    int INDEX_BEACON_MAJOR=3;
    int INDEX_BEACON_MINOR=4;
    int INDEX_BEACON_UUID=5;
    int INDEX_BEACON_STATUS=6;
    int INDEX_BEACON_LAST_UPDATE_TIME=7;
    //優惠券通知Index
    int INDEX_SN_NO=0;
    int INDEX_COUPON_ID=1;
    int INDEX_NOTIFI_MESSAGE=2;
    int INDEX_COUPON_NAME=3;
    int INDEX_COUPON_ACTION_DATE_S=4;
    int INDEX_COUPON_ACTION_DATE_E=5;
    int INDEX_COUPON_DISCRIPTION=6;
    int INDEX_COUPON_ALERT_CONDITION=7;
    int INDEX_COUPON_MORE_URL=8;
    //軟體設定基準Index
    int INDEX_CONFIG_GROUP_ID=0;
    int INDEX_CONFIG_PUSH_TIME_SPEND=1;
    int INDEX_CONFIG_SUSPEND_PUSH_START_TIME=2;
    int INDEX_CONFIG_SUSPEND_PUSH_END_TIME =3;
    int INDEX_CONFIG_COUPON_PICTURE_URL=4;
}
