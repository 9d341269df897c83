/*
 * Decrypts and encrypts strings with AES/CBC/PKCS5Padding, using Base64 as the text form of the
 * ciphertext. Every call fetches its key and IV afresh from SecureKeyCenter. The one-argument
 * overloads delegate to the two-argument versions. In both directions any exception is printed and
 * an empty string is returned.
 */
package veldedex.seven.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AwsAesCipher {

    public static String decrypt(String encryptedValue) {
        return decrypt(encryptedValue, null);
    }

    /**
     * Base64-decodes the input, zero-pads it up to a multiple of the cipher block size, decrypts
     * it and reads the plaintext as UTF-8. Key and IV bytes come from String.getBytes() with the
     * platform default charset, so their lengths must suit AES (16, 24 or 32 for the key, 16 for
     * the IV). If they don't, init throws and an empty string is returned.
     */
    public static String decrypt(String encryptedValue, String keyValue) {

        try {
            //AES key and iv
            String secretKey = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_AesAWSEncryption_RELEASE);
            String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_AesAWSEncryption_RELEASE);

            byte[] raw = secretKey.getBytes();
            byte[] ivSpec = iv.getBytes();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();

            byte[] s = Base64.decode(encryptedValue, Base64.DEFAULT);
            int len = s.length;
            // Padding is added only when the length is not already a whole number of blocks. For
            // example, 30 decoded bytes with block size 16 give 30 % 16 = 14, so 2 bytes are added
            // for a 32-byte buffer, while 32 bytes stay 32.
            if (len % blockSize != 0) {
                int plen = blockSize - len % blockSize;
                len += plen;
            }

            byte[] dinp = new byte[len]; // zero-filled up to a whole number of blocks
            System.arraycopy(s, 0, dinp, 0, s.length);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivSpec));
            byte[] stringBytes = cipher.doFinal(dinp);
            return new String(stringBytes, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String encrypt(String originalString) {
        return encrypt(originalString, null);
    }
    /**
     * Encrypts the text's default-charset bytes and returns NO_WRAP Base64. decrypt reads the
     * result back as UTF-8, so the two agree where the default charset is UTF-8, as on Android.
     */
    public static String encrypt(String originalString, String keyValue) {

        try {
            //AES key and iv
            String secretKey = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_AesAWSEncryption_RELEASE);
            String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_AesAWSEncryption_RELEASE);

            byte[] raw = secretKey.getBytes();
            byte[] ivSpec = iv.getBytes();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();

            byte[] stringBytes = originalString.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivSpec));
            byte[] encrypted = cipher.doFinal(stringBytes);

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
