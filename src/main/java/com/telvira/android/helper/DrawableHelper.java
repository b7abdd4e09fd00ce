/*
 * Loads drawable resources, gives each its own state via mutate(), wraps it with DrawableCompat so
 * it can be tinted, and sets square bounds from dp_24, dp_32 or a caller size.
 * getEmptyStateDrawable combines a tinted icon and a text label into a LabelDrawable. On any error
 * it falls back to a transparent ColorDrawable.
 */
package com.telvira.android.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import app.notes.text.FontManager;
import app.appearance.ThemeColors;
import app.log.AppLog;

import com.telvira.android.R;
import com.telvira.android.widget.LabelDrawable;

public class DrawableHelper {

    /**
     * Same as getTintedDrawable, but keeps the resource's own colours.
     */
    public static Drawable getSizedDrawable(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme()).mutate();
        drawable = DrawableCompat.wrap(drawable);
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dp_24), context.getResources().getDimensionPixelSize(R.dimen.dp_24));
        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme()).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dp_24), context.getResources().getDimensionPixelSize(R.dimen.dp_24));
        return drawable;
    }

    /**
     * size is in pixels and is used for both width and height, so a size of 0 gives empty bounds
     * and nothing is drawn.
     */
    public static Drawable getTintedSizedDrawable(Context context, int resId, int color, int size) {
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme()).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    public static Drawable getEmptyStateDrawable(Context context) {
        try {
            // The icon and the label share the same alpha-adjusted tertiary text colour, so they
            // read as one muted element. The text size and typeface come from FontManager.
            Drawable icon = getTintedDrawable(context, R.drawable.empty_background, ThemeColors.withAlphaResolved(180, R.attr.textColorTertiary));
            return new LabelDrawable(
                    icon,
                    context.getString(R.string.nothing_to_here),
                    FontManager.getDimension(context, R.attr.font_button),
                    ThemeColors.withAlphaResolved(180, R.attr.textColorTertiary),
                    FontManager.getTypeface(context)
            );
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Reached only after an exception. A transparent drawable lets callers set the result
        // without a null check.
        return new ColorDrawable(Color.TRANSPARENT);
    }

    public static Drawable getAttachmentIcon(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_attachment, context.getTheme());
        drawable = DrawableCompat.wrap(drawable).mutate();

        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(ThemeColors.resolveColor(R.attr.colorAccent)));
        // Tinted with the theme accent colour and bounded at 32dp, which makes it larger than the
        // 24dp icons above.
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dp_32), context.getResources().getDimensionPixelSize(R.dimen.dp_32));
        return drawable;
    }

}
