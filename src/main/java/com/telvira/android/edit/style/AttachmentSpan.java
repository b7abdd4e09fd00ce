/*
 * Abstract base for replacement spans that stand for a file attachment in the text, holding the
 * file reference, a layout box and the span's character range. It draws nothing itself; subclasses
 * measure and draw it and fill the shared protected fields. The path and text fields are two names
 * for one file: setPath writes both, setText writes only text, and each getter falls back to the
 * other field when its own is null.
 */
package com.telvira.android.edit.style;

import android.graphics.RectF;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import java.io.File;

public abstract class AttachmentSpan extends ReplacementSpan {

    /**
     * Starts as an empty rectangle, so getBounds returns a non-null box until a subclass replaces
     * it.
     */
    protected RectF bounds = new RectF();
    protected String path;
    protected int position;
    protected int padding;
    protected boolean selected;
    protected String text;
    protected int start;
    protected int end;
    protected int spanHeight;
    protected int spanOffset;

    public RectF getBounds() {
        return bounds;
    }
    public int getPadding() {
        return padding;
    }
    /**
     * A null or empty path is returned as is; otherwise only the last name segment comes back,
     * e.g. "/sdcard/a/b.png" gives "b.png".
     */
    public String getFileName() {
        String path = getPath();
        if (TextUtils.isEmpty(path)) return path;
        File file = new File(path);
        return file.getName();
    }
    /** The file's path; subclasses set it as path or as text, and both name the same file. */
    public String getPath() {
        return path == null ? text : path;
    }
    public int getPosition() {
        return position;
    }
    /**
     * Because setPath writes both fields, text and path only differ after a later setText call.
     */
    public String getText() {
        return text == null ? path : text;
    }
    public int getStart() {
        return start;
    }
    public int getEnd() {
        return end;
    }

    public int getSpanHeight() {
        return spanHeight;
    }
    public int getSpanOffset() {
        return spanOffset;
    }

    public void setText(String text) {
        this.text = text;
    }
    public void setSpanHeight(int heightInPixels) {
        this.spanHeight = heightInPixels;
    }
    public void setSpanOffset(int offset) {
        this.spanOffset = offset;
    }
    public void setPadding(int padding) {
        this.padding = padding;
    }
    public void setPath(String path) {
        this.path = path;
        this.text = path;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setStart(int start) {
        this.start = start;
    }
    public void setEnd(int end) {
        this.end = end;
    }

}
