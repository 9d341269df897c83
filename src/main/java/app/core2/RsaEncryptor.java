package app.core2;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;

/**
 * RSA encryption with a public key read from a raw resource.
 */
public class RsaEncryptor {
    private final String TAG = RsaEncryptor.class.getSimpleName();
    private final Context context;

    public RsaEncryptor(Context context) {
        this.context = context;
    }

    /**
     * String => PublicKey
     *
     * @param publicKeyStr RSA
     * @return public key
     */
    private PublicKey parsePublicKey(String publicKeyStr) {
        String publicKeyRelease = publicKeyStr.replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replace("-----BEGIN PUBLIC KEY-----\r\n", "").replace("-----END PUBLIC KEY-----", "");

        byte[] byteKey = Base64.decode(publicKeyRelease, Base64.DEFAULT);

        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the PEM public key text from a raw resource.
     *
     * @return PEM text, or null when reading fails
     */
    private String readPemResource(int id) {
        InputStream in = this.context.getResources().openRawResource(id);
        String str = null;
        try {
            str = IOUtils.toString(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        IOUtils.closeQuietly(in);
        return str;
    }

    /**
     * Encrypts the string with the public key in the given raw resource.
     *
     * @param plainText string field need to be cipted
     * @return cipted string
     */
    public String encrypt(String plainText, int rawResId) {
        try {
            String publicKeyStr = readPemResource(rawResId);
            PublicKey publicKey = parsePublicKey(publicKeyStr);
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptStr = cipher.doFinal(plainText.getBytes());
            return Base64.encodeToString(encryptStr, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Encrypts the string (RSA/ECB) with the public key in the given raw resource.
     *
     * @param plainText string field need to be cipted
     * @return cipted string
     */
    public String encryptEcb(String plainText, int rawResId) {
        try {
            String publicKeyStr = readPemResource(rawResId);
            PublicKey publicKey = parsePublicKey(publicKeyStr);
            if (publicKey != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encryptStr = cipher.doFinal(plainText.getBytes());
                return new String(Base64.encode(encryptStr, Base64.DEFAULT));
            } else {
                AppLog.logInfo(TAG, "no public Key!!!");
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
