/*
 * Queries stores that offer a given service, optionally limited to a location clause. Every
 * returned row is added to the cluster manager as a StoreDetail, and then the row count is
 * recorded.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

import veldedex.seven.model.StoreDetail;
import veldedex.seven.utils.SevenClusterManger;

/**
 * 查詢有特定服務的門市
 * 如主動搜尋服務或瀏覽地圖移動
 */
public class ServiceStoreParser extends BaseStoreParser {
    private String serviceWhere;
    private String locationWhere;

    public ServiceStoreParser(SevenClusterManger storeClusterManager, String serviceWhere) {
        super(storeClusterManager);
        this.serviceWhere = serviceWhere;
    }

    public ServiceStoreParser(SevenClusterManger storeClusterManager, String locationWhere, String serviceWhere) {
        super(storeClusterManager);
        this.serviceWhere = serviceWhere;
        this.locationWhere = locationWhere;
    }

    @Override
    public String genSqlWhere() {
        StringBuilder stringBuilder = new StringBuilder();

        // There are three cases. With service x and location L the clause is L AND x. With service
        // x and no or empty location it is the all-counties IN clause AND x. With no or empty
        // service the location is ignored and only the all-counties clause is returned.
        if (serviceWhere != null && serviceWhere.length() > 0){
            if (locationWhere != null && !locationWhere.isEmpty()) {
                return stringBuilder.append(locationWhere).append(" AND ").append(serviceWhere).toString();
            } else {
                return stringBuilder.append(getAllCitiesWhere()).append(" AND ").append(serviceWhere).toString();
            }
        } else {
            return stringBuilder.append(getAllCitiesWhere()).toString();
        }
    }

    @Override
    public void parseFinished() {

    }

    @Override
    public void parseData(Cursor data) {
        for (int i = 0; data.moveToPosition(i); i++) {
            StoreDetail storeDetail = componentStoreDetail(data);
            storeClusterManager.addItem(storeDetail);
        }

        setStoreCount(data.getCount());
    }
}
