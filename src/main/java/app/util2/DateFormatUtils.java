/*
 * Formats epoch milliseconds as text in the default locale, either with a SimpleDateFormat pattern
 * or with android.icu DateFormat style constants. A new formatter is created on each call, and any
 * exception is logged through AppLog. The single-value formatters then return "N/A", while
 * formatDateAndTime returns whatever text it had built before the failure.
 */
package app.util2;

import android.icu.text.DateFormat;
import android.text.TextUtils;

import app.log.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateFormatUtils {

    public static String formatWithPattern(long timeMillis, String pattern) {
        try {
            // A malformed or null pattern makes the constructor throw, which lands in the catch
            // and yields "N/A".
            SimpleDateFormat sdf = new SimpleDateFormat(pattern,
                    Locale.getDefault());
            return sdf.format(new Date(timeMillis));
        } catch (Exception ex) {
            AppLog.logException(ex);
            return "N/A";
        }
    }

    /**
     * An empty pattern gives the locale's default date format.
     */
    public static String formatDate(long timeMillis, String pattern) {
        // TextUtils.isEmpty also treats null as empty, so a null pattern takes the style-based
        // path too.
        if (TextUtils.isEmpty(pattern)) {
            return formatDate(DateFormat.DEFAULT, timeMillis);
        }
        return formatWithPattern(timeMillis, pattern);
    }

    public static String formatNow(String pattern) {
        return formatDate(System.currentTimeMillis(), pattern);
    }

    public static String formatDateTime(long timeMillis) {
        // Gives a default-style date, then one space, then a short-style time.
        return formatDateAndTime(DateFormat.DEFAULT, DateFormat.SHORT, timeMillis);
    }

    public static String formatDate(int style,
                                    long timeMillis) {
        try {
            DateFormat df = DateFormat.getDateInstance(style, Locale.getDefault());
            return df.format(new Date(timeMillis));
        } catch (Exception ex) {
            AppLog.logException(ex);
            return "N/A";
        }
    }

    public static String formatDateAndTime(int dateStyle,
                                           int timeStyle, long timeMillis) {
        // Built step by step: if the time formatter throws, the date text and its trailing space
        // are still returned; if the date formatter throws, the result is empty.
        StringBuilder sb = new StringBuilder();
        try {
            android.icu.text.DateFormat df = DateFormat.getDateInstance(
                    dateStyle, Locale.getDefault());
            sb.append(df.format(new Date(timeMillis)));
            sb.append(" ");
            df = DateFormat.getTimeInstance(timeStyle, Locale.getDefault());
            sb.append(df.format(new Date(timeMillis)));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return sb.toString();
    }

    public static String formatTime(int style, long timeMillis) {
        try {
            DateFormat df = DateFormat.getTimeInstance(style, Locale.getDefault());
            return df.format(new Date(timeMillis));
        } catch (Exception ex) {
            AppLog.logException(ex);
            return "N/A";
        }
    }

    /**
     * Captures the current time at the moment of the call.
     */
    public static Date now() {
        return new Date();
    }

}
