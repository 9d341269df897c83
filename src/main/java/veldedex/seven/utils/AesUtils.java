/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64. Both methods fetch the key and IV from SecureKeyCenter on every call and turn them
 * into bytes with the default charset, so the key must come out as 16, 24 or 32 bytes and the IV
 * as 16 bytes. encrypt returns unwrapped Base64 and decrypt expects that form back. Any failure is
 * printed and becomes "", so decrypt's "" cannot be told apart from an encrypted empty string.
 */
package veldedex.seven.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    public static String decrypt(String input, String aesIv) {
        try {
            //從secure取得AES KEY
            String key = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_MISSION);
            String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_MISSION);

            byte[] rawKey = key.getBytes();
            byte[] ivByte = iv.getBytes();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            int blockSize = cipher.getBlockSize();

            // Base64.DEFAULT decoding accepts input with or without line breaks, so the NO_WRAP
            // output of encrypt decodes here.
            byte[] dataBytes = Base64.decode(input, Base64.DEFAULT);
            int plaintextLength = dataBytes.length;
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

            SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivByte);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] results = cipher.doFinal(plaintext);

            // Plaintext bytes are read as UTF-8, while encrypt takes input.getBytes() in the
            // default charset; on Android that default is UTF-8, so a round trip keeps the text.
            return new String(results, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String encrypt(String input, String aesIv) {
        try {
            //從secure取得AES KEY
            String key = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_KEY_FOR_MISSION);
            String iv = SecureKeyCenter.getKey(SecureKeyCenter.KeyId.AES_IV_FOR_MISSION);

            byte[] rawKey = key.getBytes();
            byte[] ivByte = iv.getBytes();

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();
            byte[] plaintext = input.getBytes();

            SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] results = cipher.doFinal(plaintext);

            // NO_WRAP keeps the Base64 on a single line with no trailing newline.
            String decryptString = Base64.encodeToString(results, Base64.NO_WRAP);

            return decryptString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
