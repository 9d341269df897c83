package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.Location;

import java.util.HashSet;

public class LocationResponse extends BaseResponse {
	/**
	 * Distinct county names, in no particular order. The set stays empty, not null, when parsing
	 * is skipped.
	 */
	private HashSet<String> counties = new HashSet<>();
	private Location[] locations;
	
	public LocationResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			JSONArray locations = response.optJSONArray("storeInfo");
			if (locations != null) {
				// locations stays null when storeInfo is absent.
				this.locations = new Location[locations.length()];
				for (int i = 0; i < this.locations.length; i++) {
					JSONObject location = locations.optJSONObject(i);
					String county = location.optString("country_name");
					this.locations[i] = new Location(county,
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
	
	public Location[] getLocations() {
		return locations;
	}
	
	public HashSet<String> getCounties() {
		return counties;
	}
}
