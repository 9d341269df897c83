/*
 * Subclasses the maps-utils DefaultClusterRenderer under the same simple name, so the import
 * decides which one a caller gets; it only stores a colour and overrides getColor.
 */
package veldedex.seven.utils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/**
 * The maps-utils cluster renderer, drawing every cluster in the one colour given.
 */
public class DefaultClusterRenderer<T extends ClusterItem> extends com.google.maps.android.clustering.view.DefaultClusterRenderer<T> {
    private final int clusterColor;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager, int clusterColor) {
        super(context, map, clusterManager);
        this.clusterColor = clusterColor;
    }

    /**
     * clusterSize is ignored: a cluster of 2 and one of 500 both get clusterColor.
     */
    @Override
    public int getColor(int clusterSize) {
        return clusterColor;
    }
}
