/*
 * Every lookup wraps the application context anew with the theme id ThemeManager holds at that
 * moment, so results follow a theme change without caching. getColor gives exactly what
 * resolveColor gives.
 */
package app.appearance;

import android.content.Context;

import com.telvira.android.application.BaseApplication;

import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;

/** Theme colours for code without a Context: resolved against the app themed with the chosen theme. */
public abstract class ThemeColors {

    private static Context themedContext() {
        return ThemeUtils.wrapContext(BaseApplication.getInstance(), ThemeManager.getThemeId());
    }

    public static int resolveColor(int attr) {
        return ThemeUtils.getThemeValue(themedContext(), attr);
    }

    public static int getColor(int attr) {
        return resolveColor(attr);
    }

    public static int withAlphaResolved(int alpha, int attr) {
        return ThemeUtils.getThemeColorWithAlpha(themedContext(), alpha, attr);
    }

    public static int getBorderColor() {
        return ThemeUtils.getDividerColor(themedContext());
    }
}
