/*
 * Turns a store-list JSON reply into an array of Store objects that hold only each entry's id,
 * name, country, area, address and phone fields. As with the detail reply, parsing runs only when
 * the base class reports success, and stores stays null when the reply failed or has no storeInfo
 * array.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.Store;

public class StoreResponse extends BaseResponse {

	private Store[] stores;

	public StoreResponse(JSONObject response) {
		super(response);
		if (this.isSuccess()) {
			JSONArray stores = response.optJSONArray("storeInfo");
			if (stores != null) {				
				this.stores = new Store[stores.length()];
				for (int i = 0; i < this.stores.length; ++i) {
					JSONObject store = stores.optJSONObject(i);
					this.stores[i] = new Store(store.optString("Store_id"), store.optString("Store_name"), 
							store.optString("CountryName"), store.optString("CountryAreaName"),
							store.optString("Address"), store.optString("tel_area"), store.optString("tel_no"));
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private int parseInt(String value) {
		return value == null ? -1 : (value.trim().isEmpty() ? 0 : Integer.parseInt(value));
	}
	
	public Store[] getStores() {
		return this.stores;
	}
}
