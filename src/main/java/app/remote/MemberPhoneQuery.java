/*
 * Looks up the member's phone number from the member-auth endpoint and reports it to a callback on
 * the main thread as a string that is empty when unavailable. queryMemberPhone resolves the token
 * and member id, live session first and cached second. It signs and encrypts a RequestPayload,
 * posts it as a form, then decrypts and parses a PhoneInfo. Unlike the other per-call tasks here,
 * work runs on one static cached pool that this class never shuts down.
 */
package app.remote;

import app.member.RequestPayload;

import api.ApiClient;

import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import app.database.CryptoConfig;
import app.model.PhoneInfo;
import app.store.SessionManager;

import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.AwsAesCipher;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberPhoneQuery {
    private static final String TAG = "s";
    /**
     * Shared by all instances; a cached pool reuses idle threads and starts new ones when all are
     * busy, so overlapping queries run in parallel rather than in turn.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static MemberPhoneQuery create() {
        return new MemberPhoneQuery();
    }

    public void queryMemberPhone(final PhoneCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final ApiClient client = new ApiClient("01");

            String accessToken = "";
            String memberId = "";

            // Falls back to the cached token only when the live one is null or empty; the member
            // id below uses the same rule.
            if (TextUtils.isEmpty(SessionManager.getAccessToken())) {
                accessToken = SessionManager.getCachedAccessToken();
            } else {
                accessToken = SessionManager.getAccessToken();
            }

            if (TextUtils.isEmpty(SessionManager.getMid())) {
                memberId = SessionManager.getCachedMemberId();
            } else {
                memberId = SessionManager.getMid();
            }

            final RequestPayload payload = new RequestPayload();
            payload.setClientId("YOUR_CLIENT_ID");
            payload.setAppKey(CryptoConfig.API_APP_KEY);
            payload.setDeviceInfo(CryptoConfig.getDeviceInfo());
            payload.setAccessToken(accessToken);
            payload.setMemberId(memberId);

            // The same timestamp is both the nonce and a signature input, keeping the two
            // consistent for the server.
            final String timestamp = AppUtils.currentTimestamp();
            payload.setNonce(timestamp);

            final String signature = ApiRequestSigner.signQuery(accessToken, memberId, timestamp);
            payload.setSignature(signature);

            final String queryUrl = "https://auth.example/MemberAuth/QueryMemberPhone.html";
            final Gson g = new Gson();
            final String secret = ApiRequestSigner.encrypt(g.toJson(payload));
            final String params = "client_id=YOUR_CLIENT_ID&v=" + secret;

            final String result = client.postFormQuietly(queryUrl, params);
            // A null reply from postFormQuietly is reported as an empty phone instead of being
            // passed to decrypt.
            if (result == null) {
                AppLog.logDebug(TAG, "QueryMemberPhoneTask Result is null");
                if (callback != null) {
                    handler.post(() -> callback.onPhoneResult(""));
                }
            } else {
                final String temp = AwsAesCipher.decrypt(result);

                AppLog.logVerbose(TAG, "QueryMemberPhoneTask Result :" + temp);

                // Parsing runs on the worker thread, but the phone is read inside the main-thread
                // lambda. There the try block turns a null PhoneInfo, for example from an empty
                // decrypted string, into an empty result.
                PhoneInfo info = g.fromJson(temp, PhoneInfo.class);

                if (callback != null) {
                    handler.post(() -> {
                        try {
                            final String phone = info.getPhone();
                            // Null and empty numbers both map to an empty string, so every
                            // callback from this method gets a non-null value.
                            if (!TextUtils.isEmpty(phone)) {
                                callback.onPhoneResult(phone);
                            } else {
                                callback.onPhoneResult("");
                            }
                        } catch (Exception e) {
                            AppLog.logDebug(TAG, "QueryMemberPhoneTask Exception: " + e.getMessage());
                            callback.onPhoneResult("");
                        }
                    });
                }
            }
        });
    }

    public interface PhoneCallback {
        void onPhoneResult(String result);
    }
}
