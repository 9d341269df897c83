/*
 * Loads every matching store into the shared cluster manager. Without a service clause it filters
 * by all known counties; otherwise it uses the given clause alone. Each row becomes a cluster
 * item, and then the row count is stored.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.SevenClusterManger;

/**
 * 取回啟動後第一次要查詢全門市
 */
public class InitStoreParser extends BaseStoreParser {
    private String serviceWhere;

    public InitStoreParser(SevenClusterManger storeClusterManager) {
        super(storeClusterManager);
    }

    public InitStoreParser(SevenClusterManger storeClusterManager, String serviceWhere) {
        super(storeClusterManager);
        this.serviceWhere = serviceWhere;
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
        // moveToPosition returns false once i reaches the row count, which ends the loop; an empty
        // cursor adds nothing and stores 0.
        for (int i = 0; data.moveToPosition(i); i++) {
            StoreDetail storeDetail = componentStoreDetail(data);
            storeClusterManager.addItem(storeDetail);
        }

        setStoreCount(data.getCount());
    }
}
