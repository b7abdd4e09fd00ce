/*
 * Span that resizes its drawable to the drawable's intrinsic width and height on each request; the
 * drawable field must be assigned before obtainDrawable is called.
 */
package com.telvira.android.attachment;

import android.graphics.drawable.Drawable;

import com.telvira.android.edit.style.ExtendedDrawableSpan;

class AttachmentGlideDetector$1 extends ExtendedDrawableSpan {
    Drawable drawable;

    @Override
    public Drawable obtainDrawable() {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    protected AttachmentGlideDetector$1() {
        super((String) null);
    }
};
