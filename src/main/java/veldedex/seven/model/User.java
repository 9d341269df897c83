/*
 * Holds a user profile, and filter turns raw input into one: strings are trimmed and blanks become
 * null, gender maps to M or F, an implausibly old birthday is dropped, and the account type is
 * kept only if it is one of four known values. Long.MIN_VALUE marks a missing birthday, both as
 * the field default and as filter's result. The constructor stores values unchecked, so only
 * filter applies these rules.
 */
package veldedex.seven.model;

import veldedex.seven.R;
import veldedex.seven.utils.GlobalApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class User {

	private String displayName;
	private String gender;
	private long birthday = Long.MIN_VALUE;
	private String email;
	private String phone;
	private String accountType;

	public User(String displayName, String gender, long birthday, String email, String phone, String accountType) {
		this.displayName = displayName;
		this.gender = gender;
		this.email = email;
		this.birthday = birthday;
		this.phone = phone;
		this.accountType = accountType;
	}

	/**
	 * The parameter order puts email before birthday, while the constructor puts birthday before
	 * email.
	 */
	public static User filter(String displayName, String gender, String email, long birthday, String phone, String accountType) {

		String _displayName = null;
		String _gender = null;
		String _email = null;
		long _birthday = Long.MIN_VALUE;
		String _phone = null;
		String _accountType = null;

		if (displayName != null && !displayName.trim().isEmpty()) {
			_displayName = displayName.trim();
		}

		if (gender != null && !gender.trim().isEmpty()) {
			String _str = gender.trim();
			// Accepts the localized male string from app resources, the word male, 0 or M; an
			// unrecognized value leaves gender null, and the lookup needs the global app context.
			if (_str.equals(GlobalApplication.getAppContext().getString(R.string.male)) ||
			    _str.equals("male") || _str.equals(String.valueOf(0)) || _str.equals("M")) {
				_gender = "M";
			} else if (_str.equals(GlobalApplication.getAppContext().getString(R.string.female)) ||
			           _str.equals("female") || _str.equals(String.valueOf(1)) || _str.equals("F")) {
				_gender = "F";
			}
		}

		if (email != null && !email.trim().isEmpty()) {
			_email = email.trim();
		}

		// Keeps the birthday only when its year is under 140 years before the current year: a year
		// 150 back gives 150 and is dropped, while a future date gives a negative difference and
		// passes.
		if (birthday != Long.MIN_VALUE) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			calendar.setTimeInMillis(birthday);
			if ((year - calendar.get(Calendar.YEAR)) < 140) {
				_birthday = calendar.getTimeInMillis();
			}
		}

		if (phone != null && !phone.trim().isEmpty()) {
			_phone = phone.trim();
		}

		// A null accountType makes this switch throw NullPointerException; any unlisted string
		// leaves the type null.
		switch (accountType) {
			case "facebook":
				_accountType = "facebook";
				break;

			case "google":
				_accountType = "google";
				break;

			case "openpoint":
				_accountType = "openpoint";
				break;

			case "other":
				_accountType = "other";
				break;
		}

		return new User(_displayName, _gender, _birthday, _email, _phone, _accountType);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGender() {
		return gender;
	}

	public long getBirthday() {
		return birthday;
	}

	/**
	 * Formats the birthday millis with the given pattern in the default locale; with no birthday
	 * set, the Long.MIN_VALUE marker itself is formatted.
	 */
	public String getBirthday(String pattern) {
		DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
		return df.format(new Date(birthday));
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getAccountType() {
		return accountType;
	}
}
