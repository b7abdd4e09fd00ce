/*
 * An inline code span for edited text. It colours the text with the accent colour, turns off fake
 * bold, and as a LineBackgroundSpan paints a faint filled box with a border behind the span.
 * Drawing needs a Layout, supplied by the constructor or setLayout; without one, drawBackground
 * draws nothing. Only the flags int goes through a Parcel, so a span rebuilt from a Parcel has no
 * layout until setLayout is called.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.telvira.android.R;

import app.appearance.ThemeColors;

import app.log.AppLog;

import app.util2.EmptyUtils;

public class ExtendedCodeSpan extends MetricAffectingSpan implements LineBackgroundSpan, ExtendedSpan {

    /**
     * Layout used to find the span's lines and its selection path; null turns background drawing
     * off.
     */
    private Layout layout;
    private int flags;

    public ExtendedCodeSpan(Parcel source) {
        flags = source.readInt();
    }

    public ExtendedCodeSpan() {

    }

    public ExtendedCodeSpan(Layout layout) {
        this.layout = layout;
    }

    /**
     * Gets the span's offsets from the Spanned text, asks the layout for their selection path, and
     * chooses a case by comparing the span's first and last lines with the line being drawn.
     */
    private void drawCodeBackground(Canvas canvas, Paint paint, CharSequence text, Layout layout, int lineNumber) {
        try {
            int tintColor = ThemeColors.resolveColor(R.attr.colorPrimary);
            // The base tint is white at alpha 10 of 255, about 4% opacity. A primary colour with
            // luminance above 0.5 switches it to black.
            int backgroundColor = Color.argb(10, 255, 255, 255);
            if (ColorUtils.calculateLuminance(tintColor) > 0.5) {
                // Use darker color
                backgroundColor = Color.argb(10, 0, 0, 0);
            }
            // Drawing uses a copy of the paint, so the text paint's style, colour and path effect
            // stay unchanged.
            Paint localPaint = new Paint(paint);
            localPaint.setAntiAlias(true);
            localPaint.setStrokeWidth(ExtendedSpan.STROKE_WIDTH);

            // The cast expects the span to be attached to a Spanned; a failure is caught and
            // logged below.
            Spanned spanned = (Spanned) text;
            int spanStart = spanned.getSpanStart(this);
            int spanEnd = spanned.getSpanEnd(this);

            int lineFrom = layout.getLineForOffset(spanStart);
            int lineTo = layout.getLineForOffset(spanEnd);

            Path contentPath = new Path();
            layout.getSelectionPath(spanStart, spanEnd, contentPath);

            if (lineFrom == lineTo) {
                RectF contentRect = new RectF();
                // isRect fills contentRect only when the single-line path is one rectangle;
                // otherwise the rect keeps its zero default.
                contentPath.isRect(contentRect);
                // Only one line.
                canvas.save();
                localPaint.setStyle(Paint.Style.FILL);
                localPaint.setDither(true);
                localPaint.setColor(backgroundColor);
                // Radii of 0 give square corners; the stroke pass below rounds them through the
                // CornerPathEffect instead.
                canvas.drawRoundRect(contentRect, 0, 0, localPaint);

                localPaint.setColor(ThemeColors.getBorderColor());
                localPaint.setStyle(Paint.Style.STROKE);
                localPaint.setPathEffect(new CornerPathEffect(ExtendedSpan.CORNER_RADIUS));
                canvas.drawRoundRect(contentRect, 0, 0, localPaint);

                canvas.restore();
            } else if (lineNumber == lineTo) {
                // Last line of a multi-line span.
                localPaint.setPathEffect(new CornerPathEffect(ExtendedSpan.CORNER_RADIUS));
                // For a multi-line span, the whole path is drawn once, on the last line. One copy
                // is shifted left and one right by STROKE_WIDTH, and their intersection trims
                // STROKE_WIDTH from each side; with a width of 2, a path 100 px wide becomes 96
                // px.
                Path lastLinePath = new Path();
                lastLinePath.set(contentPath);
                lastLinePath.offset(-ExtendedSpan.STROKE_WIDTH, 0);
                contentPath.offset(ExtendedSpan.STROKE_WIDTH, 0);
                lastLinePath.op(contentPath, Path.Op.INTERSECT);

                canvas.save();
                localPaint.setStyle(Paint.Style.FILL);
                localPaint.setDither(true);
                localPaint.setColor(backgroundColor);
                canvas.drawPath(lastLinePath, localPaint);

                localPaint.setColor(ThemeColors.getBorderColor());
                localPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(lastLinePath, localPaint);
                canvas.restore();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {
        // Drawing happens only once a layout is set; exceptions are logged both here and inside
        // drawCodeBackground.
        if (!EmptyUtils.isNull(layout)) {
            try {
                drawCodeBackground(canvas, paint, text, layout, lineNumber);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public int getSpanTypeId() {
        // A fixed id that identifies this span kind through the ExtendedSpan interface.
        return 29;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setFakeBoldText(false);
        // The accent colour is resolved from the theme on every draw.
        ds.setColor(ThemeColors.resolveColor(R.attr.colorAccent));
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint p) {
        // Measuring only turns off fake bold, since colour does not change text size.
        p.setFakeBoldText(false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the span's own flags field, not the flags parameter; the Parcel constructor reads
        // the same int back.
        dest.writeInt(this.flags);
    }
}
