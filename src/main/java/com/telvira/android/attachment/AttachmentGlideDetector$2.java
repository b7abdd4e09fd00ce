/*
 * Span that wraps its drawable in a new zero-inset InsetDrawable on each request, sized to the
 * inner drawable's intrinsic dimensions; the drawable field must be assigned before use.
 */
package com.telvira.android.attachment;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import com.telvira.android.edit.style.ExtendedDrawableSpan;

class AttachmentGlideDetector$2 extends ExtendedDrawableSpan {
    Drawable drawable;

    @Override
    public Drawable obtainDrawable() {
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 0, 0, 0, 0);
        insetDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return insetDrawable;
    }

    protected AttachmentGlideDetector$2() {
        super((String) null);
    }
};
