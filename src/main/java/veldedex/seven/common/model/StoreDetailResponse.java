/*
 * Turns a store-detail JSON reply into an update date and an array of StoreDetail objects, one per
 * entry of storeInfo. BaseResponse reads the reply first, and the constructor parses further only
 * when isSuccess() is true, so both fields stay null on a failed reply. On the way in, the private
 * helpers convert Y/N flags to booleans, coordinate strings to doubles, and packed delivery
 * periods to readable time ranges.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.StoreDetail;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StoreDetailResponse extends BaseResponse {
	
	/**
	 * Pattern for updateDate: a four-digit year, then a two-digit month and a two-digit day, with
	 * no separators.
	 */
	private static final String DATE_FORMAT = "yyyyMMdd";
	
	private Date updatedDate;
	/**
	 * Stays null when the reply failed or has no storeInfo array; an empty array gives a
	 * zero-length array instead.
	 */
	private StoreDetail[] stores;
	
	public StoreDetailResponse(JSONObject response) {
		super(response);
		if (this.isSuccess()) {
			this.updatedDate = this.parseDate(response.optString("updateDate"));
			JSONArray stores = response.optJSONArray("storeInfo");
			if (stores != null) {				
				this.stores = new StoreDetail[stores.length()];
				for (int i = 0; i < this.stores.length; ++i) {
					JSONObject store = stores.optJSONObject(i);
					this.stores[i] = new StoreDetail(store.optString("Store_id"), store.optString("Store_name"), 
							store.optString("CountryName"), store.optString("CountryAreaName"),
							store.optString("Address"), store.optString("tel_area"), store.optString("tel_no"), 
							this.parseDouble(store.optString("Y")), this.parseDouble(store.optString("X")),
							this.parseBoolean(store.optString("is_parking")), this.parseBoolean(store.optString("is_lavatory")), 
							this.parseBoolean(store.optString("is_atm")), this.parseBoolean(store.optString("is_wifi")), 
							this.parseBoolean(store.optString("is_coffee")), this.parseBoolean(store.optString("is_ice_cream")), 
							this.parseBoolean(store.optString("is_dining")), this.parseBoolean(store.optString("is_ice")), 
							this.parseBoolean(store.optString("is_coffee_delivery")), this.parseBoolean(store.optString("is_open_store")),
							this.parseBoolean(store.optString("is_hot_dog")), this.parseBoolean(store.optString("is_fruit")), 
							this.parseBoolean(store.optString("is_health_stations")),
							this.parseBoolean(store.optString("isOrganic")), this.parseBoolean(store.optString("isCorn")), 
							this.parseBoolean(store.optString("isMakeup")), this.parseBoolean(store.optString("isMisterDonuts")), 
							this.parseBoolean(store.optString("isMuji")), this.parseBoolean(store.optString("isUnionPay")),
							this.parseBoolean(store.optString("is_ibon")), this.parseBoolean(store.optString("is_starbucks")), false,
							this.parseDeliveryTime(store.optString("coffee_delivery_time")));
				}
			}
		}
	}

	/**
	 * Returns null and prints the stack trace when the text does not match DATE_FORMAT, so callers
	 * of getUpdatedDate must handle null.
	 */
	private Date parseDate(String date) {
		DateFormat format = new SimpleDateFormat(StoreDetailResponse.DATE_FORMAT, Locale.getDefault());
		Date parsedDate;
		try {
			parsedDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			parsedDate = null;
		}
		return parsedDate;
	}
	
	/**
	 * Blank or null text gives 0 instead of an exception; other text goes to Double.parseDouble,
	 * which itself ignores surrounding whitespace.
	 */
	private double parseDouble(String value) {
		return value != null && !value.trim().isEmpty() ? Double.parseDouble(value) : 0;
	}
	
	/**
	 * Only the exact string Y counts as true; y, N and blank all give false.
	 */
	private boolean parseBoolean(String value) {
		return value.equals("Y");
	}
	
	/**
	 * Rewrites comma-separated periods of at least six digits each into HH:mm~HH:mm form, so
	 * 07001100,14001800 becomes 07:00~11:00,14:00~18:00; blank or null input returns null.
	 */
	private String parseDeliveryTime(String deliveryTime) {
		String result;
		if (deliveryTime != null && !deliveryTime.trim().isEmpty()) {
			String[] timePeriods = deliveryTime.split(",");
			StringBuilder stringBuilder = new StringBuilder();
			for (String timePeriod : timePeriods) {
				if (stringBuilder.length() != 0) {
					stringBuilder.append(',');
				}
				stringBuilder.append(timePeriod.substring(0, 2)).append(':').append(timePeriod.substring(2, 4)).append('~').append(timePeriod.substring(4, 6)).append(':').append(timePeriod.substring(6));
			}
			result = stringBuilder.toString();
		}
		else {
			result = null;
		}
		return result;
	}
	
	@SuppressWarnings("unused")
	private int parseInt(String value) {
		return value == null ? -1 : (value.trim().isEmpty() ? 0 : Integer.parseInt(value));
	}
	
	public Date getUpdatedDate() {
		return this.updatedDate;
	}
	
	public StoreDetail[] getStores() {
		return this.stores;
	}
}
