package com.telvira.android.edit.style;

import android.content.Context;
import android.text.style.MetricAffectingSpan;

/**
 * Base of the app's character and paragraph styles. They draw with the colours of the context
 * they were last refreshed with, e.g. the print context of a PDF, or with the app's when none
 * was given.
 */
public abstract class BaseStyleSpan extends MetricAffectingSpan implements ExtendedSpan {


    protected Context context;

    public void refreshStyle(Context context) {
        this.context = context;
    }
}
