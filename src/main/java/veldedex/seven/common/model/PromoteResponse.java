/*
 * Builds promotion banners from the reply's "activities" array, capping their like counts at
 * 999999. Only banners whose start and end both parse, whose end comes after start, and whose day
 * after the end date has not yet begun are kept. The list stays null without a successful reply or
 * the array.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.pojo.PromoteBanner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PromoteResponse extends BaseResponse {
	private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
	
	private ArrayList<PromoteBanner> banners;
	
	public PromoteResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			JSONArray banners = response.optJSONArray("activities");
			if (banners != null) {
				this.banners = new ArrayList<>(banners.length());
				long currentTime = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				for (int i = 0; i < banners.length(); i++) {
					JSONObject banner = banners.optJSONObject(i);
					// Only the upper bound is capped; a null count's -1 passes through unchanged.
					int likes = parseInt(banner.optString("LikeCount"));
					PromoteBanner promoteBanner = new PromoteBanner(
							banner.optString("PK"),
							banner.optString("IType"),
							banner.optString("APP_BannerTitle"),
							banner.optString("Image"),
							banner.optString("Link"),
							parseInt(banner.optString("APP_Order")),
							banner.optString("Period"),
							parseDate(banner.optString("SDate"), banner.optString("STime")),
							parseDate(banner.optString("EDate"), banner.optString("ETime")),
							banner.optString("PMA"),
							banner.optString("Content"),
							likes > 999999 ? 999999 : likes);
					if (promoteBanner.getStartDate() != null && promoteBanner.getEndDate() != null) {
						// Sets the cutoff to midnight at the start of the day after the end date,
						// in the default time zone, with month ends rolling over. A banner ending
						// at 09:30 on day D therefore stays until day D+1 begins.
						calendar.setTimeInMillis(promoteBanner.getEndDate().getTime());
						calendar.set(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH) + 1,
								0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						long startTime = promoteBanner.getStartDate().getTime();
						long endTime = promoteBanner.getEndDate().getTime();
						// An end equal to start is rejected too, while a start still in the future
						// does not exclude a banner.
						if (calendar.getTimeInMillis() > currentTime && endTime > startTime) {
							this.banners.add(promoteBanner);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Null gives -1 and blank gives 0; non-numeric text makes Integer.parseInt throw out of the
	 * constructor.
	 */
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	/**
	 * Parses date followed by time as yyyyMMddHHmmss, e.g. a date field plus "093000" gives
	 * 09:30:00. Failures are printed and return null, which drops the banner.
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
	
	public ArrayList<PromoteBanner> getBanners() {
		return banners;
	}
}
