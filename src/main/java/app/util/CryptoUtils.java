/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, using the key string's UTF-8
 * bytes directly as the AES key and carrying ciphertext as Base64 text. Both directions return the
 * input unchanged when either argument is null or empty or when any step throws, so a caller gets
 * its own text back from a failed call.
 */
package app.util;

import android.util.Base64;

import app.log.AppLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public abstract class CryptoUtils {

    public static String decrypt(String value, String key) {
        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(key)) {
            try {
                byte[] encryptedBytes = Base64.decode(value, Base64.DEFAULT);
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                // AES accepts only 16, 24 or 32 key bytes; any other UTF-8 length makes init
                // throw, and the value comes back unchanged.
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return value;
    }

    public static String encrypt(String value, String key) {
        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(key)) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                byte[] encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Base64.DEFAULT wraps long output into lines and ends it with a newline.
                return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return value;
    }
}
