/*
 * A checklist line: a checkbox icon is drawn in the leading margin of the span's first line, and
 * checked items are drawn in a muted color and struck through. The checked state is kept as 0 or 1
 * and is the only value parceled. After a tap, animateBox flashes a rounded, accent-colored box
 * behind the icon. The box fades from opaque to clear over 300 ms, and the TextView is laid out
 * again at the start and end.
 */
package com.telvira.android.edit.style;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.util2.EmptyUtils;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util.ViewHelper;

public class ExtendedChecklistSpan extends ExtendedLeadingMarginSpan {

    /**
     * Zero means unchecked and one means checked; isChecked treats any positive value as checked.
     */
    private int checked = 0;
    /**
     * Shared by drawLeadingMargin and the animation; it is drawn only while its alpha is above
     * zero.
     */
    private GradientDrawable boxDrawable = new GradientDrawable();

    public ExtendedChecklistSpan() {

    }

    public ExtendedChecklistSpan(boolean checked) {
        this.checked = checked ? 1 : 0;
    }

    public ExtendedChecklistSpan(Parcel in) {
        checked = in.readInt();
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end,
            boolean first, Layout layout) {
        try
        {
            super.drawLeadingMargin(c, p, x, dir, top, baseline, bottom, text, start, end, first, layout);
            Spanned spanned = (Spanned) text;
            int spanStart = spanned.getSpanStart(this);
            // A multi-line span gets this call for every line, so the box is drawn only beside its
            // first line.
            if(spanStart != start) {
                return;
            }
            c.save();
            Paint.FontMetrics fm = p.getFontMetrics();
            // Moves the origin to the top of the line's tallest glyph extent, so the icon starts
            // level with the top of the text.
            c.translate(x, baseline + Math.min(fm.top, fm.ascent));
            if(boxDrawable.getAlpha() > 0)
            {
                boxDrawable.draw(c);
            }
            Drawable d = DrawableHelper.createTintedIconDrawable(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, checked == 0 ? R.drawable.ic_checkbox : R.drawable.ic_checkbox_checked, this.color);
            // The icon side is 1.1 times margin, e.g. a margin of 20 gives a 22-pixel square.
            d.setBounds(0, 0, (int) (margin * 1.1f), (int) (margin * 1.1f));
            d.draw(c);
            c.restore();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    public boolean isChecked() {
        return this.checked > 0;
    }

    @Override
    public int getSpanTypeId() {
        return 32;
    }

    public void setChecked(boolean checked) {
        this.checked = checked ? 1 : 0;
    }

    /** The checkbox's side, as drawn in drawLeadingMargin. */
    public int getSize() {
        return (int) (margin * 1.1f);
    }

    /** The rest of the leading margin beside the checkbox, which also takes a tap. */
    public int getPadding() {
        // Example: a leading margin of 60 with margin 40 gives size 44 and padding 16; a leading
        // margin narrower than the box gives 0.
        return Math.max(0, getLeadingMargin(true) - getSize());
    }

    /** Redraws the box after a tap toggled it. */
    public void refreshDrawable(Drawable.Callback callback, TextView textView) {
        animateBox(callback, textView);
    }

    public void animateBox(Drawable.Callback callback, final TextView textView) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 25.5f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to 25.5, so alpha runs from 0 to 255; at 12.75,
                // alpha is 127 and the box alpha is 255 minus 127, that is 128.
                int alpha = (int) ((float) (animation.getAnimatedValue()) * 10.0f);
                boxDrawable.setAlpha(255 - alpha);
                boxDrawable.invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                boxDrawable.setColor(ThemeUtils.getThemeColorWithAlpha(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, 100, R.attr.colorAccent));
                boxDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                boxDrawable.setBounds(0, 0, (int) (margin * 1.1f), (int) (margin * 1.1f));
                boxDrawable.setCornerRadius(margin);
                // The callback lets invalidateSelf reach the view on each frame; it is cleared at
                // the end so the view stops receiving invalidations.
                boxDrawable.setCallback(callback);
                ViewHelper.relayoutTextView(textView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boxDrawable.setCallback(null);
                ViewHelper.relayoutTextView(textView);
            }

        });
        animator.setDuration(300).start();
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Unchecked lines use the primary text color; checked lines use the tertiary color with
        // strike-through.
        if(checked == 0) {
            paint.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorPrimary));
            paint.setStrikeThruText(false);
        } else {
            paint.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorTertiary));
            paint.setStrikeThruText(true);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checked);
    }

}
