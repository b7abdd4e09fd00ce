/*
 * An attachment span that adds a path and an index to the file span it extends. Both are written
 * after the parent's fields and read back in the same order. A non-empty path replaces the
 * parent's file name.
 */
package com.telvira.android.edit.style;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * 附件
 */
public class ExtendedAttachmentSpan extends ExtendedFileSpan {
    
    private String path;
    private int index;
    
    public ExtendedAttachmentSpan(String icon) {
        super(icon);
    }
    
    public ExtendedAttachmentSpan(Parcel in) {
        super(in);
        // These reads must follow super(in) so the stream position matches writeToParcel.
        path = in.readString();
        index = in.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getFileName() {
        return TextUtils.isEmpty(path) ? super.getFileName() : path;
    }

    @Override
    public int getSpanTypeId() {
        return 43;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(path);
        dest.writeInt(index);
    }

}
