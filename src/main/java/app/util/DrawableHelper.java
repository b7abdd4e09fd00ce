/*
 * Builds drawables from resources. Each loader wraps a mutated copy so that tinting or resizing
 * leaves other users unchanged. It sets square bounds, 24dp unless a pixel size is given, and may
 * add a one-color tint. The empty-state builders tint a background image with the theme's tertiary
 * text color. When text is given, they wrap the image in a LabelDrawable using the theme's button
 * font, and any failure yields a transparent drawable.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.graphics.drawable.DrawableCompat;

import app.log.AppLog;
import app.notes.text.FontManager;
import app.notes.text.ThemeUtils;
import com.telvira.android.widget.LabelDrawable;

import com.telvira.android.R;

public abstract class DrawableHelper {

    public static Drawable createIconDrawable(Context context, int resId) {
        // No tint is applied here, so the icon keeps its own colors.
        Drawable wrapDrawable = DrawableCompat.wrap(context.getResources().getDrawable(resId, context.getTheme()).mutate());
        wrapDrawable.setBounds(0, 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_24), ThemeUtils.getDimenPixelSize(R.dimen.dp_24));
        return wrapDrawable;
    }

    public static Drawable createTintedIconDrawable(Context context, int resId, int aColor) {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId, context.getTheme()).mutate());
        drawable.setBounds(0, 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_24), ThemeUtils.getDimenPixelSize(R.dimen.dp_24));
        // A one-color ColorStateList tints every state of the drawable the same way.
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(aColor));
        return drawable;
    }

    public static Drawable createTintedDrawable(Context context, int resId, int color, int sizeInPixel) {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId, context.getTheme()).mutate());
        drawable.setBounds(0, 0, sizeInPixel, sizeInPixel);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        return drawable;
    }

    public static Drawable createEmptyStateDrawable(Context context) {
        String nothingToSeeHere = context.getString(R.string.nothing_to_see_here);
        // Same as the text variant, using the localized "nothing to see here" string.
        return createEmptyStateDrawableWithText(context, nothingToSeeHere);
    }

    public static Drawable createEmptyStateDrawableWithText(Context context, String text) {
        try {
            int color = ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorTertiary);
            Drawable drawable = createTintedIconDrawable(context, R.drawable.empty_background, color);
            // Null or empty text returns the tinted image without a label.
            if (TextUtils.isEmpty(text)) {
                return drawable;
            }

            LabelDrawable textIconDrawable =
                    new LabelDrawable(drawable, text, FontManager.getDimension(context, R.attr.font_button), color, FontManager.getTypeface(context));
            return textIconDrawable;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Reached only when a theme lookup, resource load or label construction throws, so callers
        // always receive a non-null drawable.
        return new ColorDrawable(Color.TRANSPARENT);
    }

    public static Drawable createTransparentDrawable(Context context) {
        Drawable wrapDrawable = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_transparent, context.getTheme())).mutate();
        // The transparent icon is given the same 24dp bounds as the other icons, so it occupies
        // the same space.
        wrapDrawable.setBounds(0, 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_24), ThemeUtils.getDimenPixelSize(R.dimen.dp_24));
        return wrapDrawable;
    }

    public static Drawable createSizedDrawable(Context context, int resId, int sizeInPixel) {
        Drawable drawable = DrawableCompat.wrap(context.getResources().getDrawable(resId, context.getTheme()).mutate());
        // The drawable is drawn into a sizeInPixel square whatever its intrinsic proportions are.
        drawable.setBounds(0, 0, sizeInPixel, sizeInPixel);
        return drawable;
    }

}
