/*
 * Heading span that scales text by its proportion through RelativeSizeSpan and turns on fake bold.
 * Only the proportion is written to and read from a Parcel.
 */
package com.telvira.android.edit.style;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;

/**
 * A heading (H1 to H3): bold text enlarged by the heading's factor.
 */
public class ExtendedRelativeHeaderSpan extends RelativeSizeSpan {

    public ExtendedRelativeHeaderSpan(float proportion) {
        super(proportion);
    }

    /**
     * Reads the float that writeToParcel writes with getSizeChange.
     */
    public ExtendedRelativeHeaderSpan(Parcel in) {
        super(in.readFloat());
    }

    @Override
    public int getSpanTypeId() {
        return 39;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setFakeBoldText(true);
        super.updateDrawState(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // Bold is set for measuring as well as drawing, so measured widths match the bolder text
        // that is drawn.
        textPaint.setFakeBoldText(true);
        super.updateMeasureState(textPaint);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(getSizeChange());
    }
}
