/*
 * Extends the map ClusterManager so that every StoreDetail added is also kept in a plain list. The
 * list gives a count, direct access, and a way to rebuild the clustered items.
 */
package veldedex.seven.utils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import veldedex.seven.model.StoreDetail;

import java.util.ArrayList;

public class SevenClusterManger extends ClusterManager<StoreDetail> {
    public ArrayList<StoreDetail> storeDetails = new ArrayList<>();
    /**
     * Clears only the clustered items through super, so the list survives. On the first store
     * whose id matches, it clears the favorite flag, re-adds the whole list and returns true.
     */
    public boolean updateItem(String storeGUID) {
        super.clearItems();
        boolean dirty = false;
        for( StoreDetail storeDetail : storeDetails ) {
            if (storeDetail.getId().equals(storeGUID)){
                storeDetail.setFavorite(false);
                addItems(storeDetails);
                dirty = true;
                break;
            }
        }
        return dirty;
    }

    public SevenClusterManger(Context context, GoogleMap googleMap) {
        super(context, googleMap);
    }

    @Override
    public void clearItems() {
        super.clearItems();

        if (storeDetails.size() > 0) {
            storeDetails.clear();
        }
    }

    @Override
    public boolean addItem(StoreDetail myItem) {
        // A null item is skipped and reports false; otherwise it joins the list whatever super
        // returns.
        boolean changed = false;
        if (myItem != null){
            changed = super.addItem(myItem);

            storeDetails.add(myItem);
        }
        return changed;
    }

    public int getCount(){
        return storeDetails.size();
    }

    public ArrayList<StoreDetail> getStoreDetails() {
        return storeDetails;
    }
}
