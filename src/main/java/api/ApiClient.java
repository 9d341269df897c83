/*
 * Sends the app's service requests as HTTPS POSTs and turns the text replies into response
 * objects. Most public methods get a signed base RequestParams from createRequest, which also
 * stores the function id in currentFid. They add their own fields and pass the string form to
 * postAppService, either directly with Gson parsing of the decrypted reply, or through
 * executeRequest, which wraps the reply in RequestParams for a response-class constructor. Card
 * and PIN queries post to separate endpoints through postCardInfoQuery and postGiftQuery, and
 * postForm posts URL-encoded forms to any address. One instance carries currentFid, cancelled and
 * inRequest from call to call, and cancel makes any reply being read stop at the next line.
 */
package api;

import json.JsonArray;
import json.RequestParams;

import app.response.BannerResponse;
import app.response.StatusResponse;
import app.response.ActivityListResponse;
import app.response.IndexedListResponse;
import app.response.ReceiptListResponse;
import app.response.ResponseFields;
import app.response.StoreInfoResponse;
import app.response.StoreTradeResponse;
import app.response.TransactionListResponse;
import app.response.UpdateResponse;
import app.response.BaseResponse;

import app.model.GoodiesResult;
import app.model.CouponResponse;

import app.member.DeviceInfoResult;
import app.member.TokenRefreshResult;

import app.database.CryptoConfig;

import app.core2.AppLog;
import app.core2.AesGcmCipher;

import app.store.SessionManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import veldedex.seven.utils.AesCipherUtil;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class ApiClient {
    private final String tag = ApiClient.class.getSimpleName();
    /**
     * Passed together with storeCertNames to CertificateTrustHelper.buildSslSocketFactory by
     * postAppService. Each array holds one entry, kept in the same order as its partner.
     */
    private static final int[] storeCertResIds = new int[]{2131820552};
    private static final String[] storeCertNames = new String[]{"start_711_com_tw_20270404"};
    /**
     * Passed with pointsCertNames, two entries each in matching order, when postForm builds the
     * certificate factory for an HTTPS address.
     */
    private static final int[] pointsCertResIds = new int[]{2131820554, 2131820553};
    private static final String[] pointsCertNames = new String[]{"start_openpoint_com_tw_20270418", "start_openpoint_com_tw_20270101"};
    final int defaultCode;
    /**
     * Written by cancel and read between lines in every reply loop; volatile lets a write from
     * another thread be seen by the reading thread without locking. executeRequest is the only
     * method that sets it back to false.
     */
    protected volatile boolean cancelled;
    protected String baseUrl;
    /**
     * True only while executeRequest runs; calls that go straight to postAppService never change
     * it, so isRequesting reflects executeRequest traffic only.
     */
    protected boolean inRequest;
    /**
     * Function id of the last createRequest call. postAppService reads it for logging and for its
     * certificate choice, and postGiftQuery for logging, so whichever createRequest ran last
     * decides both.
     */
    private String currentFid;

    public ApiClient(String baseUrl) {
        this.currentFid = "";
        this.defaultCode = -1000;
        this.baseUrl = baseUrl;
    }

    /**
     * Stores fid before building the signer, so the following postAppService call logs and chooses
     * certificates by this id. Callers then add their own fields on top of whatever RequestSigner
     * already put in the params.
     */
    private RequestParams createRequest(String fid) {
        this.currentFid = fid;
        RequestSigner requestSigner = new RequestSigner(this.baseUrl, this.currentFid);
        return requestSigner.getParams();
    }

    /**
     * Joins the lines with no separator, because readLine drops line ends, so a multi-line body
     * comes back as one line. It returns null as soon as cancel is seen between lines, and the
     * finally closes the reader on every path. Bytes are decoded with the platform default
     * charset.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();

        String line;
        try {
            while((line = br.readLine()) != null) {
                if (this.cancelled) {
                    return null;
                }

                response.append(line);
            }
        } finally {
            br.close();
        }

        AppLog.logDebug(tag, "web form result: " + response.toString());
        return response.toString();
    }

    /**
     * Returns the reply text, or null for a non-200 status, a cancelled read or any failure after
     * the body is written; those failures are printed, not thrown. Only IOExceptions from building
     * the URL, opening the connection or writing the body reach the caller. For HTTPS the points
     * certificate factory is set only when one could be built; otherwise the connection keeps its
     * default factory.
     */
    private String postForm(String address, String paramString) throws IOException {
        String result = null;
        InputStream is = null;

        URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            String requestUrl = conn.getURL().toString();
            AppLog.logInfo("verifySSLCert", "Points: verify [" + requestUrl + "]");

            SSLSocketFactory sslSocketFactory = CertificateTrustHelper.buildSslSocketFactory(GlobalApplication.getAppContext(), pointsCertResIds, pointsCertNames);
            if(sslSocketFactory!=null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
        }

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Try-with-resources closes the writer, so the whole body is flushed before the status is
        // read. getOutputStream has already opened the connection, so the later connect call does
        // not open another.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()))) {
            AppLog.logDebug(tag, "web form entry: " + paramString);
            writer.write(paramString);
        }

        try {
            conn.connect();
            int responseCode = conn.getResponseCode();
            AppLog.logDebug(tag, "response code: " + responseCode);
            // Every address except the member-info one treats only status 200 as success. Any
            // other status just logs the message and leaves result null.
            if (!address.equals("https://auth.points.example/SETMemberAuth/QueryMemberInfo.html")) {
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    result = this.readStream(is);
                } else {
                    String respMsg = conn.getResponseMessage();
                    AppLog.logDebug(tag, "response message: " + respMsg);
                }
            } else if (conn.getResponseCode() == 700) {
                // This endpoint answers with status 700 and delivers the body on the error stream
                is = conn.getErrorStream();
                result = this.readStream(is);
            } else {
                is = conn.getInputStream();
                result = this.readStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close and disconnect share one try, so an IOException from close skips the
            // disconnect call.
            try {
                if (is != null) {
                    is.close();
                }

                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * The same token goes into both push_token and fcm_token. Because the call goes through
     * executeRequest, BaseResponse gets a RequestParams holding timeout=true after a socket
     * timeout, and null after any other failure.
     */
    public BaseResponse registerGcmWithGuid(String guid, String deviceID, String gcmToken, String mid, String gid){
        AppLog.logDebug(this.tag, " registerNewGcm : " + gcmToken);
        RequestParams params = this.createRequest("003018");
        params.put("device_id", deviceID).
                put("push_token", gcmToken).
                put("fcm_token", gcmToken).
                put("guid", guid).
                put("mid", mid).
                put("gid", gid);

        return new BaseResponse(this.executeRequest(params));
    }

    /**
     * Sends the token under both push keys with crm_id always empty, and routes the reply through
     * executeRequest, so the timeout and null cases are the same as in registerGcmWithGuid.
     */
    public BaseResponse updatePushToken(String gcmToken){
        AppLog.logDebug(this.tag, " token : " + gcmToken);
        RequestParams params = this.createRequest("001005");
        params.put("push_token", gcmToken).
                put("fcm_token", gcmToken).
                put("crm_id", "");

        return new BaseResponse(this.executeRequest(params));
    }

    /**
     * The keys Store_id and CallFunction are sent with exactly this casing, unlike the lower-case
     * keys of the other requests.
     */
    public BaseResponse callStoreFunction(String storeId, String cmd) {
        RequestParams params = this.createRequest("003011");
        params.put("Store_id", storeId).
                put("CallFunction", cmd);

        return new BaseResponse(this.executeRequest(params));
    }

    /**
     * Only raises the flag; a call already waiting on the server is not interrupted. The stop
     * happens at the next line of a reply read, where postAppService returns an empty string and
     * the other readers return null.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Parses the decrypted text straight into StatusResponse instead of going through
     * executeRequest. A timeout or a parse exception gives null, and so does the empty string
     * postAppService returns for a non-200 status or an error, because Gson maps empty input to
     * null.
     */
    public StatusResponse queryMemberInfo() {
        StatusResponse statusResponse = null;
        RequestParams params = this.createRequest("003024");
        params.put("mid", SessionManager.getMid());
        params.put("gid", SessionManager.getGid());
        params.put("device_id", AppUtils.getAndroidId());
        params.put("guid", SessionManager.getGuid());

        try
        {
            String status = this.postAppService(params.toString());
            statusResponse = new Gson().fromJson(status, StatusResponse.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return statusResponse;
    }

    /**
     * Catches the IOExceptions postForm can throw, so every failure reaches the caller as null.
     */
    public String postFormQuietly(String address, String paramString)
    {
        String result = null;

        try
        {
            result = this.postForm(address, paramString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts the body unchanged, without encryption or a Content-Type header, on the connection's
     * default certificate handling. It returns the text of a 200 reply, or null for any other
     * status, a cancelled read or an exception.
     */
    protected String postGiftQuery(String mask) {
        String result = null;

        try {
            URL url = new URL("https://giftcard.store.example/iGiftApi/Query/QueryInfo");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            BufferedWriter writer = null;
            writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            try {
                writer.write(mask);
            } finally {
                writer.close();
            }
            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();

                String line;
                try {
                    while((line = br.readLine()) != null) {
                        if (this.cancelled) {
                            return null;
                        }

                        response.append(line);
                    }
                } finally {
                    br.close();
                }

                if (this.currentFid.equalsIgnoreCase("002001")) {
                    AppLog.logVerbose(this.tag, "break");
                }

                if (this.currentFid.equalsIgnoreCase("002000")) {
                    AppLog.logVerbose(this.tag, "break");
                }

                // currentFid here is whatever the last createRequest stored, which may belong to
                // an unrelated earlier request.
                AppLog.logDebug(this.tag, this.currentFid);
                AppLog.logDebug(this.tag, response.toString());
                result = response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Clears any earlier cancel and brackets the call with inRequest. A SocketTimeoutException
     * becomes a new RequestParams carrying timeout=true, so callers can tell a timeout apart from
     * other failures. Any other exception, including one from parsing the reply into
     * RequestParams, leaves result null. For example, a read timeout returns a RequestParams whose
     * only field is timeout, set to true.
     */
    protected RequestParams executeRequest(RequestParams params) {
        RequestParams result = null;
        this.inRequest = true;

        this.cancelled = false;
        try {
            String str = this.postAppService(params.toString());
            result = new RequestParams(str);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result = new RequestParams();
            result.put("timeout", true);
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            this.inRequest = false;
        }
        return result;
    }

    /**
     * Throws only SocketTimeoutException. Every other failure is logged and returns the empty
     * string, as do a non-200 status and a cancelled read, so callers cannot tell these cases
     * apart. The body is the plain parameter string encrypted by AesGcmCipher.encryptPayload, and
     * a 200 reply is decrypted with the same key before it is returned.
     */
    protected String postAppService(String mask)  throws SocketTimeoutException{
        String result = "";

        try {
            URL url = new URL("https://appservice.store.example/AppV2/AppService/");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // The host test always passes for the fixed URL above, so the certificate choice below
            // depends only on currentFid. Revisit this test if the URL changes.
            if (conn instanceof HttpsURLConnection && conn.getURL().toString().contains(".store.example")) {
                String requestUrl = conn.getURL().toString();
                boolean ignoreCert = this.currentFid.equalsIgnoreCase("003007") || this.currentFid.equalsIgnoreCase("001018");

                if(ignoreCert){
                    //忽略內建CA憑證檢查
                    AppLog.logInfo("verifySSLCert", "Store: not verify [" + requestUrl + "] fid=[" + this.currentFid + "]");
                }else{
                    //內建CA憑證檢查
                    AppLog.logInfo("verifySSLCert", "Store: verify [" + requestUrl + "] fid=[" + this.currentFid + "]");

                    SSLSocketFactory sSLSocketFactory = CertificateTrustHelper.buildSslSocketFactory(GlobalApplication.getAppContext(), storeCertResIds, storeCertNames);
                    if(sSLSocketFactory!=null){
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sSLSocketFactory);
                    }
                }
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));

            try {
                String pwd = CryptoConfig.SERVICE_KEY;
                String encryptStr = AesGcmCipher.encryptPayload(mask, pwd);
                writer.write(encryptStr);
            } finally {
                writer.close();
            }

            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();

                String line;
                try {
                    while((line = br.readLine()) != null) {
                        if (this.cancelled) {
                            return "";
                        }

                        response.append(line);
                    }
                } finally {
                    br.close();
                }

                // The key is the same one used to encrypt the request, so a reply that was not
                // encrypted with it makes decryptPayload throw, and the generic catch then returns
                // the empty string.
                String pwd = CryptoConfig.SERVICE_KEY;
                String decryptStr = AesGcmCipher.decryptPayload(response.toString(), pwd);
                result = decryptStr;

                AppLog.logDebug(this.tag, this.currentFid);
                AppLog.logDebug(this.tag, decryptStr);
            }
        } catch (SocketTimeoutException e) {
            AppLog.logDebug(this.tag, "getResponseStr timeout: " + e.getMessage() );
            throw e;
        } catch (Exception e) {
            AppLog.logDebug(this.tag, "getResponseStr error: " + e.getMessage() );
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends a JSON body, which queryCards has already encrypted inside querystr, and returns the
     * 200 body. It returns null for other statuses, cancellation or any exception. The finally
     * disconnects on every path, including the early return on cancel.
     */
    protected String postCardInfoQuery(String mask) {
        String result = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL("https://giftcard.store.example/iGiftApi/Query/QueryCardInfo_Muti");
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            BufferedWriter writer = null;
            writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));

            try {
                writer.write(mask);
            } finally {
                writer.close();
            }

            conn.connect();
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();

                String line;
                try {
                    while((line = br.readLine()) != null) {
                        if (this.cancelled) {
                            return null;
                        }

                        response.append(line);
                    }
                } finally {
                    br.close();
                }

                result = response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }

        return result;
    }

    public boolean isRequesting() {
        return this.inRequest;
    }

    /**
     * Goes through executeRequest, so UpdateResponse is built from the decoded reply, from a
     * timeout marker, or from null.
     */
    public UpdateResponse checkVersion(String softwareVersion) {
        RequestParams p = this.createRequest("001018");
        p.put("software_version", softwareVersion);
        return new UpdateResponse(this.executeRequest(p));
    }

    /**
     * apply_type is always 00. The reply is parsed straight into ResponseFields, and the method
     * returns null on a timeout, a parse error or an empty reply.
     */
    public ResponseFields applyService(String applyContent) {
        ResponseFields responseFields = null;

        // Built without createRequest, so currentFid keeps the value from the last createRequest
        // call, and postAppService follows that earlier fid. The same holds for queryEventStatus,
        // queryBonus, queryActivity and queryReceiptTracks.
        RequestParams params = new RequestSigner(this.baseUrl, "003023").getParams();

        params.put("mid", SessionManager.getMid());
        params.put("gid", SessionManager.getGid());
        params.put("apply_type", "00");
        params.put("apply_content", applyContent);

        try {
            String status = this.postAppService(params.toString());
            responseFields = new Gson().fromJson(status, ResponseFields.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseFields;
    }

    /**
     * Unlike the other member queries, mid and guid come from the caller instead of
     * SessionManager.
     */
    public GoodiesResult queryMemberStatus(String mid, String guid) {
        GoodiesResult result = null;
        RequestParams params = this.createRequest("003998");
        params.put("mid", mid);
        params.put("guid", guid);

        try {
            String status = this.postAppService(params.toString());
            result = new Gson().fromJson(status, GoodiesResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Session mid and guid plus the event id are sent, and the reply is parsed into
     * CouponResponse, or null on any failure or an empty reply.
     */
    public CouponResponse queryEventStatus(String eventCode) {
        CouponResponse result = null;
        RequestParams p = (new RequestSigner(this.baseUrl, "003999")).getParams();
        p.put("mid", SessionManager.getMid());
        p.put("guid", SessionManager.getGuid());
        p.put("event_id", eventCode);

        try {
            String status = this.postAppService(p.toString());
            result = new Gson().fromJson(status, CouponResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends only the fields RequestSigner supplies for fid 003001.
     */
    public BannerResponse queryBanners() {
        RequestParams p = this.createRequest("003001");
        return new BannerResponse(this.executeRequest(p));
    }

    /**
     * traceId is the current time in milliseconds, zero-padded to 26 digits, so a 13-digit value
     * gets 13 leading zeros. Each card is paired with its own mask, the list and traceid are
     * encrypted with AesCipherUtil's stored key and wrapped with apid, and the result goes to the
     * card endpoint. An empty list still sends a request with an empty cardnos array.
     */
    public TransactionListResponse queryCards(List<String> cardNoList) {
        TransactionListResponse result = null;

        try {
            String traceId = String.format(Locale.US, "%026d", System.currentTimeMillis());
            JsonArray cardArray = new JsonArray();

            for (String cardNo : cardNoList) {
                // MD5 hex of a fixed prefix, the traceId, the card number and a fixed suffix
                // joined with no separators. Because the same traceId goes into every mask and
                // into the outer traceid field, all masks in one request share it, and reordering
                // the parts changes each mask.
                String cardNoMask = AppUtils.md5Hex("CARD_MASK_PREFIX" + traceId + cardNo + "CARD_MASK_SUFFIX");
                RequestParams p = new RequestParams();
                p.put("cardno", cardNo);
                p.put("mask", cardNoMask);
                cardArray.add(p);
            }

            RequestParams p1 = new RequestParams();
            p1.put("traceid", traceId);
            p1.put("cardnos", cardArray);
            String encryptStr = AesCipherUtil.encryptWithStoredKey(p1.toString());
            RequestParams p2 = new RequestParams();
            p2.put("apid", "CARD_QUERY_APP_ID");
            p2.put("querystr", encryptStr);
            encryptStr = this.postCardInfoQuery(p2.toString());
            // isEmpty covers both the null from postCardInfoQuery and an empty body, so Gson only
            // ever sees non-empty text.
            if (!TextUtils.isEmpty(encryptStr)) {
                result = new Gson().fromJson(encryptStr, TransactionListResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts with an empty StoreTradeResponse, but the Gson assignment replaces it. A null reply
     * from postGiftQuery therefore yields null, while an exception thrown before that assignment
     * returns the empty object.
     */
    public StoreTradeResponse queryPinCode(RequestParams p) {
        StoreTradeResponse result = new StoreTradeResponse();
        String traceId = p.getString("traceId");
        String pinCode = p.getString("pinCode");
        String cId = p.getString("company");
        // MD5 hex of a fixed prefix, traceId, pinCode, company and a fixed suffix joined with no
        // separators, so reordering any part changes the mask.
        String cardNoMask = AppUtils.md5Hex("PIN_MASK_PREFIX" + traceId + pinCode + cId + "PIN_MASK_SUFFIX");
        JSONObject cardInfo = new JSONObject();

        try {
            cardInfo.put("traceid", traceId);
            cardInfo.put("pincode", pinCode);
            cardInfo.put("company", cId);
            cardInfo.put("mask", cardNoMask);
            String cardInfoStr = cardInfo.toString();
            Log.d(this.tag, AesCipherUtil.encryptWithStoredKey(cardInfoStr));
            String encryptStr = AesCipherUtil.encryptWithStoredKey(cardInfoStr);
            JSONObject requestParam = new JSONObject();
            requestParam.put("apid", "PIN_QUERY_APP_ID");
            requestParam.put("querystr", encryptStr);
            encryptStr = this.postGiftQuery(requestParam.toString());
            result = new Gson().fromJson(encryptStr, StoreTradeResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the session mid and guid and parses the reply into ActivityListResponse, returning
     * null on a timeout, an error or an empty reply.
     */
    public ActivityListResponse queryBonus() {
        ActivityListResponse result = null;
        RequestParams p = (new RequestSigner(this.baseUrl, "003887")).getParams();
        p.put("mid", SessionManager.getMid());
        p.put("guid", SessionManager.getGuid());

        try {
            String response = this.postAppService(p.toString());
            result = new Gson().fromJson(response, ActivityListResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same request shape as queryBonus plus activity_id, parsed into IndexedListResponse.
     */
    public IndexedListResponse queryActivity(String activityId) {
        IndexedListResponse result = null;
        RequestParams p = (new RequestSigner(this.baseUrl, "003888")).getParams();
        p.put("mid", SessionManager.getMid());
        p.put("guid", SessionManager.getGuid());
        p.put("activity_id", activityId);

        try {
            String status = this.postAppService(p.toString());
            result = new Gson().fromJson(status, IndexedListResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends only the fields RequestSigner supplies, with no member ids added, and parses the reply
     * into ReceiptListResponse.
     */
    public ReceiptListResponse queryReceiptTracks() {
        ReceiptListResponse result = null;
        RequestParams p = (new RequestSigner(this.baseUrl, "003889")).getParams();

        try {
            String status = this.postAppService(p.toString());
            result = new Gson().fromJson(status, ReceiptListResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Goes through executeRequest, so StoreInfoResponse also receives the timeout marker or null
     * on failure.
     */
    public StoreInfoResponse queryRegions() {
        RequestParams p = this.createRequest("002003");
        return new StoreInfoResponse(this.executeRequest(p));
    }

    /**
     * The reply is discarded, and failures, including a timeout, are only logged, so the caller
     * cannot tell whether the server received the logout.
     */
    public void logout(String mid, String gid) {
        RequestParams p = this.createRequest("003017");
        p.put("mid", mid);
        p.put("gid", gid);

        try {
            this.postAppService(p.toString());
        } catch (Exception e) {
            AppLog.logDebug(this.tag, "queryLogout , Logout error.");
        }

    }

    /**
     * providerMid is sent under the gid key. browser_ver falls back to 1.0.0 when the WebView
     * package is missing or reports an empty version name, so that field is never empty.
     */
    public DeviceInfoResult queryDeviceInfo(Context context, String mid, String providerMid) {
        DeviceInfoResult result = null;
        RequestParams p = this.createRequest("003022");
        PackageManager pm = context.getPackageManager();

        String verStr = "";
        try {
            verStr = pm.getPackageInfo("com.google.android.webview", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // WebView package not installed; the default version is sent instead
        }

        String browserVersion = TextUtils.isEmpty(verStr) ? "1.0.0" : verStr;
        p.put("mid", mid);
        p.put("gid", providerMid);
        p.put("device_id", AppUtils.getAndroidId());
        p.put("system_model", Build.MODEL);
        p.put("system_ver", Build.VERSION.RELEASE);
        p.put("browser_ver", browserVersion);
        p.put("app_version", AppUtils.getVersionName(context));

        try {
            String status = this.postAppService(p.toString());
            result = new Gson().fromJson(status, DeviceInfoResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The refresh token goes in op_api_body next to the named API and client id, under fid 004007.
     * On failure only the exception message is logged, and null is returned.
     */
    public TokenRefreshResult refreshAccessToken(String refreshToken) {
        TokenRefreshResult result = null;
        RequestParams p = this.createRequest("004007");
        p.put("mid", SessionManager.getMid());
        p.put("op_api_name", "RefreshAccessToken.html");
        p.put("op_api_body", refreshToken);
        p.put("op_api_clientid", "CLIENT_ID");

        try {
            String response = this.postAppService(p.toString());
            Log.d(this.tag, "refreshAccessTokenV2: response received");
            result = new Gson().fromJson(response, TokenRefreshResult.class);
        } catch (Exception e) {
            AppLog.logDebug(this.tag, e.getMessage());
        }

        return result;
    }

    /**
     * Same payload as updatePushToken plus device_id, sent under fid 001001, with crm_id always
     * empty and the token under both push keys.
     */
    public BaseResponse registerGcmWithoutGuid(String deviceId, String token) {
        AppLog.logDebug(this.tag, " registerGcmWithoutGuid : " + token);
        RequestParams p = this.createRequest("001001");
        p.put("device_id", deviceId).put("push_token", token).put("fcm_token", token).put("crm_id", "");
        return new BaseResponse(this.executeRequest(p));
    }
}
