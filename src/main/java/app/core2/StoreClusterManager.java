/*
 * A map cluster manager for Store items whose add rejects null: it returns false instead of
 * adding, and true after adding.
 */
package app.core2;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

public class StoreClusterManager extends ClusterManager<Store> {

	public StoreClusterManager(Context context, GoogleMap map) {
		super(context, map);
	}
	
	public boolean add(Store item) {
		if (item != null) {
			super.addItem(item);
			return true;
		}
		return false;
	}
}
