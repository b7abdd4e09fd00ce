/*
 * Quote paragraph span. On every line it covers, it fills a bar in the span's colour at the margin
 * edge, a quarter of the margin wide and at least one pixel. It also sets the quoted text's colour
 * to the theme's secondary text colour. The span holds no state, so the Parcel constructor reads
 * nothing.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.TextPaint;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

/**
 * 引用样式: a bar in the accent colour along every line of the quote, text in the secondary colour.
 */
public class ExtendedQuoteBlockSpan extends ExtendedLeadingMarginSpan {

    public ExtendedQuoteBlockSpan() {
    }

    public ExtendedQuoteBlockSpan(Parcel parcel) {
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        try {
            super.drawLeadingMargin(canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
            // The Paint also draws the text, so its style and colour are saved here and restored
            // after the bar.
            Paint.Style style = paint.getStyle();
            int color = paint.getColor();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.color);
            // dir is 1 for left-to-right and -1 for right-to-left, so the bar extends from x in
            // the writing direction. A margin of 24 at x 0 gives 0 to 6. A margin of 2 gives 2 / 4
            // = 0, raised to a one-pixel bar from 0 to 1.
            canvas.drawRect(x, top, x + dir * Math.max(1, margin / 4), bottom, paint);
            paint.setStyle(style);
            paint.setColor(color);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getSpanTypeId() {
        return 33;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // When no context has been set, the colour is looked up in the application's theme.
        tp.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorSecondary));
    }
}
