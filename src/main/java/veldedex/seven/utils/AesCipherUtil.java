/*
 * Encrypts UTF-8 text with AES in CBC mode and returns the ciphertext as single-line Base64. Each
 * public method takes its key and IV from one of three places: caller strings, a fixed literal, or
 * values fetched from SecureKeyCenter. It then either builds its own PKCS7 cipher or hands the
 * work to encryptBytes for the PKCS5 transform. toIvBytes forces a caller-supplied IV to exactly
 * 16 bytes. Errors are printed and turned into a null or empty-string result rather than thrown,
 * so callers must check what comes back.
 */
package veldedex.seven.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

    /**
     * Returns null when message or keyInfo is null, or when any later step throws. The key's UTF-8
     * bytes are used as they are, so that length must be 16, 24 or 32 or init fails and null is
     * returned. The IV, by contrast, is sized to 16 bytes by toIvBytes; a null iv throws inside it
     * and also ends as null.
     */
    public static String encryptPkcs7(String message, String keyInfo, String iv) {
        if (message == null || keyInfo == null) return null;
        try {
            byte[] input = message.getBytes("UTF-8");

            byte[] keyBytes = keyInfo.getBytes("UTF-8");
            byte[] ivBytes = toIvBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));

            byte[] encrypted = cipher.doFinal(input);
            // NO_WRAP keeps the Base64 on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null checks and key-length rule as encryptPkcs7, but the cipher work is done by
     * encryptBytes with PKCS5Padding.
     */
    public static String encryptPkcs5(String message, String keyInfo, String iv) {
        if (message == null || keyInfo == null) return null;
        try {
            byte[] input = message.getBytes("UTF-8");

            byte[] keyBytes = keyInfo.getBytes("UTF-8");
            byte[] ivBytes = toIvBytes(iv);

            byte[] output = encryptBytes(input, keyBytes, ivBytes);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used by encryptPkcs5 and encryptWithStoredKey. It throws every crypto failure to the caller,
     * which does the catching. ivBytes must be exactly one 16-byte AES block or init throws
     * InvalidAlgorithmParameterException.
     */
    private static byte[] encryptBytes(byte[] input, byte[] keyBytes, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(ivBytes));

        return cipher.doFinal(input);
    }

    /**
     * Pads or cuts the IV's UTF-8 bytes to exactly 16. For example, a 5-character ASCII IV gives
     * its 5 bytes followed by 11 zero bytes, and a 20-byte IV keeps only its first 16.
     */
    private static byte[] toIvBytes(String iv) throws UnsupportedEncodingException {
        byte[] bytes = new byte[16];

        byte[] ivBytes = iv.getBytes("UTF-8");

        System.arraycopy(ivBytes, 0, bytes, 0, Math.min(ivBytes.length, bytes.length));

        return bytes;
    }

    /**
     * Uses one fixed string literal for both key and IV. Arrays.copyOf zero-fills or truncates it
     * to 32 bytes for an AES-256 key and to 16 bytes for the IV. Unlike the caller-key methods,
     * failure returns an empty string. A null origin throws inside the try, so it also ends as an
     * empty string.
     */
    public static String encryptDefault(String origin) {
        try {
            byte[] input = origin.getBytes("UTF-8");

            byte[] keyBytes = Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes("UTF-8"), 32);
            byte[] ivBytes = Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes("UTF-8"), 16);

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            byte[] encrypted = cipher.doFinal(input);

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Key and IV come from SecureKeyCenter by ID. The IV does not pass through toIvBytes, so its
     * UTF-8 form must already be 16 bytes, and the key must be 16, 24 or 32 bytes. Otherwise
     * encryptBytes throws and an empty string is returned.
     */
    public static String encryptWithStoredKey(String message) {
        String secretKey = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_iGift20_RELEASE);
        String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_iGift20_RELEASE);

        try {
            byte[] input = message.getBytes("UTF-8");

            byte[] keyBytes = secretKey.getBytes("UTF-8");
            byte[] ivBytes = iv.getBytes("UTF-8");

            byte[] output = encryptBytes(input, keyBytes, ivBytes);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // error
        return "";
    }
}
