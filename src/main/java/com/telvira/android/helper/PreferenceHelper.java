/*
 * Typed get and put wrappers around one static SharedPreferences, which init() opens as an
 * encrypted store named "notes". init must run before any other call, because until then prefs is
 * null. In that state every getter returns its default and every putter returns false, with the
 * NullPointerException logged. If init itself fails, this state lasts for the rest of the process.
 */
package com.telvira.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.log.AppLog;

public class PreferenceHelper {

    /**
     * Shared by all methods and set only by init.
     */
    private static SharedPreferences prefs;

    /**
     * Returns defaultValue both when the key is absent and when reading throws; for example, a
     * stored value of another type causes a ClassCastException.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultValue;
        }
    }

    public static float getFloat(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue) {
        try {
            return prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultValue;
        }
    }

    public static String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            AppLog.logException(e);
            return defaultValue;
        }
    }

    public static void init(Context context) {
        try {
            // The master key uses AES-256-GCM, and MasterKey.Builder keeps it in the Android
            // Keystore.
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Key names are encrypted with deterministic AES-256-SIV, so the same name always maps
            // to the same stored entry. Values use AES-256-GCM.
            prefs = EncryptedSharedPreferences.create(
                    context,
                    "notes",
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static boolean putBoolean(String key, boolean value) {
        try {
            // Each put writes one key with commit(), which waits for the write and returns whether
            // it succeeded; an exception also yields false.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    public static boolean putFloat(String key, float value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    public static boolean putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    public static boolean putLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    public static boolean putString(String key, String value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }
}
