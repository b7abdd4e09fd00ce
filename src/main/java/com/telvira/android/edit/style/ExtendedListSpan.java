/*
 * Marks a bulleted list paragraph. On the span's first line it draws a filled circle in the
 * leading margin, sized and coloured from the base class's margin and color. List text is drawn in
 * the primary theme colour. Nothing goes through a Parcel.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import app.log.AppLog;

/**
 * 列表样式.
 */
public class ExtendedListSpan extends ExtendedLeadingMarginSpan {

    /**
     * One eighth of the margin, recalculated on every draw after the base class updates margin.
     */
    private int bulletRadius;

    public ExtendedListSpan() {
    }

    public ExtendedListSpan(Parcel parcel) {
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        try {
            super.drawLeadingMargin(canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
            // Integer division, so a margin of 40 gives a radius of 5.
            bulletRadius = margin / 8;
            // Only the span's first line gets a bullet, not its wrapped lines.
            boolean isEquals = ((Spanned)text).getSpanStart(this) == start;
            if (isEquals) {
                // For example, x 0, dir 1, margin 40 and baseline 100 give a circle of radius 5
                // centred at (20, 90).
                Paint.Style style = paint.getStyle();
                int color = paint.getColor();
                paint.setColor(this.color);
                paint.setStyle(Paint.Style.FILL);
                // Centered at half the margin from x, in the paragraph direction, two radii
                // above the baseline.
                canvas.drawCircle(x + dir * margin / 2f, baseline - (bulletRadius * 2), bulletRadius, paint);
                paint.setColor(color);
                paint.setStyle(style);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getSpanTypeId() {
        return 31;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Only the colour changes, so no measure override is needed for the width.
        tp.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorPrimary));
    }
}
