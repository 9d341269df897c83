/*
 * Collects home banners from the reply's "banner" array and keeps only those still showing. Both
 * start and end must parse, end must come after start, and now must be before the midnight that
 * follows the end date. Each date and time field pair is joined and parsed in the default time
 * zone.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import model.Banner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HomeResponse extends BaseResponse {
	private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
	
	private ArrayList<Banner> banners;
	
	public HomeResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			JSONArray banners = response.optJSONArray("banner");
			if (banners != null) {
				// Read once, so every banner is judged against the same instant.
				long currentTime = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				this.banners = new ArrayList<>(banners.length());
				for (int i = 0; i < banners.length(); i++) {
					JSONObject banner = banners.optJSONObject(i);
					Banner homeBanner = new Banner(
							banner.optString("Mobile_APP_BigBannerTitle"),
							banner.optString("Image"),
							banner.optString("Link"),
							parseDate(banner.optString("SDate"), banner.optString("STime")),
							parseDate(banner.optString("EDate"), banner.optString("ETime")),
							parseInt(banner.optString("Mobile_OrderBy")));
					if (homeBanner.getStartDate() != null && homeBanner.getEndDate() != null) {
						calendar.setTimeInMillis(homeBanner.getEndDate().getTime());
						// Moves to 00:00:00 of the day after the end date; a lenient Calendar
						// rolls a month's last day over into the next month. An end at 18:00 on
						// day D keeps the banner until the midnight that starts day D+1, so it
						// still shows after its end time that day.
						calendar.set(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH) + 1,
								0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						long startTime = homeBanner.getStartDate().getTime();
						long endTime = homeBanner.getEndDate().getTime();
						// Start is never compared with now, so banners that have not begun yet are
						// kept too.
						if (calendar.getTimeInMillis() > currentTime && endTime > startTime) {
							this.banners.add(homeBanner);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Joins date and time and parses them as yyyyMMddHHmmss. A parse failure is printed and
	 * returns null, and the caller then drops the banner.
	 */
	private Date parseDate(String date, String time) {
		DateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
		Date parsedDate;
		try {
			parsedDate = format.parse(date + time);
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
	
	public ArrayList<Banner> getBanners() {
		return banners;
	}
}
