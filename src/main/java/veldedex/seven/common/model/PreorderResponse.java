/*
 * Builds Preorder entries from the reply's "PreOrder" array and keeps only those whose order
 * deadline is still open. The deadline must parse, and now must be before the midnight that
 * follows it. The list stays null when the reply fails or lacks the array, and is empty when every
 * entry has lapsed.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.Preorder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PreorderResponse extends BaseResponse {
	private static final String DATE_FORMAT = "yyyyMMdd";
	
	private ArrayList<Preorder> preorders;
	
	public PreorderResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			JSONArray preorders = response.optJSONArray("PreOrder");
			if (preorders != null) {
				long currentTime = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				this.preorders = new ArrayList<>(preorders.length());
				for (int i = 0; i < preorders.length(); i++) {
					JSONObject preorder = preorders.optJSONObject(i);
					// wine_flag is true only for the exact text "1"; "0", blank or any other value
					// gives false.
					Preorder preorderFeed = new Preorder(preorder.optString("menu_category"),
							preorder.optString("pre_sale_no"),
							preorder.optString("ibon_item_no"),
							preorder.optString("item_no"),
							preorder.optString("ibon_item_name"),
							parseDate(preorder.optString("order_date_to")),
							parseInt(preorder.optString("pre_delivery_type")),
							parseInt(preorder.optString("price")),
							preorder.optString("barcode"),
							preorder.optString("wine_flag").equals("1"),
							preorder.optString("photo"));
					// Entries whose order_date_to fails to parse are dropped.
					if (preorderFeed.getExpireDate() != null) {
						// The deadline parses to 00:00 of its day, so moving to the start of the
						// next day keeps the preorder open through the whole deadline day. Month
						// and year ends roll over because the default Calendar is lenient.
						calendar.setTimeInMillis(preorderFeed.getExpireDate().getTime());
						calendar.set(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH) + 1,
								0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						if (calendar.getTimeInMillis() > currentTime) {
							this.preorders.add(preorderFeed);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses yyyyMMdd in the default time zone; parse errors are printed and return null.
	 */
	private Date parseDate(String date) {
		DateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		Date parsedDate;
		try {
			parsedDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			parsedDate = null;
		}
		return parsedDate;
	}
	
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	public ArrayList<Preorder> getPreorders() {
		return preorders;
	}
}
