/*
 * Loads and saves the list of special characters in one string preference, with one entry per
 * line. A missing or empty value loads the built-in defaults instead, so reset and saving an empty
 * list both lead back to the defaults. Each load returns a new, changeable list.
 */
package store;

import android.text.TextUtils;

import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's special characters, kept in one preference, one entry a line. With nothing stored
 * the defaults are listed.
 */
public class SpecialCharacterStore {

    private static final String KEY = "key_special_characters";

    private static final String[] DEFAULTS = {"©", "®", "™", "°", "±", "×", "÷", "≈", "≠", "≤", "≥", "∞",
            "€", "£", "¥", "§", "¶", "•", "…", "—", "←", "→", "↑", "↓", "✓"};

    public static List<String> load() {
        // A missing preference reads as "", which the next check treats exactly like a cleared
        // one.
        String value = PreferenceUtils.getString(KEY, "");
        // An empty list that was saved is stored as "", so it also loads as the defaults rather
        // than as an empty list.
        if (TextUtils.isEmpty(value)) {
            return loadDefaults();
        }
        // Splits on line breaks; String.split drops trailing empty strings, so "©\n®\n" gives two
        // entries.
        return new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    public static List<String> loadDefaults() {
        // Copied into an ArrayList so callers can change the list without touching DEFAULTS.
        return new ArrayList<>(Arrays.asList(DEFAULTS));
    }

    public static void reset() {
        // Storing "" makes the next load return the defaults.
        PreferenceUtils.putString(KEY, "");
    }

    public static void save(List<?> characters) {
        // Entries are joined with line breaks, so an entry that itself contains one loads back as
        // two.
        StringBuilder builder = new StringBuilder();
        for (Object character : characters) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // Each entry is written using its toString; ["©", "€"] is stored as "©\n€".
            builder.append(character);
        }
        PreferenceUtils.putString(KEY, builder.toString());
    }
}
