/*
 * Asks the member-auth endpoint whether biometric login is registered for the current member and
 * records the answer in SessionManager. queryBiometric builds a signed RequestPayload on a
 * background executor, encrypts it into a form post, decrypts and parses the reply, then posts a
 * boolean to the optional callback on the main thread. Each call creates its own single-thread
 * executor and shuts it down, so calls never share a worker.
 */
package app.remote;

import app.member.BiometricResult;
import app.member.RequestPayload;

import api.ApiClient;

import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import app.database.CryptoConfig;
import app.store.SessionManager;

import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.AwsAesCipher;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricQueryTask {
    private static String TAG = "o";

    public static BiometricQueryTask create() {
        return new BiometricQueryTask();
    }

    public void queryBiometric(final BiometricCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
                    final ApiClient client = new ApiClient("01");

                    String accessToken = "";
                    String memberId = "";

                    // Prefers the live session token and falls back to the cached one only when
                    // the live value is null or empty, since TextUtils.isEmpty covers both; the
                    // member id below follows the same rule.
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

                    // One timestamp serves as both the nonce and a signature input, so the server
                    // sees matching values in the payload and in the signature.
                    final String timestamp = AppUtils.currentTimestamp();
                    payload.setNonce(timestamp);

                    final String signature = ApiRequestSigner.signQuery(accessToken, memberId, timestamp);
                    payload.setSignature(signature);

                    final String queryUrl = "https://auth.example/MemberAuth/QueryBiometric.html";
                    final Gson g = new Gson();
                    // The payload JSON goes through encrypt and is sent as the v form
                    // field.
                    final String secret = ApiRequestSigner.encrypt(g.toJson(payload));
                    String params = "client_id=YOUR_CLIENT_ID&v=" + secret;
                    String result = client.postFormQuietly(queryUrl, params);

                    result = AwsAesCipher.decrypt(result, null);

                    AppLog.logVerbose(TAG, "queryBiometricTask Result :" + result);

                    BiometricResult status = g.fromJson(result, BiometricResult.class);

                    // A parsed result with a non-null id counts as enrolled, and the flag, id and
                    // mid are stored before the callback is posted. A null parse or a missing id
                    // only clears the enabled flag; this branch does not touch the stored id or
                    // mid.
                    if (status != null && status.getId() != null) {
                        SessionManager.setBiometricEnabled(true);
                        SessionManager.setBiometricId(status.getId());
                        SessionManager.setBiometricMid(status.getMid());

                        if (callback != null) {
                            // Posting to the main looper runs the callback on the UI thread, after
                            // the session values above are already written.
                            handler.post(() -> callback.onBiometricResult(true));
                        }
                    } else {
                        SessionManager.setBiometricEnabled(false);

                        if (callback != null) {
                            handler.post(() -> callback.onBiometricResult(false));
                        }
                    }
                });
        // shutdown() still lets the already queued task run to completion; it only stops further
        // submissions to this per-call executor.
        executor.shutdown();
    }

    public interface BiometricCallback {
        void onBiometricResult(boolean result);
    }
}
