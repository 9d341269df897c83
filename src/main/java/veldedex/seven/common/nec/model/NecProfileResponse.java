package veldedex.seven.common.nec.model;

import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the profile of a successful reply from user_info. Only an array with exactly one entry is
 * used.
 */
public class NecProfileResponse extends NecBaseResponse
{
    /**
     * Eight digits: year, month and day with no separators.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";

    private String postalCode;
    private boolean pushEnabled;
    private int gender;
    private Date birthday;

    public NecProfileResponse(JSONObject response) {
        super(response);

        if (isSuccess()) {
            JSONArray users = response.optJSONArray("user_info");

            // Zero or several entries leave the defaults: gender 0, null birthday and postal code,
            // and push disabled.
            if (users != null && users.length() == 1) {
                JSONObject user = users.optJSONObject(0);
                this.gender = user.optInt("sex");
                this.birthday = parseDate(user.optString("birthday"));
                this.postalCode = user.optString("postal_code");
                // Only push_flg equal to 1 enables push.
                this.pushEnabled = (user.optInt("push_flg") == 1);
            }
        }
    }

    /**
     * A birthday that does not match the eight-digit pattern prints the exception and leaves
     * birthday null.
     */
    private Date parseDate(String date) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date parsedDate = null;

        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public int getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
