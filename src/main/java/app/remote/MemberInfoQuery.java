/*
 * Fetches a fresh AccessToken for the current member and hands it to a callback on the main
 * thread. queryMemberInfo signs a RequestPayload with the live session token and member id, with
 * no cached fallback, unlike the other queries here. It encrypts the payload with AwsAesCipher,
 * URL-encodes it and sends it through ApiClient.refreshAccessToken. Every path inside the try
 * block ends in a single callback call: the decoded token on status S, otherwise null.
 */
package app.remote;

import app.member.RequestPayload;
import app.member.TokenRefreshResult;

import app.core2.ApiRequestSigner;
import app.model.AccessToken;
import app.database.CryptoConfig;
import app.store.SessionManager;

import api.ApiClient;

import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.AwsAesCipher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberInfoQuery {
    private static final String TAG = "x";

    public static MemberInfoQuery create() {
        return new MemberInfoQuery();
    }

    public void queryMemberInfo(final MemberCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
                    final ApiClient client = new ApiClient("01");
                    final RequestPayload payload = new RequestPayload();
                    payload.setClientId("YOUR_CLIENT_ID");
                    payload.setAppKey(CryptoConfig.API_APP_KEY);
                    payload.setDeviceInfo(CryptoConfig.getDeviceInfo());
                    payload.setAccessToken(SessionManager.getAccessToken());
                    payload.setMemberId(SessionManager.getMid());

                    final String timestamp = AppUtils.currentTimestamp();
                    payload.setNonce(timestamp);

                    // The signature covers the same token, member id and timestamp that were
                    // placed on the payload just above.
                    final String signature = ApiRequestSigner.signQuery(SessionManager.getAccessToken(), SessionManager.getMid(), timestamp);
                    payload.setSignature(signature);
                    try {
                        final Gson g = new Gson();
                        final String item = g.toJson(payload);
                        final String encryptStr = AwsAesCipher.encrypt(item);

                        // URLEncoder turns characters such as + and / in the ciphertext into
                        // percent escapes before the value reaches refreshAccessToken.
                        final TokenRefreshResult result = client.refreshAccessToken(URLEncoder.encode(encryptStr, "utf-8"));
                        if (result != null) {
                            // Only the literal status S counts as success; only then is the data
                            // field decrypted and parsed into an AccessToken.
                            if (result.getStatus().equals("S")) {
                                final String decryptStr = AwsAesCipher.decrypt(result.getData());
                                Log.d(TAG, "decryptStr received");
                                final AccessToken data = g.fromJson(decryptStr, AccessToken.class);
                                handler.post(() -> {
                                    callback.onMemberInfo(data);
                                });
                            } else {
                                handler.post(() -> {
                                    callback.onMemberInfo(null);
                                });
                            }
                        } else {
                            handler.post(() -> {
                                callback.onMemberInfo(null);
                            });
                        }
                    } catch (Exception e) {
                        handler.post(() -> {
                            callback.onMemberInfo(null);
                        });
                    }
                });
        // The queued task still runs after shutdown(); the executor just accepts no more work.
        executor.shutdown();
    }

    public interface MemberCallback {
        void onMemberInfo(AccessToken data);
    }
}
