/*
 * Builds its where clause only from the location clause given at construction. When parsing it
 * records just the row count and, unlike the other parsers, adds no StoreDetail to the cluster
 * manager.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

import veldedex.seven.utils.SevenClusterManger;

/**
 * 依據當前地址找出範圍內門市
 */
public class LocationStoreParser extends BaseStoreParser {
    private String locationWhere;

    public LocationStoreParser(SevenClusterManger storeClusterManager, String locationWhere) {
        super(storeClusterManager);
        this.locationWhere = locationWhere;
    }

    @Override
    public String genSqlWhere() {
        String where = "";

        where += locationWhere;

        return where;
    }

    @Override
    public void parseFinished() {

    }

    @Override
    public void parseData(Cursor data) {
        setStoreCount(data.getCount());
    }

    @Override
    public boolean isClearClusterItems() {
        return true;
    }
}
