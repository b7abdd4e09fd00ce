/*
 * Wraps one shared SharedPreferences file, named "Preferences" and private to the app, with typed
 * getters and setters that catch and log exceptions. initPreferences must run first; until then
 * the field is null, each getter logs the resulting exception and returns its default, and each
 * setter logs and returns false. Setters write with commit and report whether the write reached
 * storage.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.log.AppLog;

public abstract class PreferenceUtils {

    /**
     * Set only by initPreferences; every read and write goes through this one instance.
     */
    private static SharedPreferences preferences;

    public static void initPreferences(Context context) {
        // Calling this again replaces the instance, but the fixed name means it opens the same
        // file.
        preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            // A value stored under the key with another type makes the read throw
            // ClassCastException; here, as in the other getters, it is caught and the default is
            // returned.
            return preferences.getBoolean(key, defValue);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defValue;
    }

    public static float getFloat(String key, float defValue) {
        try {
            return preferences.getFloat(key, defValue);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defValue;
    }

    public static int getInt(String key, int defValue) {
        try {
            return preferences.getInt(key, defValue);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defValue;
    }

    public static long getLong(String key, long defValue) {
        try {
            return preferences.getLong(key, defValue);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defValue;
    }

    public static String getString(String key, String defValue) {
        try {
            return preferences.getString(key, defValue);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defValue;
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * The default also stands in for a stored empty string.
     */
    public static String getStringOrDefault(String key, String defValue) {
        String value = getString(key, defValue);
        // For example, a stored "" gives defValue, while a stored "x" gives "x".
        return TextUtils.isEmpty(value) ? defValue : value;
    }

    public static boolean putBoolean(String key, boolean value) {
        try {
            // Each setter opens its own editor and commits a single key, so related values are
            // written in separate commits.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            // commit blocks the calling thread until the write finishes, and its success flag
            // becomes this method's result.
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static boolean putFloat(String key, float value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static boolean putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static boolean putLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }

    public static boolean putString(String key, String value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
