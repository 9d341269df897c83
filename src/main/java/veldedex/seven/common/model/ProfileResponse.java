/*
 * Reads the member profile fields from a successful reply. It also parses the birth date, given as
 * yyyy/MM/dd, into a Date that can be rendered again in any pattern.
 */
package veldedex.seven.common.model;

import veldedex.seven.common.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileResponse extends BaseResponse {
	private static final String DATE_FORMAT = "yyyy/MM/dd";
	
	private String name;
	private String phone;
	private String email;
	private String gender;
	private Date birthDate;
	
	public ProfileResponse(JSONObject response) {
		super(response);
		if (isSuccess()) {
			name = response.optString("name");
			phone = response.optString("tel");
			email = response.optString("email");
			gender = response.optString("sex");
			// A value that does not match yyyy/MM/dd fails to parse, prints the error and leaves
			// birthDate null.
			birthDate = parseDate(response.optString("birthDate"));
		}
	}
	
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
	
	public String getName() {
		return name;
	}
	
	public String getGender() {
		return gender;
	}
	
	public Date getBirthDate() {
		return birthDate;
	}
	
	/**
	 * Formats the stored date with the caller's pattern in the default locale, e.g. "yyyy-MM-dd"
	 * gives the same day with dashes instead of slashes. Returns null when no date was parsed or
	 * the pattern is null. An invalid pattern makes the SimpleDateFormat constructor throw
	 * IllegalArgumentException.
	 */
	public String getBirthDate(String jsonValueDateFormat) {
		String result;
		if (birthDate == null || jsonValueDateFormat == null) {
			result = null;
		} else {
			SimpleDateFormat simpleDateFormat =
					new SimpleDateFormat(jsonValueDateFormat, Locale.getDefault());
			result = simpleDateFormat.format(birthDate);
		}
		return result;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getEmail() {
		return email;
	}
}
