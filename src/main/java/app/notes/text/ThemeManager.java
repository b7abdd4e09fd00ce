/*
 * Holds the fixed catalogue of font-size styles and app themes, and applies the user's choice.
 * Themes sit in two maps, named themes and colour themes, which are merged into allThemeNames for
 * lookups. The chosen font is stored by style id and the chosen theme by its display string, which
 * getThemeId maps back to a style id. applyFont and applyTheme apply the style to the application
 * theme on a background task, save the choice, and then recreate all activities.
 */
package app.notes.text;

import android.content.Context;
import android.text.TextUtils;

import app.log.AppLog;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.util.PreferenceUtils;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import widget.WidgetNotificationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ThemeManager {

    /**
     * These are the only font styles getFontId accepts from preferences.
     */
    private static final List<Integer> fontIds = new ArrayList<>();
    private static final LinkedHashMap<Integer, String> themeNames = new LinkedHashMap<>(24);
    private static final LinkedHashMap<Integer, String> themeColors = new LinkedHashMap<>(24);
    private static final LinkedHashMap<Integer, String> allThemeNames = new LinkedHashMap<>(48);

    static {
        fontIds.add(R.style.SmallFont);
        fontIds.add(R.style.MediumFont);
        fontIds.add(R.style.LargeFont);
        // theme
        themeNames.put(R.style.ThemeYosemite, "Yosemite");
        themeNames.put(R.style.ThemeLetter, "Letter");
        themeNames.put(R.style.ThemeSolarizedLight, "Solarized Light");
        themeNames.put(R.style.ThemeSolarizedDark, "Solarized Dark");
        themeNames.put(R.style.ThemeAyuLight, "Ayu Light");
        themeNames.put(R.style.ThemeAyuMirage, "Ayu Mirage");
        themeNames.put(R.style.ThemePureWhite, "Pure White");
        themeNames.put(R.style.ThemeTrueBlack, "True Black");
        themeNames.put(R.style.ThemeCobalt, "Cobalt");
        themeNames.put(R.style.ThemeDracula, "Dracula");
        themeNames.put(R.style.ThemeGotham, "Gotham");
        themeNames.put(R.style.ThemeToothpaste, "Toothpaste");
        themeNames.put(R.style.ThemeSepia, "Sepia");
        themeNames.put(R.style.ThemeTonight, "Tonight");
        themeNames.put(R.style.ThemeMaterialBlue, "Material Blue");
        themeNames.put(R.style.ThemeMaterialRed, "Material Red");
        // theme color
        themeColors.put(R.style.ThemeECF1F7, "EC~~F7");
        themeColors.put(R.style.Theme131313, "27~~27");
        themeColors.put(R.style.Theme38B0EB, "38~~EB");
        themeColors.put(R.style.ThemeFF5A7C, "FF~~7C");
        themeColors.put(R.style.Theme00C5AC, "00~~AA");
        themeColors.put(R.style.Theme8C6991, "8C~~91");
        themeColors.put(R.style.Theme008C8C, "00~~8C");
        themeColors.put(R.style.Theme0058A3, "00~~A3");
        themeColors.put(R.style.ThemeDB4D52, "DB~~52");
        themeColors.put(R.style.ThemeF87489, "F8~~89");
        themeColors.put(R.style.Theme2ECACF, "2E~~CF");
        themeColors.put(R.style.Theme57C2FB, "57~~FB");
        themeColors.put(R.style.ThemeE62565, "E6~~65");
        themeColors.put(R.style.Theme607D8B, "60~~8B");
        themeColors.put(R.style.ThemeB3346C, "B3~~6C");
        themeColors.put(R.style.ThemeF8A942, "F8~~42");
        // Merging both maps lets saveThemeId and getThemeId handle either kind of theme through
        // the same string key.
        allThemeNames.putAll(themeColors);
        allThemeNames.putAll(themeNames);
    }

    public static void applyFont(int fontId) {
        AsyncTaskRunner.execute(new BackgroundTask() {

            @Override
            public Integer execute() {
                // applyStyle with force true overrides attributes already set on the application
                // theme.
                BaseApplication.getInstance().getTheme().applyStyle(fontId, true);
                // Saves the id and returns it as the task result passed to onComplete.
                return saveFontId(fontId);
            }
        }, new TaskCallback<Integer>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Integer result) {
                onThemeChanged(result);
            }

            private void onThemeChanged(Integer fontId) {
                // Recreating the activities makes them inflate again under the updated application
                // theme.
                BaseApplication.getInstance().recreateAllActivities();
            }
        });
    }

    public static void applyTheme(int themeId) {
        AsyncTaskRunner.execute(new BackgroundTask() {

            @Override
            public Integer execute() {
                BaseApplication.getInstance().getTheme().applyStyle(themeId, true);
                return saveThemeId(themeId);
            }
        }, new TaskCallback<Integer>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(Integer result) {
                onThemeChanged(result);
            }

            private void onThemeChanged(Integer themeId) {
                BaseApplication.getInstance().recreateAllActivities();
                // The notification is refreshed only when the note-from-notification-bar option is
                // on.
                if (PreferenceUtils.getBoolean("key_create_note_from_notification_bar", false)) {
                    WidgetNotificationManager.getInstance().refreshNotification();
                }
            }
        });
    }

    /**
     * ThemeECF1F7 is also the fallback used by getThemeId and getThemeName.
     */
    public static void applyDefaultTheme() {
        applyTheme(R.style.ThemeECF1F7);
    }

    /**
     * Returns a fresh copy of the named themes only, without the colour themes, so changing it
     * leaves the catalogue untouched.
     */
    public static Map<Integer, String> getThemeNames() {
        Map<Integer, String> map = new LinkedHashMap<>();
        map.putAll(themeNames);
        return map;
    }

    public static int getFontId() {
        // A stored id that is not one of the three font styles falls back to MediumFont.
        int fontId = PreferenceUtils.getInt("key_font_id", R.style.MediumFont);
        if (fontIds.contains(fontId)) {
            return fontId;
        }
        return R.style.MediumFont;
    }

    public static String getFontName(Context context, int fontId) {
        if (R.style.SmallFont == fontId) {
            return context.getString(R.string.small_size);
        } else if (R.style.MediumFont == fontId) {
            return context.getString(R.string.medium_size);
        } else if (R.style.LargeFont == fontId) {
            return context.getString(R.string.large_size);
        }
        // Any other id yields an empty string.
        return "";
    }

    public static Map<Integer, String> getThemeColors() {
        // Returns the shared static map itself, not a copy as getThemeNames does.
        return themeColors;
    }

    /**
     * Reads the stored display string and scans allThemeNames for the style id registered with it.
     * An empty string, no match or any exception gives ThemeECF1F7.
     */
    public static int getThemeId() {
        try {
            String name = getThemeName();
            if (TextUtils.isEmpty(name)) {
                return R.style.ThemeECF1F7;
            }

            for (int themeId : allThemeNames.keySet()) {
                if (allThemeNames.get(themeId).equals(name)) {
                    return themeId;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return R.style.ThemeECF1F7;
    }

    public static String getThemeName() {
        // Defaults to the display string registered for ThemeECF1F7.
        return PreferenceUtils.getString("key_theme_id", allThemeNames.get(R.style.ThemeECF1F7));
    }

    public static boolean isDarkTheme() {
        // Only Theme131313 counts as dark; every other theme, named ones included, returns false.
        return R.style.Theme131313 == getThemeId();
    }

    public static boolean isColorTheme(int themeId) {
        return themeColors.containsKey(themeId);
    }

    public static int saveFontId(int fontId) {
        PreferenceUtils.putInt("key_font_id", fontId);
        return fontId;
    }

    /**
     * An id missing from allThemeNames stores nothing but is still returned, so applyTheme passes
     * it on to onComplete unchanged.
     */
    public static int saveThemeId(int themeId) {
        String name = allThemeNames.get(themeId);
        if (!TextUtils.isEmpty(name))
            PreferenceUtils.putString("key_theme_id", name);
        return themeId;
    }

}
