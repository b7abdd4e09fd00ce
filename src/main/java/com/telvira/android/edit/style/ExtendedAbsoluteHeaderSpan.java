/*
 * A header style that draws text at the absolute size AbsoluteSizeSpan restores from the parcel,
 * in fake bold. Bold is switched on in both the measure path and the draw path, so widths measured
 * during layout match the wider glyphs that are drawn.
 */
package com.telvira.android.edit.style;

import android.graphics.Paint;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LineHeightSpan;

public class ExtendedAbsoluteHeaderSpan extends AbsoluteSizeSpan implements LineHeightSpan, ExtendedSpan {

    public ExtendedAbsoluteHeaderSpan(Parcel in) {
        super(in);
    }

    @Override
    public int getSpanTypeId() {
        return 38;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanStartV, int v,
            Paint.FontMetricsInt fm) {
     
    }
    
    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setFakeBoldText(true);
        super.updateDrawState(textPaint);
    }
    
    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setFakeBoldText(true);
        super.updateMeasureState(textPaint);
    }

}
