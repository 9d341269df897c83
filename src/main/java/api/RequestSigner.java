/*
 * Builds the common signed parameter set sent with API requests, which getParams returns. The
 * constructor stamps the current date and time, a 32-character random code and fixed version and
 * app fields. It adds a verifyCode that is a double MD5 of time, date, a fixed "01", part of the
 * random code and the function id. Two function ids also carry a stored dl_date.
 */
package api;

import json.RequestParams;

import veldedex.seven.utils.GlobalApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 為 API 請求產生簽章參數（日期、時間、隨機碼、verifyCode）。
 * 針對部分 function_id（002000 / 002004）會附帶 dl_date。
 */
public class RequestSigner {

    /**
     * transient keeps these parameters out of Java serialization of the signer.
     */
    private transient RequestParams params;

    public RequestSigner(String appVersion, String function_id) {
        this.params = new RequestParams();

        // Locale.US keeps the digits ASCII whatever the device locale. Both formats read the same
        // Date, so date and time describe one instant.
        DateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.US);
        DateFormat df2 = new SimpleDateFormat("HHmmss", Locale.US);
        Date dt = new Date();
        String date = df1.format(dt);
        String time = df2.format(dt);

        RandomToken rToken = RandomToken.generate(32);

        // Calling equals on function_id means a null id throws NullPointerException.
        if (function_id.equals("002000") || function_id.equals("002004")) {
            // Falls back to the built-in default when nothing has been stored under this key.
            String dl_date = GlobalApplication.prefs.getString("002000_DL_DATE", "20220118120000");

            this.params.put("ver", "01.01")
                    .put("function_id", function_id)
                    .put("date", date)
                    .put("time", time)
                    .put("source", appVersion)
                    .put("app_name", "711")
                    .put("rCode", rToken.getValue())
                    .put("verifyCode", md5(md5(time + date + "01" + rToken.getShortValue() + function_id)))
                    .put("dl_date", dl_date);
        } else {
            // Same fields as the branch above except dl_date.
            this.params.put("ver", "01.01")
                    .put("function_id", function_id)
                    .put("date", date)
                    .put("time", time)
                    .put("source", appVersion)
                    .put("app_name", "711")
                    .put("rCode", rToken.getValue())
                    .put("verifyCode", md5(md5(time + date + "01" + rToken.getShortValue() + function_id)));
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0 to 255, and the loop pads each
                // byte to two digits. For example, byte 0x0A gives "a", then "0a", so the result
                // is always 32 characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RequestParams getParams() {
        return params;
    }
}
