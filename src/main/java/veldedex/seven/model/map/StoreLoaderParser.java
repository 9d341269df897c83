/*
 * Contract for store parsers: genSqlWhere supplies the filter for a store query, parseData
 * consumes its cursor, and the count accessors carry the row total.
 */
package veldedex.seven.model.map;

import android.database.Cursor;

public interface StoreLoaderParser {

    /**
     * 當parseData為全部預先載入到StoreDetail時，可在此部分處理所需要的後續作業
     */
    void parseFinished();

    /**
     * 解析查詢結果的後續作業
     */
    void parseData(Cursor data);

    /**
     * 產生查詢條件
     * @return 回傳查詢條件
     */
    String genSqlWhere();

    /**
     * 於此檢查是否需要清除覆蓋
     */
    boolean isClearClusterItems();

    int getStoreCount();
    void setStoreCount(int storeCount);
}
