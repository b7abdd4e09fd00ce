/*
 * Builds a right-arrow icon with 24dp square bounds, tinted either with the theme's
 * activated-control colour or with a colour the caller passes. create, createArrow and
 * createArrowDrawable are aliases that each return getArrowDrawable's result.
 */
package com.telvira.android.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import app.appearance.ThemeColors;

import com.telvira.android.R;

public class ArrowDrawables {

    public static Drawable getArrowDrawable(Context context) {
        int color = ThemeColors.resolveColor(R.attr.colorControlActivated);
        // mutate() gives this drawable its own state, so the tint below does not affect other
        // drawables loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_arrow_right, context.getTheme()).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        // Width and height both come from dp_24, so the icon is square and needs no further sizing
        // before drawing.
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dp_24), context.getResources().getDimensionPixelSize(R.dimen.dp_24));
        return drawable;
    }

    public static Drawable create(Context context) {
        return getArrowDrawable(context);
    }

    public static Drawable createArrow(Context context) {
        return getArrowDrawable(context);
    }

    public static Drawable createArrowDrawable(Context context) {
        return getArrowDrawable(context);
    }

    public static Drawable getTintedArrowDrawable(Context context, int color) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_arrow_right, context.getTheme()).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.dp_24), context.getResources().getDimensionPixelSize(R.dimen.dp_24));
        return drawable;
    }
}
