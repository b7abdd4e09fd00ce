/*
 * Static helpers that read app and device facts through the PackageManager, system services and
 * the application singleton, plus a vibrate call. Each method catches its own exceptions and
 * returns a fallback (empty string, 0 or false) instead of throwing. Callers must therefore treat
 * those values as unknown rather than as real results.
 */
package com.telvira.android.helper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import app.log.AppLog;

import com.telvira.android.application.BaseApplication;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * basic app info helper
 *
 */

public class AppInfoHelper {
    
    /**
     * Preset durations in milliseconds. They are public and not final, so a write from any caller
     * changes them for all callers.
     */
    public static long longVibrateMillis = 50;
    public static long shortVibrateMillis = 30;

    public static String getDeviceId() {
        try {
            Context context = BaseApplication.getInstance();
            // The seed is the ANDROID_ID joined with the package name. If ANDROID_ID is null,
            // string concatenation yields "null" followed by the package name.
            String deviceMaterial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) 
                    + context.getPackageName();
            // nameUUIDFromBytes makes a type 3, MD5-based UUID, so the same seed always gives the
            // same ID. Removing the dashes leaves 32 hex characters.
            String uuid = UUID.nameUUIDFromBytes(deviceMaterial.getBytes()).toString();
            return uuid.replace("-", "");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static long getFirstInstallTime(Context mContext) {
        long firstInstallTime = 0;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // Stays 0 when the package lookup fails.
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return firstInstallTime;
    }

    public static String getSignatureSha1(Context context) {
        StringBuilder builder = new StringBuilder();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed.
            Signature signature = packageInfo.signatures[0];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(signature.toByteArray());

            for(int i = 0; i < digest.length; i++) {
                // Masking with 255 turns a signed byte into 0..255; for example, byte -1 becomes
                // 255 and then "ff". A value of 10 gives "a", which is padded to "0a" below. A
                // completed digest therefore yields 40 lowercase hex characters, and a failure
                // before the loop yields an empty string.
                String hex = Integer.toHexString(digest[i] & 255).toLowerCase(Locale.US);
                if(hex.length() == 1) {
                    builder.append("0");
                }
                builder.append(hex);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return builder.toString();
    }

    public static String getStoreChannel(Context context) {
        try {
            // Reads the manifest meta-data value under "store". An absent key gives null, while
            // having no meta-data at all throws inside the chain and ends in "".
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("store");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }

    public static String getVersionName() {
        try {
            Context context = BaseApplication.getInstance();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";
    }
    
    public static boolean isFingerprintAvailable(Context context) {
        try {
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // All three checks must pass, in this order: hardware present, a secure lock screen,
            // then an enrolled fingerprint. Any exception also yields false.
            if (!fingerprintManager.isHardwareDetected()) {
                return false;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                return false;
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        
        return true;
    }
    
    public static void vibrate(long durationMs) {
        try {
            Vibrator vibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            // Branches on API 26 (O), where VibrationEffect exists; older versions use the plain
            // duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(5, 255));
            } else {
                vibrator.vibrate(durationMs);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
