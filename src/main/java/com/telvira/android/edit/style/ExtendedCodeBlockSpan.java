/*
 * A code block: every line of the span is indented by one fixed margin, and a rounded, outlined
 * box with a faint fill is drawn behind the whole span. The box is painted once, from the first
 * line's leading-margin call, and spans from the top of the first line to the bottom of the last.
 * chooseHeight adds room above the first line and below the last so the text clears the outline.
 * Nothing is written to or read from the parcel.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;

import androidx.core.graphics.ColorUtils;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.util2.EmptyUtils;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.paint.TextPaintUtils;

public class ExtendedCodeBlockSpan extends ExtendedLeadingMarginSpan implements LineBackgroundSpan {

    // The outline is one unit (1dp) wide; the text sits one margin unit (16dp) in from the edge.
    private final int unit = ThemeUtils.getDimenPixelSize(R.dimen.dp_1);
    private final int leadingMargin = TextPaintUtils.getUnitSize();
    private final int cornerRadius = 4 * unit;
    
    public ExtendedCodeBlockSpan() {

    }

    public ExtendedCodeBlockSpan(Parcel in) {
    }

    /**
     * Adds leadingMargin minus four units above the first line and below the last, e.g. with unit
     * 3 and leadingMargin 48 each gets 36 extra pixels. A line also counts as the last when its
     * end is one past spanEnd, which covers a trailing newline. Lines that are not first take
     * their top and ascent from the paint rather than from the line's metrics.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int top, int bottom, Paint.FontMetricsInt fm, TextPaint paint) {
        try
        {
           int spanStart = ((Spanned) text).getSpanStart(this);
           int spanEnd = ((Spanned) text).getSpanEnd(this);
           if(start == spanStart)
           {
               fm.top = fm.top - (leadingMargin - 4 * unit);
               fm.ascent = fm.top;
               if (end == spanEnd || end == ++spanEnd) {
                   fm.bottom = fm.bottom + (leadingMargin - 4 * unit);
                   fm.descent = fm.bottom;
               }
           } else {
               if (end == spanEnd || end == ++spanEnd) {
                   fm.top = (int) paint.getFontMetrics().top;
                   fm.ascent = (int) paint.getFontMetrics().ascent;
                   fm.bottom = fm.bottom + (leadingMargin - 4 * unit);
                   fm.descent = fm.bottom;
                   return;
               }
               fm.top = (int) paint.getFontMetrics().top;
               fm.ascent = (int) paint.getFontMetrics().ascent;
           }

        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }
    
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int top, int bottom, Paint.FontMetricsInt fm) {
       
    }
    
    private void drawCodeBlock(Canvas canvas, Paint paint, CharSequence text, int baseline, Layout layout)
    {
        Spanned spanned = (Spanned) text;
        int spanStart = spanned.getSpanStart(this);
        int spanEnd = spanned.getSpanEnd(this);
        // Although this parameter is named baseline, it receives the line's start offset, so the
        // box is drawn only during the span's first line.
        if(spanStart != baseline)
        {
            return;
        }
        try
        {
            Paint.Style style = paint.getStyle();
            int preColor = paint.getColor();
            int color = ThemeUtils.getDividerColor(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context);
            int startLine = layout.getLineForOffset(spanStart);
            int endLine = layout.getLineForOffset(spanEnd);
            int startY = layout.getLineTop(startLine);
            int endY = layout.getLineBottom(endLine);
            RectF rectF = new RectF();
            // Half a unit is trimmed at the top and bottom so the one-unit stroke stays inside the
            // lines. The width is reduced by four units and shifted right by two, leaving two
            // units on each side.
            rectF.set(0, startY + unit / 2, layout.getWidth() - 4 * unit, endY - unit / 2);
            canvas.save();
            canvas.translate(2 * unit, 0);
            // A light primary color (luminance above 0.5) gets a faint black fill and a dark one
            // gets a faint white fill, both at alpha 10.
            int bgColor = ColorUtils.calculateLuminance(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.colorPrimary)) > 0.5f ? Color.argb(10, 0, 0, 0) : Color.argb(10, 255, 255, 255);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(unit);
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setColor(bgColor);
            // The fill is drawn first, then the divider-colored outline over the same rectangle.
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit);
            paint.setAntiAlias(true);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            canvas.restore();
            // The paint is the one used for the text, so its color and style are put back.
            paint.setColor(preColor);
            paint.setStyle(style);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start,
            int end, int lnum) {

    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end,
            boolean first, Layout layout) {
        try {
            drawCodeBlock(canvas, paint, text, start, layout);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Every line, first or not, gets the same indent.
        return leadingMargin;
    }
    
    @Override
    public int getSpanTypeId() {
        return 30;
    }
    
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorSecondary));
    }
    
    @Override
    public void updateMeasureState(TextPaint paint) {
        // Slightly widens the glyphs, which changes the measured widths.
        paint.setTextScaleX(1.0531859f);
    }

}
