/*
 * Styles a heading paragraph. Levels 1 to 3 scale the text by 1.75, 1.5 and 1.25, and every level
 * is fake-bold. On the paragraph's first line the margin shows an "H" plus level label in the
 * tertiary theme colour. Level and padding come only from a Parcel and are written back in the
 * same order. The base class supplies the margin width and the colour.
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
 * 标题样式.
 */
public class ExtendedHeaderSpan extends ExtendedLeadingMarginSpan {

    /**
     * Levels outside 1 to 3 still turn bold but keep the base text size.
     */
    private int level;
    private int padding = 0;

    /**
     * The read order, level then padding, must match writeToParcel.
     */
    public ExtendedHeaderSpan(Parcel parcel) {
        level = parcel.readInt();
        padding =parcel.readInt();
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        try {
            // The super call comes first so margin and colour are set before the label is drawn.
            super.drawLeadingMargin(canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
            // The label appears only on the line where the span starts, not on wrapped lines.
            boolean isEquals = ((Spanned)text).getSpanStart(this) == start;
            if (isEquals) {
                canvas.save();
                Paint.Style style = paint.getStyle();
                int color = paint.getColor();
                float size = paint.getTextSize();
                boolean isFakeBoldText = paint.isFakeBoldText();
                paint.setFakeBoldText(true);
                paint.setColor(this.color);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorTertiary));
                // Drawn at x with the host paint's current size, so level 2 shows "H2".
                canvas.drawText("H" + level, x, baseline, paint);
                // Restores the paint properties so the paragraph text after the label is not drawn
                // bold or recoloured.
                paint.setFakeBoldText(isFakeBoldText);
                paint.setColor(color);
                paint.setTextSize(size);
                paint.setStyle(style);
                canvas.restore();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getSpanTypeId() {
        return 40;
    }

    /**
     * 用于绘制标题.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        // Must scale exactly as updateMeasureState does, or measured widths would differ from the
        // drawn text. For example, 16 px at level 1 becomes 28 px.
        paint.setFakeBoldText(true);
        if (level == 1) {
            paint.setTextSize(paint.getTextSize() * 1.75f);
        } else if (level == 2) {
            paint.setTextSize(paint.getTextSize() * 1.5f);
        } else if (level == 3) {
            paint.setTextSize(paint.getTextSize() * 1.25f);
        }
    }

    /**
     * 用于度量标题.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setFakeBoldText(true);
        if (level == 1) {
            paint.setTextSize(paint.getTextSize() * 1.75f);
        } else if (level == 2) {
            paint.setTextSize(paint.getTextSize() * 1.5f);
        } else if (level == 3) {
            paint.setTextSize(paint.getTextSize() * 1.25f);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeInt(padding);
    }

}
