/*
 * Wraps a drawable and draws one centred line of text over it. The constructor sizes the bounds to
 * fit both, and draw paints the wrapped drawable first and then the text on top.
 */
package com.telvira.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.log.AppLog;

public class LabelDrawable extends DrawableWrapper {

    private CharSequence text;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelDrawable(@Nullable Drawable drawable, CharSequence text, float textSize, int textColor, Typeface typeface) {
        super(drawable);
        // Align
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size
        textPaint.setTextSize(textSize);
        // Text color
        textPaint.setColor(textColor);
        // Typeface
        textPaint.setTypeface(typeface);

        this.text = text;

        // With empty text, the bounds equal the wrapped drawable's intrinsic size.
        if (TextUtils.isEmpty(text)) {
            // Width
            int width = drawable.getIntrinsicWidth();
            // Height
            int height = drawable.getIntrinsicHeight();
            setBounds(0, 0, width, height);
        } else {
            int width = (int) Math.ceil(textPaint.measureText(text, 0, text.length()));
            // getFontMetricsInt returns the font's line spacing, so the height grows by one text
            // line. For example, a 24×24 icon with text 30 pixels wide and spacing 14 gets bounds
            // of 30×38.
            int height = textPaint.getFontMetricsInt(new Paint.FontMetricsInt());
            setBounds(0, 0, Math.max(width, drawable.getIntrinsicWidth()), drawable.getIntrinsicHeight() + height);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // DrawableWrapper gives the wrapped drawable the full bounds, so the text is overlaid on
        // its centre rather than placed beneath it.
        super.draw(canvas);
        if (!TextUtils.isEmpty(text)) {
            Rect bounds = getBounds();
            // Draw text.
            int x = bounds.centerX();
            // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically. With ascent -11 and descent 3, the baseline sits 4 pixels below the
            // centre.
            float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2.0f;
            try {
                canvas.drawText(text, 0, text.length(), x, baseline, textPaint);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
