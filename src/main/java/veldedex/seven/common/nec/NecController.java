/*
 * Sends requests to a remote service as form-encoded POSTs and turns a 200 reply body into a
 * JSONObject, the type that the response classes under model take in their constructors.
 * getResponse puts the session id and the app version, device model and system version from the
 * DeviceInfo given at construction into headers on each request. getParameters builds the request
 * body and drops parameters whose value is null. Two volatile flags are shared with other threads.
 * getResponse sets running on entry and clears it on exit. canceled, set by cancelOperation, makes
 * a read already under way return null.
 */
package veldedex.seven.common.nec;

import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.nec.model.DeviceInfo;
import veldedex.seven.common.nec.model.NecAppInfoResponse;
import veldedex.seven.common.nec.model.NecAreaResponse;
import veldedex.seven.common.nec.model.NecBaseResponse;
import veldedex.seven.common.nec.model.NecBeaconStatusResponse;
import veldedex.seven.common.nec.model.NecCouponDetailResponse;
import veldedex.seven.common.nec.model.NecCouponResponse;
import veldedex.seven.common.nec.model.NecProfileResponse;
import veldedex.seven.common.nec.model.NecRegisterResponse;
import veldedex.seven.common.nec.model.NecStoreDetailResponse;
import veldedex.seven.common.nec.model.NecStoreResponse;
import veldedex.seven.common.nec.model.NecValidCouponResponse;
import veldedex.seven.common.nec.model.pojo.Parameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NecController {
    /**
     * Sent unchanged as the X-Shop-Sessionid header. It is fixed for the life of this controller
     * because no setter exists.
     */
    private String sessionId;
    /**
     * Supplies the X-App-Version, X-Device-Name and X-Platform-Version headers. It must be
     * non-null before getResponse runs, or the header calls throw and are caught.
     */
    private DeviceInfo deviceInfo;
    /**
     * volatile, so a cancelOperation call from another thread is seen by the read loop in
     * getResponse without locking.
     */
    private volatile boolean canceled;
    /**
     * volatile, so isRunning on another thread sees the value that getResponse sets on entry and
     * clears in its finally block.
     */
    private volatile boolean running;

    public NecController(String sessionId, DeviceInfo deviceInfo) {
        this.sessionId = sessionId;
        this.deviceInfo = deviceInfo;
    }

    public static NecRegisterResponse registerNecApi(int requiredGender, String requiredBirthday, String requiredPostalCode, DeviceInfo requiredDeviceInfo) {
        NecRegisterResponse necRegisterResponse = null;

        return necRegisterResponse;
    }

    /**
     * Joins the parameters as key=value pairs separated by "&" and skips null values. For example,
     * (a,"1"), (b,null), (c,"x") gives "a=1&c=x". Keys and values are appended as their string
     * form without further encoding.
     */
    private static String getParameters(List<Parameter> parameters) {
        StringBuilder builder = new StringBuilder();

        for (Parameter parameter : parameters) {
            if (parameter.getValue() != null) {
                // The separator is written only once something is already in the builder, so a
                // skipped first parameter leaves no leading "&".
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(parameter.getKey()).append("=").append(parameter.getValue());
            }
        }

        return builder.toString();
    }

    public NecProfileResponse queryNecProfile() {
        NecProfileResponse necProfileResponse = null;

        return necProfileResponse;
    }

    /**
     * Returns the parsed body only for HTTP 200. Any other status, any exception and a cancelled
     * read all return null, and NecBaseResponse turns a null into an unsuccessful response.
     */
    private JSONObject getResponse(String urlString, List<Parameter> parameters) {
        JSONObject response = null;
        running = true;

        try {
            URL url = new URL(urlString);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // The body that getParameters produces is key=value&key=value, which matches the
            // form-urlencoded content type set here.
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.addRequestProperty("X-Shop-Sessionid", sessionId);
            httpURLConnection.addRequestProperty("X-App-Version", deviceInfo.getAppVersion());
            httpURLConnection.addRequestProperty("X-Device-Name", deviceInfo.getDeviceModel());
            httpURLConnection.addRequestProperty("X-Platform-Version", deviceInfo.getSystemVersion());
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);

            // With null parameters no output stream is opened, so the POST goes out with an empty
            // body.
            if (parameters != null) {
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream()));

                try {
                    bufferedWriter.write(getParameters(parameters));
                } finally {
                    // Closing the writer in finally flushes the buffered body to the connection
                    // before the response is requested, even if the write throws.
                    bufferedWriter.close();
                }
            }

            httpURLConnection.connect();

            // Only HTTP_OK has a case. Every other status falls through the switch and leaves
            // response null.
            switch (httpURLConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Checked before each line is appended, so cancelling stops the read
                            // at the next line boundary. The finally blocks still close the reader
                            // and clear running.
                            if (canceled) {
                                return null;
                            }
                            stringBuilder.append(line);
                        }
                    } finally {
                        bufferedReader.close();
                    }

                    // Lines are joined without their line breaks. This is harmless for JSON
                    // because a line break between tokens is only whitespace.
                    response = new JSONObject(stringBuilder.toString());
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Runs on every exit path, including the early return on cancel, so isRunning never
            // stays true after getResponse ends.
            running = false;
        }

        return response;
    }

    public NecBaseResponse updateNecProfile(String postalCode, int pushEnabled, int gender, String birthday) {
        NecBaseResponse necBaseResponse = null;

        return necBaseResponse;
    }

    public NecAppInfoResponse queryAppInfo() {
        NecAppInfoResponse necAppInfoResponse = null;

        return necAppInfoResponse;
    }

    public NecStoreResponse queryStores(int requiredType, double lat, double lng, int radius, String areaCode, int couponFlag, int sortType, int offset, int limit) {
        NecStoreResponse necStoreResponse = null;

        return necStoreResponse;
    }

    public NecStoreDetailResponse queryStoreById(String requiredId, int flag) {
        NecStoreDetailResponse necStoreDetailResponse = null;

        return necStoreDetailResponse;
    }

    public NecCouponResponse queryCoupons(int requiredType, String storeId, double lat, double lng, int radius, int offset, int limit) {
        NecCouponResponse necCouponResponse = null;

        return necCouponResponse;
    }

    public NecCouponDetailResponse queryCouponById(String requiredId, int flag) {
        NecCouponDetailResponse necCouponDetailResponse = null;

        return necCouponDetailResponse;
    }

    public NecValidCouponResponse queryCouponValidation(String requiredCode, String storeId, int dayCount) {
        NecValidCouponResponse necValidCouponResponse = null;

        return necValidCouponResponse;
    }

    public NecBaseResponse updateCouponUsage(String requiredCode, String requiredStoreId, int dayCount) {
        NecBaseResponse necBaseResponse = null;

        return necBaseResponse;
    }

    public NecBeaconStatusResponse queryBeaconStatus(String requieredUuid, String major, String minor) {
        NecBeaconStatusResponse necBeaconStatusResponse = null;

        return necBeaconStatusResponse;
    }

    public NecBeaconStatusResponse registerBeacon(String requieredUuid, String major, String minor) {
        NecBeaconStatusResponse necBeaconStatusResponse = null;

        return necBeaconStatusResponse;
    }

    public NecAreaResponse queryArea(int requiredType, String requiredDate) {
        NecAreaResponse necAreaResponse = null;

        return necAreaResponse;
    }

    public NecBaseResponse registerNotificationClick(int requiredType, String areaCode, String storeId, double lat, double lng, int flag) {
        NecBaseResponse necBaseResponse = null;

        return necBaseResponse;
    }

    /**
     * Sets the flag that getResponse checks while it reads the body. It does not close the
     * connection, so a read blocked on the network ends only when that line arrives.
     */
    public void cancelOperation() {
        canceled = true;
    }

    public boolean isRunning() {
        return running;
    }

}
