/*
 * A base indent span for paragraph styles. It reserves 1.5 unit sizes of leading margin. On each
 * margin draw it sets margin to one unit size and, while color is 0, fills color with the theme
 * accent. Subclasses call super.drawLeadingMargin first, then draw their markers with margin and
 * color. The height, draw-state, measure-state and parcel hooks do nothing here.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.WrapTogetherSpan;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.paint.TextPaintUtils;

import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

/**
 * 缩进样式.
 */
public class ExtendedLeadingMarginSpan extends BaseStyleSpan implements LineHeightSpan.WithDensity, WrapTogetherSpan, LeadingMarginSpan, ExtendedSpan {

    /**
     * Stays 0 until the first margin draw. It differs from the reserved width: with a unit of 40,
     * margin is 40 but getLeadingMargin returns 60.
     */
    protected int margin;
    /**
     * 0 means unset. Once resolved, the accent colour is kept on later draws.
     */
    protected int color;

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
    }

    /**
     * Returns the same field as getMargin.
     */
    public int getMarginValue() {
        return margin;
    }

    public int getMargin() {
        return margin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        this.margin = TextPaintUtils.getUnitSize();
        if (color == 0) {
            this.color = ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.colorAccent);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Uses integer maths, so a unit of 41 reserves 61 px.
        return TextPaintUtils.getUnitSize() * 3 / 2;
    }

    @Override
    public int getSpanTypeId() {
        return 0;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
