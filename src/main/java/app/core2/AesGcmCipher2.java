package app.core2;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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

public class AesGcmCipher2 {
  private static byte[] encryptGcm(byte[] preEncryption, byte[] password, byte[] clientHash)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException {

    SecretKeySpec secretKeySpec = new SecretKeySpec(password, "AES");
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    GCMParameterSpec s = new GCMParameterSpec(128, clientHash);
    c.init(Cipher.ENCRYPT_MODE, secretKeySpec, s);
    return c.doFinal(preEncryption);
  }

  public static String encryptToBase64(String planText, String nonce)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException {

    byte[] preEncryption = planText.getBytes(StandardCharsets.UTF_8);
    byte[] password = Arrays.copyOf(nonce.getBytes(StandardCharsets.UTF_8), 32);
    byte[] clientHash = Arrays.copyOf(nonce.getBytes(StandardCharsets.UTF_8), 12);

    byte[] p = encryptGcm(preEncryption, password, clientHash);
    byte[] emi = Arrays.copyOfRange(p, 0, p.length - 16);
    byte[] hash = Arrays.copyOfRange(p, p.length - 16, p.length);

    ByteBuffer buffer = ByteBuffer.allocate(emi.length + hash.length);
    buffer.put(emi);
    buffer.put(hash);
    return Base64.encodeToString(buffer.array(), Base64.URL_SAFE);
  }
}
