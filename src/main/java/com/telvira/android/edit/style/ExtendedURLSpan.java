package com.telvira.android.edit.style;

import android.os.Parcel;
import android.text.style.URLSpan;

/**
 * A link in a note: a web address, or the id of another note.
 */
public class ExtendedURLSpan extends URLSpan {

    public ExtendedURLSpan(String url) {
        super(url);
    }

    public ExtendedURLSpan(Parcel in) {
        super(in.readString());
    }

    @Override
    public int getSpanTypeId() {
        return 36;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getURL());
    }
}
