/*
 * Manages the app font chosen through the "key_font_path" preference. A value with no path
 * separator names a font under the assets fonts folder, and any other non-empty value is a file
 * path. loadFont turns that value into a Typeface, keeps it in a static field and writes it by
 * reflection into Typeface's SANS_SERIF, SERIF and MONOSPACE fields, so loadFont or setFontPath
 * must run before getTypeface returns anything other than the default. The other helpers build
 * font names, a URI for the font, the font file list and cached theme dimensions.
 */
package app.notes.text;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import com.telvira.android.R;

import java.io.File;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.log.AppLog;
import app.util.PreferenceUtils;
import app.util.AssetHelper;
import app.util2.EmptyUtils;

public abstract class FontManager {

    /**
     * Maps a dimension resource id to its pixel value; shared by all contexts and never cleared.
     */
    private static final Map sizeCache = new HashMap();
    private static Typeface currentTypeface = Typeface.DEFAULT;

    public static Typeface getTypeface(Context context) {
        // The context is not used.
        return EmptyUtils.isNull(currentTypeface) ? Typeface.DEFAULT : currentTypeface;
    }

    public static String getFontName(Context context) {
        String fontPath = PreferenceUtils.getString("key_font_path");
        if (!TextUtils.isEmpty(fontPath)) {
            try {
                File file = new File(fontPath);
                // An asset name without a separator comes back unchanged, since getName returns
                // the whole string.
                return file.getName();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return context.getString(R.string.system_font);
    }

    public static String getFontPath() {
        String fontPath = PreferenceUtils.getString("key_font_path");
        if (!TextUtils.isEmpty(fontPath)) {
            if (!fontPath.contains(File.separator)) {
                return StringUtils.join(new String[]{"file:///android_asset/fonts/", fontPath});
            } else {
                try {
                    File file = new File(fontPath);
                    if (file.exists()) {
                        return Uri.fromFile(file).toString();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        // Reached with an empty preference or a path to a missing file, and returns the stored
        // value as it is.
        return fontPath;
    }

    public static float getDimension(Context context, int resId) {
        float f = 0f;
        // The cache is keyed by resId only, so later calls return the first value found,
        // regardless of context or theme.
        if (sizeCache.containsKey(resId)) {
            f = ((Float) sizeCache.get(resId)).floatValue();
        } else {
            try {
                float dimen = ThemeUtils.getThemeDimenPixelSize(context, resId);
                // Converting from pixels to pixels leaves the value unchanged, so 48 stays 48.
                f = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, dimen, context.getResources().getDisplayMetrics());
                sizeCache.put(resId, f);
            } catch (Exception e) {
                // On failure 0 is returned and nothing is cached, so the next call tries again.
                AppLog.logException(e);
            }
        }
        return f;
    }

    public static float getScaledDimension(Context context, int resId, float scale) {
        return getDimension(context, resId) * scale;
    }

    public static List getFontSizeStyles() {
        // A new list on each call, ordered from small to large.
        List sizeStyles = new ArrayList();
        sizeStyles.add(R.style.SmallFont);
        sizeStyles.add(R.style.MediumFont);
        sizeStyles.add(R.style.LargeFont);
        return sizeStyles;
    }

    public static void loadFont(Context context) {
        String fontPath = PreferenceUtils.getString("key_font_path");
        if (TextUtils.isEmpty(fontPath)) {
            currentTypeface = Typeface.DEFAULT;
        } else {
            try {
                if (fontPath.contains(File.separator)) {
                    currentTypeface = Typeface.createFromFile(fontPath);
                } else {
                    currentTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
                }
            } catch (Exception e) {
                // An unloadable font clears the preference. currentTypeface keeps its previous
                // value, which is then applied below.
                PreferenceUtils.putString("key_font_path", "");
            }
        }
        overrideSystemTypeface(currentTypeface);
    }

    public static List getFontFiles(Context context) {
        List fonts = AssetHelper.listFonts(context);
        // System.ttf is added as an entry for the system font and is sorted with the asset names.
        fonts.add("System.ttf");
        String fontPath = PreferenceUtils.getString("key_font_path");
        if (!TextUtils.isEmpty(fontPath) && fontPath.contains(File.separator)) {
            try {
                File file = new File(fontPath);
                if (file.exists()) {
                    fonts.add(file.getName());
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        // Sorted with the default locale's Collator, so the order follows locale rules rather than
        // raw character codes.
        Collections.sort(fonts, new Comparator() {

            Collator collator = Collator.getInstance(Locale.getDefault());

            public int compareSequences(CharSequence a, CharSequence b) {
                return collator.compare(a, b);
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareSequences((CharSequence) o, (CharSequence) o1);
            }
        });
        return fonts;
    }

    public static void setFontPath(Context context, String fontPath) {
        PreferenceUtils.putString("key_font_path", fontPath);
        loadFont(context);
    }

    public static void overrideSystemTypeface(Typeface typeface) {
        if (EmptyUtils.isNull(typeface)) {
            typeface = Typeface.DEFAULT;
        }

        // All three fields are set in one try, so a failure on one leaves the later ones
        // unchanged.
        try {
            Field systemDefaultField = Typeface.class.getDeclaredField("SANS_SERIF");
            systemDefaultField.setAccessible(true);
            systemDefaultField.set(null, typeface);

            systemDefaultField = Typeface.class.getDeclaredField("SERIF");
            systemDefaultField.setAccessible(true);
            systemDefaultField.set(null, typeface);

            systemDefaultField = Typeface.class.getDeclaredField("MONOSPACE");
            systemDefaultField.setAccessible(true);
            systemDefaultField.set(null, typeface);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
