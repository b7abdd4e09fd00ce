/*
 * Static helpers that read colours, booleans, dimensions and resource ids from a context's theme,
 * read strings and drawables from the application, and do small colour conversions. The theme
 * readers resolve the attribute with Resources.Theme.resolveAttribute. Those needing a typed value
 * read it through obtainStyledAttributes and recycle the TypedArray in finally. Failures are
 * logged and turned into 0 or false rather than thrown.
 */
package app.notes.text;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.log.AppLog;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

public abstract class ThemeUtils {

    /**
     * Replaces the alpha channel and keeps red, green and blue: alpha 128 on 0xFF336699 gives
     * 0x80336699. Alpha below 0, or 255 and above, returns the colour unchanged with its original
     * alpha.
     */
    public static int withAlpha(int alpha, int color) {
        if (alpha < 0 || alpha >= 255) {
            return color;
        }

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(alpha, r, g, b);
    }

    public static boolean getThemeBoolean(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        TypedArray typedArray = null;
        try {
            theme.resolveAttribute(id, typedValue, true);
            // Uses the resolved data as a style resource and reads attribute id from it, giving
            // false if it is absent.
            typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{id});
            return typedArray.getBoolean(0, false);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (EmptyUtils.isNotNull(typedArray)) {
                typedArray.recycle();
            }
        }
        return false;
    }

    public static int getThemeValue(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        try {
            theme.resolveAttribute(id, typedValue, true);
            // For a colour attribute this is the ARGB int; if the attribute is not found, data
            // keeps the TypedValue default of 0.
            return typedValue.data;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    public static int getThemeColorWithAlpha(Context context, int alpha, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        try {
            theme.resolveAttribute(id, typedValue, true);

            int finalColor = typedValue.data;
            // Follows the same rule as withAlpha: only alpha values 0 to 254 replace the theme
            // colour's alpha.
            if (alpha < 0 || alpha >= 255) return finalColor;

            int r = Color.red(finalColor);
            int g = Color.green(finalColor);
            int b = Color.blue(finalColor);

            return Color.argb(alpha, r, g, b);

        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Uses the application's resources, so no activity theme is involved; the result is rounded to
     * whole pixels.
     */
    public static int getDimenPixelSize(int id) {
        return BaseApplication.getInstance().getResources().getDimensionPixelSize(id);
    }

    public static String getThemeColorHex(Context context, int id) {
        // Drops the first two hex digits, which is the alpha byte in an eight-digit value:
        // 0xFF336699 prints as "ff336699" and becomes "#336699".
        return "#" + Integer.toHexString(getThemeValue(context, id)).substring(2);
    }

    public static int getThemeResourceId(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        TypedArray typedArray = null;
        try {
            theme.resolveAttribute(id, typedValue, true);
            typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{id});
            // Returns 0 when the attribute holds no resource reference.
            return typedArray.getResourceId(0, 0);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (EmptyUtils.isNotNull(typedArray)) {
                typedArray.recycle();
            }
        }
        return 0;
    }

    public static int getThemeDimenPixelSize(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        TypedArray typedArray = null;
        try {
            theme.resolveAttribute(id, typedValue, true);
            typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{id});
            // Gives the dimension in whole pixels, or 0 when it is not set.
            return typedArray.getDimensionPixelSize(0, 0);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (EmptyUtils.isNotNull(typedArray)) {
                typedArray.recycle();
            }
        }
        return 0;
    }

    public static int getShadowColor(Context context) {
        // Fixed black at alpha 100 of 255; the context is not read.
        return Color.argb(100, 0, 0, 0);
    }

    public static int getDividerColor(Context context) {
        int themeColor = getThemeValue(context, R.attr.colorBackground);
        int colorRGB = 255;
        // Light backgrounds (luminance above 0.5) get a black divider and dark ones a white one,
        // both at alpha 25.
        if (ColorUtils.calculateLuminance(themeColor) > 0.5) {
            colorRGB = 0;
        }
        return Color.argb(25, colorRGB, colorRGB, colorRGB);
    }

    public static String getString(int id) {
        return BaseApplication.getInstance().getResources().getString(id);
    }

    public static boolean isReverseStatusBar(Context context) {
        return getThemeBoolean(context, R.attr.reverseStatusBar);
    }

    /**
     * Formats the colour as "r,g,b,alpha": 0xFFFF0000 with 0.5 gives "255,0,0,0.5", and the
     * colour's own alpha is ignored.
     */
    public static String colorToString(int color, float alpha) {
        StringBuilder builder = new StringBuilder();
        builder.append(Color.red(color)).append(",");
        builder.append(Color.green(color)).append(",");
        builder.append(Color.blue(color)).append(",");
        builder.append(alpha);
        return builder.toString();
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(BaseApplication.getInstance(), id);
    }

    /**
     * Gives the window the status and navigation bar colours of the activity's theme.
     */
    public static void applyWindowColors(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(getThemeValue(activity, android.R.attr.statusBarColor));
        window.setNavigationBarColor(getThemeValue(activity, android.R.attr.navigationBarColor));
    }

    /**
     * The androidx wrapper copies the wrapped context's theme and then applies the given style
     * over it.
     */
    public static Context wrapContext(Context oldContext, int themeId) {
        return new ContextThemeWrapper(oldContext, themeId);
    }

}
