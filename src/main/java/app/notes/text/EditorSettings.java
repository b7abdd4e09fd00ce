/*
 * Reads and writes the editor's layout preferences (line padding, line spacing, text size, editor
 * width) and a wallpaper string through PreferenceUtils. Each getter returns the stored value, or
 * a pixel default taken from a dimension resource or theme attribute.
 */
package app.notes.text;

import android.content.Context;

import com.telvira.android.R;

import app.util.PreferenceUtils;

public abstract class EditorSettings {


    public static int getDefaultLinePadding() {
        return ThemeUtils.getDimenPixelSize(R.dimen.dp_32);
    }

    public static int getDefaultLineSpacing() {
        return ThemeUtils.getDimenPixelSize(R.dimen.dp_4);
    }

    /**
     * Resolves font_medium from the given context's theme, so the default follows the applied font
     * style; it is 0 if the attribute can't be read.
     */
    public static int getDefaultTextSize(Context context) {
        return ThemeUtils.getThemeDimenPixelSize(context, R.attr.font_medium);
    }

    public static int getLinePadding() {
        return PreferenceUtils.getInt("key_editor_line_padding", getDefaultLinePadding());
    }

    /**
     * The value is stored as a float even though its default is an int pixel size.
     */
    public static float getLineSpacing() {
        return PreferenceUtils.getFloat("key_editor_line_spacing", getDefaultLineSpacing());
    }

    public static float getTextSize(Context context) {
        return PreferenceUtils.getFloat("key_editor_text_size", getDefaultTextSize(context));
    }

    public static int getEditorWidth() {
        return PreferenceUtils.getInt("key_editor_width", ThemeUtils.getDimenPixelSize(R.dimen.dp_400));
    }

    /**
     * No fallback is passed, so an unset key gives whatever PreferenceUtils returns by default.
     */
    public static String getWallpaper() {
        return PreferenceUtils.getString("key_editor_wallpaper");
    }

    public static void setLinePadding(int padding) {
        PreferenceUtils.putInt("key_editor_line_padding", padding);
    }

    public static void setLineSpacing(float spacing) {
        PreferenceUtils.putFloat("key_editor_line_spacing", spacing);
    }

    public static void setTextSize(float size) {
        PreferenceUtils.putFloat("key_editor_text_size", size);
    }

    public static void setEditorWidth(int width) {
        PreferenceUtils.putInt("key_editor_width", width);
    }
}
