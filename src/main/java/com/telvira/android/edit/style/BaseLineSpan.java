package com.telvira.android.edit.style;

import android.content.Context;
import android.text.style.ReplacementSpan;

/**
 * Base of spans drawn as a whole line. They draw with the colours of the context they were last
 * refreshed with, e.g. the print context of a PDF, or with the app's when none was given.
 */
public abstract class BaseLineSpan extends ReplacementSpan {

    protected Context context;

    public void refresh(Context context) {
        this.context = context;
    }
}
