/*
 * Builds theme-coloured background drawables for views. Most factories resolve surface and
 * background colours from theme attributes and pass them as the idle and pressed colours to
 * createStateListDrawable. On Lollipop and later, three of them wrap that result in a
 * RippleDrawable, or replace it with one, using a mask from createGradientDrawable. If building
 * the ripple throws, the error is logged and the plain state list is returned instead.
 */
package com.telvira.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import app.appearance.ThemeColors;
import app.log.AppLog;
import app.notes.text.ThemeUtils;

import com.telvira.android.R;

public class ViewBackgrounds {

    /**
     * A StateListDrawable uses the first entry whose states all match. Pressed, focused and
     * activated are therefore tested before the bare enabled entry, and a disabled view matches no
     * entry. The alpha applies to the whole list, so 255 is opaque.
     */
    public static Drawable createStateListDrawable(int normal, int press, int alpha, float radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.setAlpha(alpha);
        try {
            GradientDrawable normalDrawable = new GradientDrawable();
            GradientDrawable pressDrawable = new GradientDrawable();
            int[][] stateLists = new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_activated},
                    new int[]{android.R.attr.state_enabled}
            };
            normalDrawable.setColor(normal);
            pressDrawable.setColor(press);
            // A radius of zero or less leaves square corners.
            if (radius > 0f) {
                normalDrawable.setCornerRadius(radius);
                pressDrawable.setCornerRadius(radius);
            }
            drawable.addState(stateLists[0], pressDrawable);
            drawable.addState(stateLists[1], pressDrawable);
            drawable.addState(stateLists[2], pressDrawable);
            drawable.addState(stateLists[3], normalDrawable);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return drawable;
    }

    /**
     * The flag picks the colour source: ThemeColors, which gets no context here, or ThemeUtils
     * reading the given context's theme. Surface is the idle colour and background the pressed
     * colour, both fully opaque.
     */
    public static Drawable createSurfaceDrawable(Context context, int radius, boolean preferBuiltInColorResources) {
        int colorSurface;
        int colorBackground;
        if (preferBuiltInColorResources) {
            colorSurface = ThemeColors.resolveColor(R.attr.colorSurface);
            colorBackground = ThemeColors.resolveColor(R.attr.colorBackground);
        } else {
            colorSurface = ThemeUtils.getThemeValue(context, R.attr.colorSurface);
            colorBackground = ThemeUtils.getThemeValue(context, R.attr.colorBackground);
        }
        return createStateListDrawable(colorSurface, colorBackground, 255, radius);
    }

    /**
     * The alpha is applied twice: inside each resolved colour and again on the whole state list.
     * respectivelyInverse true swaps the idle and pressed colours.
     */
    public static Drawable createThemedRippleDrawable(Context context, int alpha, boolean respectivelyInverse) {
        int colorSurface = ThemeColors.withAlphaResolved(alpha, R.attr.colorSurface);
        int colorBackground = ThemeColors.withAlphaResolved(alpha, R.attr.colorBackground);
        int normalColor = respectivelyInverse ? colorBackground : colorSurface;
        int pressedColor = respectivelyInverse ? colorSurface : colorBackground;
        int radius = context.getResources().getDimensionPixelSize(R.dimen.radius);
        Drawable drawable = createStateListDrawable(normalColor, pressedColor, alpha, radius);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                @ColorInt int rippleColor;
                // Ripple contrast follows background luminance. Above 0.5, a light background, the
                // ripple is black at alpha 30 of 255; otherwise it is white at alpha 30.
                if (ColorUtils.calculateLuminance(ThemeColors.resolveColor(R.attr.colorBackground)) > 0.5) {
                    rippleColor = Color.argb(30, 0, 0, 0);
                } else {
                    rippleColor = Color.argb(30, 255, 255, 255);
                }
                ColorStateList colorStateList = ColorStateList.valueOf(rippleColor);
                // The mask clips the ripple to the same rounded shape as the content; a
                // RippleDrawable mask contributes only its alpha, not its colour.
                Drawable maskDrawable = createGradientDrawable(rippleColor, radius);
                return new RippleDrawable(colorStateList, drawable, maskDrawable);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return drawable;
    }

    public static Drawable createRoundedDrawable(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.radius));
        gradientDrawable.setColor(ThemeColors.resolveColor(R.attr.colorBackground));
        return gradientDrawable;
    }

    public static Drawable createNavigationItemDrawable(Context context, int alpha) {
        int normalColor = ThemeColors.resolveColor(R.attr.navigationItemBackground);
        int pressedColor = ThemeColors.withAlphaResolved(alpha, R.attr.navigationItemBackgroundPressed);
        // Radius 0 gives square items; this state list is returned only below Lollipop or when
        // building the ripple throws.
        Drawable drawable = createStateListDrawable(normalColor, pressedColor, alpha, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ColorStateList colorStateList = ColorStateList.valueOf(ThemeColors.resolveColor(R.attr.navigationItemBackgroundPressed));
                Drawable contentDrawable = createGradientDrawable(ThemeColors.resolveColor(R.attr.navigationItemBackground), 0);
                // No content layer is passed, so this drawable shows only the ripple, clipped by
                // the square mask, and no resting fill.
                return new RippleDrawable(colorStateList, null, contentDrawable);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return drawable;
    }

    public static Drawable createCardDrawable(Context context, boolean round, boolean isReverse) {
        int colorSurface = ThemeColors.resolveColor(R.attr.colorSurface);
        int colorBackground = ThemeColors.resolveColor(R.attr.colorBackground);
        Drawable drawable;
        // round false gives square corners to both the state list and the ripple mask.
        int radius = round ? context.getResources().getDimensionPixelSize(R.dimen.radius) : 0;
        // isReverse swaps which colour is idle and which is pressed.
        if (isReverse) {
            drawable = createStateListDrawable(colorBackground, colorSurface, 255, radius);
        } else {
            drawable = createStateListDrawable(colorSurface, colorBackground, 255, radius);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Ripple drawable.
            try {
                Drawable maskDrawable = createGradientDrawable(ThemeColors.resolveColor(R.attr.colorBackground), radius);
                // The ripple colour is the opaque surface colour, not the semi-transparent tint
                // used by createThemedRippleDrawable.
                ColorStateList colorStateList = ColorStateList.valueOf(ThemeColors.resolveColor(R.attr.colorSurface));
                return new RippleDrawable(colorStateList, drawable, maskDrawable);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return drawable;
    }

    /**
     * Because setColor sets a solid fill, the result is one colour in a rectangle rounded by
     * radius; the methods above use it as their ripple mask.
     */
    public static Drawable createGradientDrawable(int color, float radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }
}
