/*
 * Sets a view's background from an isEmpty flag, using either a fading-in empty-state image or a
 * normal fill. One empty-state image is built from the view's own context without text. The other
 * is built through the singleton from the application context and carries a label. Colors come
 * from theme attributes.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.AnimationUtils;
import app.notes.text.ThemeUtils;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

public class BackgroundHelper {

    private static BackgroundHelper instance = new BackgroundHelper();

    private BackgroundHelper() {

    }

    /**
     * The non-empty case always paints the theme's colorBackground, whatever background the view
     * had before.
     */
    public static void applyEmptyBackground(View view, boolean isEmpty) {
        if (isEmpty) {
            Drawable drawable = createEmptyBackground(view.getContext());
            view.setBackground(drawable);
            AnimationUtils.fadeInDrawables(drawable);
        } else {
            view.setBackground(createColorDrawable(ThemeUtils.getThemeValue(view.getContext(), R.attr.colorBackground)));
        }
    }

    public static void applyTransparentBackground(View view, boolean isEmpty) {
        applyBackground(view, isEmpty, new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * When isEmpty is true the passed drawable is discarded and replaced by the labelled
     * empty-state drawable.
     */
    public static void applyBackground(View view, boolean isEmpty, Drawable drawable) {
        if (isEmpty) {
            drawable = getInstance().createEmptyDrawable();
            view.setBackground(drawable);
            AnimationUtils.fadeInDrawables(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static Drawable createEmptyBackground(Context context) {
        // An alpha of 200 out of 255 softens the tertiary text color used to tint the empty-state
        // image.
        int color = ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorTertiary);
        return DrawableHelper.createTintedIconDrawable(context, R.drawable.empty_background_without_text, color);
    }

    public static Drawable createColorDrawable(int color) {
        return new ColorDrawable(color);
    }

    public static BackgroundHelper getInstance() {
        return instance;
    }

    public Drawable createEmptyDrawable() {
        return DrawableHelper.createEmptyStateDrawable(BaseApplication.getInstance());
    }

}
