/*
 * Runs the same query as InitStoreParser, but parsed rows go into a caller-owned list instead of
 * the cluster manager, so the caller reads results through the list it passed in. parseData
 * appends to that list, so it relies on the list constructor, which leaves serviceWhere null and
 * makes genSqlWhere fall back to the all-counties clause.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.SevenClusterManger;

import java.util.ArrayList;

/**
 * 取回啟動後第一次要查詢全門市
 */
public class InitStoreParser2 extends BaseStoreParser {
    private String serviceWhere;
    private ArrayList<StoreDetail> details;

    public InitStoreParser2(SevenClusterManger storeClusterManager) {
        super(storeClusterManager);
    }

    public InitStoreParser2(SevenClusterManger storeClusterManager, String serviceWhere) {
        super(storeClusterManager);
        this.serviceWhere = serviceWhere;
    }

    public InitStoreParser2(ArrayList<StoreDetail> details) {
        super(null);
        this.details = details;
    }

    @Override
    public String genSqlWhere() {
        return serviceWhere == null ? getAllCitiesWhere() : serviceWhere;
    }

    @Override
    public void parseFinished() {

    }

    @Override
    public void parseData(Cursor data) {
        for (int i = 0; data.moveToPosition(i); i++) {
            StoreDetail storeDetail = componentStoreDetail(data);
            details.add(storeDetail);
        }

        setStoreCount(data.getCount());
    }
}
