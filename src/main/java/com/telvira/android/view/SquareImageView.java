/*
 * An image view whose height follows its width.
 */
package com.telvira.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec, so both dimensions are measured under the
        // width's constraints.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
