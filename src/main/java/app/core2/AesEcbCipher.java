package app.core2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key text's UTF-8 bytes as the key, the ciphertext as Base64: the
 * badge codes the mission page shows and the badge scanner reads.
 */
public class AesEcbCipher {

    private static final String TAG = AesEcbCipher.class.getSimpleName();

    /** Base64 of the encrypted text; "" when it cannot be encrypted (e.g. no key). */
    public static String encryptAes(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
            return "";
        }
    }

    /** The decrypted text; null when the input or key does not decrypt. */
    public static String decryptAes(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.logError(TAG, e.getMessage());
            return null;
        }
    }
}
