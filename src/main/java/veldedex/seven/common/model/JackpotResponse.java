/*
 * Reads a single gift record from the top level of a successful reply: id, name, stock and given
 * counts, validity range, image and barcode. Nothing is filtered out. On failure every field keeps
 * its default, null for objects and 0 for counts.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JackpotResponse extends BaseResponse {
	private static final String DATE_FORMAT = "yyyyMMdd";
	
	private String giftId;
	private String name;
	private int stock;
	private int given;
	private Date validDate;
	private Date expireDate;
	private String imageUrl;
	private String barcode;
	private int barcodeFormat;
	
	public JackpotResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			giftId = response.optString("GiftNo");
			name = response.optString("GiftName");
			// Counts go through parseInt, so a null value is stored as -1 and a blank one as 0.
			stock = parseInt(response.optString("GiftTotal"));
			given = parseInt(response.optString("GiftSend"));
			validDate = parseDate(response.optString("EffDateFrom"));
			expireDate = parseDate(response.optString("EffDateTo"));
			imageUrl = response.optString("picurl");
			barcode = response.optString("barcode");
			barcodeFormat = parseInt(response.optString("barcode_type"));
		}
	}
	
	/**
	 * Non-numeric text makes Integer.parseInt throw, which escapes the constructor.
	 */
	private int parseInt(String value) {
		return value == null ? -1
				: value.trim().isEmpty() ? 0 : Integer.parseInt(value);
	}
	
	/**
	 * Parses yyyyMMdd to midnight of that day in the default time zone. On failure it prints the
	 * stack trace and returns null, so getValidDate and getExpireDate may return null.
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
	
	public String getGiftId() {
		return giftId;
	}
	
	public String getName() {
		return name;
	}
	
	public int getStock() {
		return stock;
	}
	
	public int getGiven() {
		return given;
	}
	
	public Date getValidDate() {
		return validDate;
	}
	
	public Date getExpireDate() {
		return expireDate;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public int getBarcodeFormat() {
		return barcodeFormat;
	}
}
