/*
 * Small text helpers: platform line separator constants, first-letter capitalising, equality that
 * treats null like empty, and in-place removal of a substring from an Editable.
 */
package app.util;

import android.text.Editable;
import android.text.TextUtils;

public abstract class StringUtil {

    public static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Holds only the first character, so a two-character separator such as "\r\n" yields '\r'.
     */
    public static final char lineSeparatorChar = lineSeparator.charAt(0);
    public static final String LINE_SEPARATOR = lineSeparator;
    public static final char LINE_SEPARATOR_CHAR = lineSeparatorChar;

    public static String capitalizeFirst(String value) {
        if (TextUtils.isEmpty(value) || Character.isUpperCase(value.charAt(0))) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static boolean equalsIgnoreEmpty(CharSequence o1, CharSequence o2) {
        if (TextUtils.isEmpty(o1)) {
            o1 = "";
        }
        if (TextUtils.isEmpty(o2)) {
            o2 = "";
        }
        return o1.equals(o2);
    }

    public static void removeAllOccurrences(Editable editable, String text) {
        for (int i = 0; ; ) {
            i = TextUtils.indexOf(editable, text, i);
            // An empty search text would match at every index without shrinking the text, so it
            // ends the loop at once.
            if (i < 0 || text.length() == 0) {
                break;
            }
            // The search resumes at the deletion point, because the following text has shifted
            // left into it.
            editable.delete(i, i + text.length());
        }
    }
}
