/*
 * Returns the MD5 digest of a string as 32 lowercase hex digits, or the input itself if hashing
 * fails.
 */
package app.util;

import app.log.AppLog;

import java.math.BigInteger;
import java.security.MessageDigest;

public abstract class HashUtils {

    public static String md5(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // %032x restores leading zeros that BigInteger drops.
            return String.format("%032x", new BigInteger(1, messageDigest.digest(text.getBytes())));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return text;
    }
}
