/*
 * Turns a store list reply into an array of NecStoreDetail objects, one per entry of the "list"
 * array. The array is filled only when the base reply reports success; otherwise getStores returns
 * null.
 */
package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.nec.model.pojo.NecStoreDetail;

public class NecStoreResponse extends NecBaseResponse {

    /**
     * This stays null on failure or when "list" is absent, and an empty list gives a zero-length
     * array.
     */
    private NecStoreDetail[] stores;

    public NecStoreResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            // This local variable shadows the field, which is why the array is assigned through
            // this.stores.
            final JSONArray stores = response.optJSONArray("list");
            if (stores != null) {
                this.stores = new NecStoreDetail[stores.length()];
                JSONObject store;
                for (int i = 0, length = this.stores.length; i < length; ++i) {
                    store = stores.optJSONObject(i);
                    // The arguments are positional and must follow NecStoreDetail's constructor
                    // order. img_logo_c becomes the thumbnail URL and "distance" comes from the
                    // reply. favorite always starts false here, so callers set it later through
                    // setFavorite.
                    this.stores[i] = new NecStoreDetail(
                        store.optString("shop_id"),
                        store.optString("shop_code"),
                        store.optString("shop_name"),
                        store.optString("intro_msg1"),
                        store.optString("intro_msg2"),
                        store.optString("intro_msg3"),
                        store.optString("intro_msg4"),
                        store.optDouble("lat"),
                        store.optDouble("lng"),
                        store.optString("zip_code"),
                        store.optString("pref"),
                        store.optString("city"),
                        store.optString("address1"),
                        store.optString("address2"),
                        store.optString("tel"),
                        store.optString("FAX"),
                        store.optString("email"),
                        store.optString("business_hours"),
                        store.optString("img_shop_photo"),
                        store.optString("img_logo_x"),
                        store.optString("img_logo_l"),
                        store.optString("img_logo_s"),
                        store.optString("img_logo_c"),
                        store.optInt("coupon_flag") == 1,
                        store.optDouble("distance"),
                        false);
                }
            }
        }
    }

    public NecStoreDetail[] getStores() {
        return stores;
    }
}
