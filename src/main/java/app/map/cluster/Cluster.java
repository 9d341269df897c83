package app.map.cluster;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * A group of items returned by the algorithm for one zoom level.
 */
public interface Cluster<T extends ClusterItem> {
    /**
     * The position of this Cluster.
     */
    LatLng getPosition();

    /**
     * The collection of {@link ClusterItem} that belong to this Cluster.
     */
    Collection<T> getItems();

    /**
     * The number of items in this cluster.
     */
    int getSize();
}
