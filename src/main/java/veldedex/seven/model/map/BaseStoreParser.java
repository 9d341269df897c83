/*
 * Shared base for the map store parsers: it holds the cluster manager that subclasses fill and the
 * row count they record after parsing. It also turns one cursor row into a StoreDetail and builds
 * a county IN clause from the counties DataController returns. Subclasses supply genSqlWhere and
 * parseData and choose which of these helpers to use.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

import veldedex.seven.common.model.StoreDetailIndexModel;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.SevenClusterManger;

public abstract class BaseStoreParser implements StoreLoaderParser, StoreDetailIndexModel {
    /**
     * Set only through setStoreCount, which the subclasses call with the cursor's row count at the
     * end of parseData; it stays 0 until then.
     */
    private int storeCount;
    protected SevenClusterManger storeClusterManager;

    public BaseStoreParser(SevenClusterManger storeClusterManager) {
        this.storeClusterManager = storeClusterManager;
    }

    @Override
    public boolean isClearClusterItems() {
        // Every parser here asks for existing cluster items to be cleared before new ones are
        // added.
        return true;
    }

    @Override
    public int getStoreCount() {
        return storeCount;
    }

    @Override
    public void setStoreCount(int storeCount) {
        this.storeCount = storeCount;
    }

    /**
     * 依據cursor組合 StoreDetail
     */
    public StoreDetail componentStoreDetail(Cursor data) {
        // Reads columns by fixed position, so the query's column order must match the StoreDetail
        // constructor's parameter order. Columns 2, 3 and 29 are not read, and the last three
        // flags come from columns 30, 31 and then 28. A flag is true only when its column holds
        // exactly 1. The cursor must already sit on a row.
        StoreDetail storeDetail = new StoreDetail(data.getString(0),
                data.getDouble(7), data.getDouble(8),
                data.getString(1), data.getString(4),
                data.getString(5), data.getString(6),
                data.getInt(9) == 1, data.getInt(10) == 1,
                data.getInt(11) == 1, data.getInt(12) == 1,
                data.getInt(13) == 1, data.getInt(14) == 1,
                data.getInt(15) == 1, data.getInt(16) == 1,
                data.getInt(17) == 1, data.getInt(18) == 1,
                data.getInt(19) == 1, data.getInt(20) == 1,
                data.getInt(21) == 1, data.getInt(22) == 1,
                data.getInt(23) == 1, data.getInt(24) == 1,
                data.getInt(25) == 1, data.getInt(26) == 1,
                data.getInt(27) == 1, data.getInt(30) == 1,
                data.getInt(31) == 1, data.getInt(28) == 1);

        return storeDetail;
    }

    /**
     * 取得所有的county in where sql用
     */
    protected String getAllCitiesWhere() {
        String[] cities = DataController.queryCounties();

        StringBuilder cityBuilder = new StringBuilder();
        cityBuilder.append("_county IN (");

        // For cities {"A","B"} the loop yields _county IN ('A','B'); an empty array gives _county
        // IN (), and a name such as O'x becomes 'O''x'.
        for (int i = 0; i< cities.length; i++) {
            // 跳脫單引號, 避免破壞SQL字串
            String cityStr = "'" + String.valueOf(cities[i]).replace("'", "''") + "'";
            cityBuilder.append(cityStr);
            // The comma goes after every element except the last, so the list never ends in a
            // trailing comma.
            if (i != cities.length - 1) {
                cityBuilder.append(",");
            }
        }
        cityBuilder.append(")");

        return cityBuilder.toString();
    }

    public SevenClusterManger getStoreClusterManager() {
        return storeClusterManager;
    }

    public void setStoreClusterManager(SevenClusterManger storeClusterManager) {
        this.storeClusterManager = storeClusterManager;
    }
}
