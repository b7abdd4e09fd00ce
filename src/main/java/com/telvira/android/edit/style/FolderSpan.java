/*
 * Draws a folder name inside the text as a rounded, coloured pill, and keeps the folder it stands
 * for plus a count, width and selection flag for the code that hosts it. The text layout calls
 * getSize to reserve the pill's width and then draw, which paints the background first and the
 * label over it, recording the painted box in bounds. Selection swaps the background for the
 * theme's tertiary text colour. A registered listener hears of changes only through
 * notifyListener, which none of the setters call.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;

import app.appearance.ThemeColors;
import app.log.AppLog;
import app.util2.EmptyUtils;

public class FolderSpan extends ReplacementSpan implements LineHeightSpan {

    private int count;
    private int width;
    private int measuredWidth;
    /**
     * The label starts padding pixels after x, and the background reaches inset pixels beyond it
     * on each side: with 10 and 14 it runs from x+4 to the label's end plus 10, leaving 4 px free
     * at both ends of the reserved width.
     */
    private int inset = 10;
    private int padding = 14;
    private int backgroundColor;
    private int textColor;
    /**
     * Null until the first draw; afterwards the background box from the latest draw, in canvas
     * coordinates.
     */
    private RectF bounds;
    private boolean selected;
    private FolderEntity folder;

    public interface FolderSpanListener {
        void onSpanChanged(FolderSpan span);
    }

    private FolderSpanListener listener;

    public FolderSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    private float measureText(Paint paint, CharSequence charSequence, int start, int end) {
        return paint.measureText(charSequence, start, end);
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getCount() {
        return count;
    }

    public int getWidth() {
        return width;
    }

    public FolderEntity getFolder() {
        return folder;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        try {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The smaller of bottom and descent, both measured below the baseline; added to y it
            // gives the pill's bottom edge, just under the descenders.
            int baseline = (int) Math.min(fontMetrics.bottom, fontMetrics.descent);
            int bottomHeight = baseline + y;
            // Draw background.
            bounds = new RectF(x + padding - inset, top, x + padding + inset + Math.round(measureText(paint, text, start, end)), bottomHeight);
            // The corner radius is the full pill height, at least half of every side the pill has
            // when it is wider than tall, so its ends come out fully round.
            int radius = (bottomHeight - top);
            paint.setColor(selected ? ThemeColors.resolveColor(R.attr.textColorTertiary) : backgroundColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);

            // Draw text.
            paint.setColor(textColor);
            // The label sits on the line's own baseline y, shifted right by padding so it lies
            // inside the pill.
            canvas.drawText(text, start, end, x + padding, y, paint);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void notifyListener() {
        if (EmptyUtils.isNotNull(listener)) {
            listener.onSpanChanged(this);
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // The label width plus padding on both sides, e.g. a 50 px label reserves 78 px; the font
        // metrics are not changed, so the line keeps its height.
        measuredWidth = Math.round(paint.measureText(text, start, end)) + padding * 2;
        return measuredWidth;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setListener(FolderSpanListener listener) {
        this.listener = listener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    /**
     * Leaves the line's font metrics unchanged.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fontMetricsInt) {

    }

}
