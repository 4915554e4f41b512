/*
 * Encrypts short strings with an RSA public key given as base64 text and returns the ciphertext as
 * single-line base64.
 */
package me.evvivex.alsafadi.utility;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtility {

    /**
     * Encrypts plainText with the base64 (X.509) RSA public key; null when the key or the encryption fails.
     */
    public static String encrypt(String plainText, String key) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            // PKCS#1 v1.5 padding caps the input at the key length in bytes minus 11, e.g. 245
            // UTF-8 bytes for a 2048-bit key. Longer text throws inside doFinal, and the method
            // then returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("RSAUtility", "" + e);
        }
        return null;
    }
}
