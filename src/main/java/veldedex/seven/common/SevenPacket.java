/*
 * Builds the common request header each packet starts from: date and time stamps, function ID,
 * source, a random token and a verify code, all in one JSONObject that subclasses may replace
 * through setRequest.
 */
package veldedex.seven.common;

import api.RandomToken;
import veldedex.seven.common.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SevenPacket {

    private JSONObject request;

    public SevenPacket(String noteEnergy, String functionID){
        request = new JSONObject();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
        // One Date instance feeds both stamps, so the date and time inside verifyCode match the
        // fields sent.
        Date date = new Date();
        String date_yyyyMMdd = dateFormat.format(date);
        String  date_HHmmss = timeFormat.format(date);

        RandomToken rCodeResult = RandomToken.generate(32);

        // The hash input uses "01", not the "01.01" sent in the ver field.
        String ver = "01";

        // verifyCode is MD5 applied twice to the concatenation of HHmmss time, yyyyMMdd date,
        // "01", the token's short value and the function ID, in that order.
        request.put("ver", "01.01")
                .put("function_id", functionID)
                .put("date", date_yyyyMMdd)
                .put("time", date_HHmmss)
                .put("source", noteEnergy)
                .put("app_name", "711")
                .put("rCode", rCodeResult.getValue())
                .put("verifyCode",  digest(digest(date_HHmmss + date_yyyyMMdd + ver + rCodeResult.getShortValue() + functionID)));
    }

    /**
     * Builds the same header as the other constructor but without the app_name field.
     */
    public SevenPacket(String noteEnergy, String functionID, boolean isAppName){
        request = new JSONObject();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        DateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
        Date date = new Date();
        String date_yyyyMMdd = dateFormat.format(date);
        String  date_HHmmss = timeFormat.format(date);

        RandomToken rCodeResult = RandomToken.generate(32);

        String ver = "01";

        request.put("ver", "01.01")
                .put("function_id", functionID)
                .put("date", date_yyyyMMdd)
                .put("time", date_HHmmss)
                .put("source", noteEnergy)
                .put("rCode", rCodeResult.getValue())
                .put("verifyCode",  digest(digest(date_HHmmss + date_yyyyMMdd + ver + rCodeResult.getShortValue() + functionID)));
    }


    //TODO: extract the method to util
    // MD5 hash of the input as a lowercase hex string, or null if MD5 is unavailable
    private String digest(String src) {
        MessageDigest digest = null;
        byte[] buffer = null;
        String hashcode = null;
        try {

            digest = MessageDigest.getInstance("MD5");
            buffer = digest.digest(src.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : buffer) {
                // Masking with 0xff and "%02x" give two hex digits per byte, so byte -1 becomes
                // "ff" and the 16-byte MD5 gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            hashcode = sb.toString();


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashcode;
    }


    public JSONObject getRequest() {
        return request;
    }

    protected void setRequest(JSONObject request) {
        this.request = request;
    }
}
