package com.telvira.android.edit.style;

import android.os.Parcelable;

/**
 * The app's own spans that SpanParcelHelper writes and reads back by their type id.
 */
public interface ExtendedSpan extends Parcelable {

    /** Stroke width of the outlines drawn around code and file blocks, in pixels. */
    int STROKE_WIDTH = 2;
    /** Corner radius of those outlines, in pixels. */
    int CORNER_RADIUS = 8;
    /** Inner padding of file blocks, in pixels. */
    int PADDING = 8;

    int getSpanTypeId();

    @Override
    void writeToParcel(android.os.Parcel dest, int flags);
}
