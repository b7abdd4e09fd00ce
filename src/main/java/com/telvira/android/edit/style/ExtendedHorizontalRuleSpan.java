/*
 * Draws a horizontal divider across the full layout width, in the vertical middle of its line.
 * drawLeadingMargin records the layout width, which getSize reports and draw uses as the line's
 * end. getSize also adds 12 px above and below the line's metrics. The colour field is never
 * assigned here, so draw uses the theme's divider colour. Nothing goes through a Parcel.
 */
package com.telvira.android.edit.style;

import com.telvira.android.edit.style.BaseLineSpan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import app.log.AppLog;

/**
 * 分隔符样式.
 */
public class ExtendedHorizontalRuleSpan extends BaseLineSpan implements LeadingMarginSpan, ExtendedSpan {

    private int color;
    private int width;

    public ExtendedHorizontalRuleSpan() {
    }

    /**
     * Reads nothing, which matches the empty writeToParcel.
     */
    public ExtendedHorizontalRuleSpan(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        try {
            Paint.Style style = paint.getStyle();
            int color = paint.getColor();
            // A colour of 0 means the theme's divider colour is used.
            paint.setColor(this.color == 0 ? ThemeUtils.getDividerColor(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context) : this.color);
            paint.setStrokeWidth(ThemeUtils.getDimenPixelSize(R.dimen.dp_1));
            // For example, top 0, bottom 50 and a stroke of 2 put the line at 23.
            float position = top + (bottom - top) / 2 - (int) paint.getStrokeWidth();
            // The line runs from 0, not from x, to the recorded layout width.
            canvas.drawLine(0, position, width, position, paint);
            paint.setStyle(style);
            paint.setColor(color);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int y, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // The width stays 0 until the first margin pass, so earlier measurements report no width.
        this.width = layout.getWidth();
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 0;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        if (!EmptyUtils.isNull(fontMetricsInt)) {
            int dimenPixelSize = 12;
            // For example, descent 10 and ascent -30 become 22 and -42, with bottom and top set to
            // match.
            fontMetricsInt.bottom = (fontMetricsInt.descent += dimenPixelSize);
            fontMetricsInt.top = (fontMetricsInt.ascent -= dimenPixelSize);
        }
        return width;
    }

    @Override
    public int getSpanTypeId() {
        return 34;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
