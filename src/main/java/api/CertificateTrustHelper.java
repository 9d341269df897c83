/*
 * Builds a TLS socket factory that trusts server certificates loaded from raw resources, each
 * under its own alias. buildSslSocketFactory loads each certificate into a separate one-entry key
 * store and turns each store into platform X509 trust managers. It records those managers in
 * insertion order together with their alias. MultiTrustManager wraps that ordered map: a server
 * chain is accepted as soon as any one manager accepts it, while a client chain must pass every
 * manager.
 */
package api;

import app.core2.AppLog;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 負責初始化 SSLSocketFactory (支援多個 cert + alias)
 */
public class CertificateTrustHelper {
    /**
     * 建立 SSLSocketFactory，支援自簽憑證 / 多憑證
     * @param context Android Context
     * @param rawResIds 憑證檔 (放在 res/raw/) 的資源 ID
     * @param aliases   對應的 alias，長度必須與 rawResIds 相同
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory buildSslSocketFactory(Context context, int[] rawResIds, String[] aliases) {
        try {
            // Both arrays must be non-null, non-empty and equal in length, because index i pairs a
            // certificate with its alias. Any violation is rethrown below, wrapped in a
            // RuntimeException.
            if (rawResIds == null || aliases == null || rawResIds.length == 0 || rawResIds.length != aliases.length) {
                throw new IllegalArgumentException("rawResIds / aliases 長度必須一致且不可為空");
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The LinkedHashMap keeps the order in which certificates were given, and
            // checkServerTrusted tries them and logs their aliases in that order.
            LinkedHashMap<X509TrustManager, String> trustManagerMap = new LinkedHashMap<>();

            for (int i = 0; i < rawResIds.length; i++) {
                String alias = aliases[i];

                // A fresh key store for each certificate gives each alias its own trust manager,
                // so a rejection can be logged with the alias that made it.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and null password initialises an empty store, which
                // must happen before entries can be set.
                keyStore.load(null, null);

                // try-with-resources closes the raw resource stream even when parsing the
                // certificate fails.
                try (InputStream inputStream = context.getResources().openRawResource(rawResIds[i])) {
                    Certificate ca = certificateFactory.generateCertificate(inputStream);
                    keyStore.setCertificateEntry(alias, ca);
                }

                // Trust managers initialised from this store trust only the one certificate just
                // added, not the system certificate authorities.
                TrustManagerFactory trustManagerFactory =TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                // Only X509 managers are kept, since the wrapper delegates only X509 checks.
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManagerMap.put((X509TrustManager) tm, alias);
                    }
                }
            }

            // Multi-TrustManager
            X509TrustManager multiTrustManager = new MultiTrustManager(trustManagerMap);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is presented, and the wrapper
            // alone decides server trust.
            sslContext.init(null, new TrustManager[]{multiTrustManager}, new SecureRandom());
            return sslContext.getSocketFactory();

        } catch (Exception e) {
            // Missing resources, unparsable certificates, key store or TLS errors, and the
            // argument check all surface as one unchecked exception with the original as its
            // cause.
            throw new RuntimeException("初始化憑證失敗", e);
        }
    }

    @SuppressLint("CustomX509TrustManager")
    public static class MultiTrustManager implements X509TrustManager {
        /**
         * Holds the caller's map reference as given; iteration order decides which alias is tried
         * first.
         */
        private final LinkedHashMap<X509TrustManager, String> trustManagers;

        public MultiTrustManager(LinkedHashMap<X509TrustManager, String> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Each manager is called in turn and the first exception propagates, so a client chain
            // is accepted only if every manager accepts it.
            for (X509TrustManager tm : trustManagers.keySet()) {
                tm.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Keeps the most recent rejection, so the caller gets a concrete reason if no manager
            // accepts.
            CertificateException lastException = null;

            for (Map.Entry<X509TrustManager, String> entry : trustManagers.entrySet()) {
                X509TrustManager tm = entry.getKey();
                String alias = entry.getValue();
                try {
                    tm.checkServerTrusted(chain, authType);

                    // 驗證成功
                    AppLog.logVerbose("verifySSLCert",  "✅ verify success by " + alias );
                    // Later managers are not consulted after a success. For example, with aliases
                    // A then B where A rejects and B accepts, one failure and one success are
                    // logged and the chain is trusted.
                    return; // 有一個通過就算信任
                } catch (CertificateException e) {
                    AppLog.logVerbose("verifySSLCert" , "❌ verify fail by " + alias + " : " + e.getMessage() );
                    lastException = e;
                }
            }
            // 全部失敗則拋出最後一個錯誤
            throw (lastException != null)
                    ? lastException
                    : new CertificateException("No trust manager accepted server chain");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates each manager's accepted issuers in map order, without removing
            // duplicates.
            List<java.security.cert.X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager tm : trustManagers.keySet()) {
                issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
