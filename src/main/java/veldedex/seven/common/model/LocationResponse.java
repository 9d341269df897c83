/*
 * Turns the reply's "storeInfo" array into StoreInfo records holding county, area, their sort keys
 * and coordinates. It also gathers the distinct county names as it goes.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import model.StoreInfo;

import java.util.HashSet;

public class LocationResponse extends BaseResponse {
	/**
	 * Created at field initialization, so it is empty, not null, on failure. Repeats collapse and
	 * no order is kept, e.g. three stores in two counties leave two names in unspecified order.
	 */
	private HashSet<String> counties = new HashSet<>();
	private StoreInfo[] locations;
	
	public LocationResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			JSONArray locations = response.optJSONArray("storeInfo");
			if (locations != null) {
				// Unlike counties, locations stays null when the reply fails or has no array.
				this.locations = new StoreInfo[locations.length()];
				for (int i = 0; i < this.locations.length; i++) {
					JSONObject location = locations.optJSONObject(i);
					String county = location.optString("country_name");
					this.locations[i] = new StoreInfo(county,
							location.optInt("country_sort"),
							location.optString("countryarea_name"),
							location.optInt("countryarea_sort"),
							location.optDouble("latitude"),
							location.optDouble("longitude"));
					counties.add(county);
				}
			}
		}
	}
	
	public StoreInfo[] getLocations() {
		return locations;
	}
	
	public HashSet<String> getCounties() {
		return counties;
	}
}
