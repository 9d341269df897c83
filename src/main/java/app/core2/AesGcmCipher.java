/*
 * encryptPayload and decryptPayload are the entry points, and each calls requireKey first.
 * encryptPayload then hands off to encryptToBase64, which derives the key and nonce, runs
 * encryptGcm, and joins the ciphertext and tag before encoding. decryptPayload reverses this in a
 * single doFinal, because Java's GCM cipher expects the tag appended to the ciphertext.
 */
package app.core2;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for payloads, in the form {@link #encryptToBase64} writes: the key text's UTF-8 bytes,
 * padded to 32, are the key and their first 12 the nonce; the text is URL-safe Base64 of the
 * ciphertext followed by its tag. A missing key encrypts and decrypts nothing.
 */
public class AesGcmCipher {

    public static String encryptPayload(String text, String key) throws GeneralSecurityException {
        requireKey(key);
        return encryptToBase64(text, key);
    }

    public static String decryptPayload(String text, String key) throws GeneralSecurityException {
        requireKey(key);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] sealed;
        try {
            // trim drops surrounding whitespace, such as the trailing newline that encodeToString
            // adds without NO_WRAP. A decode failure is rethrown as GeneralSecurityException, so
            // callers handle a single exception type.
            sealed = Base64.decode(text.trim(), Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Arrays.copyOf truncates or pads with zero bytes. A 20-byte key text becomes a 32-byte
        // AES-256 key ending in 12 zero bytes, and its first 12 bytes serve as the nonce.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes, 32), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(keyBytes, 12)));
        // doFinal checks the 128-bit tag and throws AEADBadTagException when the text, key or tag
        // does not match.
        return new String(c.doFinal(sealed), StandardCharsets.UTF_8);
    }

    private static byte[] encryptGcm(byte[] preEncryption, byte[] key, byte[] iv)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmSpec);
        return cipher.doFinal(preEncryption);
    }

    public static String encryptToBase64(String planText, String keyText)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {

        byte[] preEncryption = planText.getBytes(StandardCharsets.UTF_8);
        byte[] key = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 32);
        byte[] iv = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 12);

        byte[] sealed = encryptGcm(preEncryption, key, iv);
        // GCM output is the ciphertext followed by a 16-byte tag. A 5-byte text gives 21 sealed
        // bytes, which split into 5 + 16.
        byte[] ciphertext = Arrays.copyOfRange(sealed, 0, sealed.length - 16);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);

        // Rejoins the two parts in the order decryptPayload expects: ciphertext, then tag.
        ByteBuffer buffer = ByteBuffer.allocate(ciphertext.length + tag.length);
        buffer.put(ciphertext);
        buffer.put(tag);
        // URL_SAFE writes '-' and '_' in place of '+' and '/', keeps the '=' padding, and wraps
        // long output with line breaks.
        return Base64.encodeToString(buffer.array(), Base64.URL_SAFE);
    }

    /**
     * Only null and empty keys are rejected here. Any other key text is padded or truncated to
     * fit.
     */
    private static void requireKey(String key) throws InvalidKeyException {
        if (key == null || key.isEmpty()) {
            throw new InvalidKeyException("no key");
        }
    }
}
