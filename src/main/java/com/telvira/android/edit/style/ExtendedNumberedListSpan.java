/*
 * Numbered-list paragraph span that holds one item number. It draws "N." in the span's colour at
 * the margin's x, on the baseline of the line where the span starts. Only the number is written to
 * a Parcel, and the Parcel constructor reads it back in the same order.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;

import app.log.AppLog;

/**
 * 有序列表样式: draws the item's number in the leading margin of its first line.
 */
public class ExtendedNumberedListSpan extends ExtendedLeadingMarginSpan {

    private int number;

    public ExtendedNumberedListSpan(int number) {
        this.number = number;
    }

    /**
     * Reads the single int that writeToParcel writes. Any field added later must be read and
     * written in the same order.
     */
    public ExtendedNumberedListSpan(Parcel parcel) {
        this(parcel.readInt());
    }

    public int getNumber() {
        return number;
    }

    /**
     * Only the next draw shows the new number; nothing here requests a redraw.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        try {
            super.drawLeadingMargin(canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
            // Drawing is limited to the line where the span begins, so a wrapped item shows its
            // number once. With the span starting at 20, the line starting at 20 gets "3." and a
            // wrapped line starting at 45 gets nothing.
            if (((Spanned) text).getSpanStart(this) == start) {
                int color = paint.getColor();
                // The paint is shared with the text, so its original colour is restored after
                // drawing the number.
                paint.setColor(this.color);
                canvas.drawText(number + ".", x, baseline, paint);
                paint.setColor(color);
            }
        } catch (Exception e) {
            // Any exception is logged instead of thrown, for example a ClassCastException when
            // text is not Spanned, so the rest of the line still draws.
            AppLog.logException(e);
        }
    }

    @Override
    public int getSpanTypeId() {
        return 28;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
    }
}
