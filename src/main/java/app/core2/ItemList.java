package app.core2;

import android.content.Context;

public class ItemList extends L3.c_2<Store> {

	public ItemList(Context context, V1.c_2 map) {
		super(context, map);
	}
	
	public boolean add(Store item) {
		if (item != null) {
			super.e(item);
			return true;
		}
		return false;
	}
}
