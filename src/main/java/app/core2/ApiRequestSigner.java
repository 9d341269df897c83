package app.core2;

import android.util.Base64;

import app.database.CryptoConfig;
import app.member.RequestPayload;

import com.google.gson.Gson;

import veldedex.seven.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests to the member-auth pages: the request JSON travels AES/CBC-encrypted with
 * {@link CryptoConfig#KEY} and its IV, Base64 and URL-encoded, as the v field beside client_id;
 * each signature is the MD5 hex of its inputs followed by {@link CryptoConfig#API_APP_KEY}.
 */
public class ApiRequestSigner {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * The auth page's request: client id, app key and device, with the timestamp as nonce.
     */
    public static RequestPayload buildRequest() {
        RequestPayload payload = new RequestPayload();
        payload.setClientId(CLIENT_ID);
        payload.setAppKey(CryptoConfig.API_APP_KEY);
        payload.setDeviceInfo(CryptoConfig.getDeviceInfo());
        String timestamp = AppUtils.currentTimestamp();
        payload.setNonce(timestamp);
        payload.setSignature(signTimestamp(timestamp));
        return payload;
    }

    /**
     * The query string to append to an auth page URL.
     */
    public static String buildAuthParams(RequestPayload request) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        return "?client_id=" + CLIENT_ID + "&v=" + URLEncoder.encode(aesEncrypt(new Gson().toJson(request)), "UTF-8");
    }

    /**
     * The v field for a request JSON; "" when it cannot be encrypted.
     */
    public static String encrypt(String json) {
        try {
            return URLEncoder.encode(aesEncrypt(json), "UTF-8");
        } catch (Exception e) {
            AppLog.logError("ApiRequestSigner", e.toString());
            return "";
        }
    }

    private static String aesEncrypt(String text) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(CryptoConfig.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(CryptoConfig.getIv().getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String signQuery(String accessToken, String mid, String timestamp) {
        return sign(accessToken + mid + timestamp);
    }

    public static String signTimestamp(String timestamp) {
        return sign(timestamp);
    }

    public static String signCode(String code, String timestamp) {
        return sign(code + timestamp);
    }

    public static String signToken(String accessToken, String timestamp) {
        return sign(accessToken + timestamp);
    }

    public static String signBiometric(String mid, String deviceId, String timestamp) {
        return sign(mid + deviceId + timestamp);
    }

    public static String signWithDeviceId(String mid, String timestamp) {
        return sign(mid + timestamp);
    }

    private static String sign(String text) {
        return AppUtils.md5Hex(text + CryptoConfig.API_APP_KEY);
    }
}
