package app.core2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for payloads, in the form {@link AesGcmCipher2} writes: the key text's UTF-8 bytes,
 * padded to 32, are the key and their first 12 the nonce; the text is URL-safe Base64 of the
 * ciphertext followed by its tag. A missing key encrypts and decrypts nothing.
 */
public class AesGcmCipher {

    public static String encryptPayload(String text, String key) throws GeneralSecurityException {
        requireKey(key);
        return AesGcmCipher2.encryptToBase64(text, key);
    }

    public static String decryptPayload(String text, String key) throws GeneralSecurityException {
        requireKey(key);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] sealed;
        try {
            sealed = Base64.decode(text.trim(), Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, 32), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(keyBytes, 12)));
        return new String(c.doFinal(sealed), StandardCharsets.UTF_8);
    }

    private static void requireKey(String key) throws InvalidKeyException {
        if (key == null || key.isEmpty()) {
            throw new InvalidKeyException("no key");
        }
    }
}
