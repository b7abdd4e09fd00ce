/*
 * Draws a tag name inside the text as a rounded pill in fixed background and text colours, with no
 * selection state or listener. The layout calls getSize to reserve the label width plus padding,
 * and draw then paints the background from the line top to just below the descenders and the label
 * on top of it, keeping the last painted box.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

import app.log.AppLog;

public class TagSpan extends ReplacementSpan implements LineHeightSpan {

    private int width;
    private int inset = 10;
    private int padding = 14;
    private int backgroundColor;
    private int textColor;
    private RectF bounds;

    public TagSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    private float measureText(Paint paint, CharSequence charSequence, int start, int end) {
        return paint.measureText(charSequence, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        try {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The smaller of the font's bottom and descent, both below the baseline; added to y it
            // gives the pill's bottom edge.
            int baseline = (int) Math.min(fontMetrics.bottom,fontMetrics.descent);
            int bottomHeight = baseline + y;
            // Draw background.
            bounds = new RectF(x + padding - inset, top, x + padding + inset + Math.round(measureText(paint, text, start, end)), bottomHeight);
            paint.setColor(backgroundColor);
            // Radius equals the pill height, so the ends are drawn fully rounded.
            canvas.drawRoundRect(bounds, (bottomHeight - top) , (bottomHeight - top), paint);
            // Draw text.
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x + padding, y, paint);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Label width plus 14 px on each side, e.g. 40 px becomes 68 px.
        width = Math.round(paint.measureText(text, start, end)) + padding * 2;
        return width;
    }

    /**
     * The line's font metrics are left as they are.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fontMetricsInt) {

    }

}
