/*
 * An edit text that, below API 29, replaces the framework's text cursor drawable through
 * reflection with a CursorDrawable whose bounds follow the font size of the cursor's line or the
 * edges of an adjacent image, attachment or horizontal-rule span. The drawable is reinstalled
 * whenever the view is attached or its text size changes. Input connections advertise image
 * content to keyboards and pass committed content to a listener set with setInputContentListener.
 * The first draw records the canvas's maximum bitmap width and height in preferences.
 */
package com.telvira.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.KeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;

import com.telvira.android.R;
import com.telvira.android.edit.keyboard.ExtendedInputConnection;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.notes.text.ThemeUtils;
import app.log.AppLog;
import app.util2.EmptyUtils;
import app.util.PreferenceUtils;
import app.paint.TextPaintUtils;

public class RichEditText extends AppCompatEditText {
    /**
     * Captured in the constructor, right after the superclass has set its key listener, so
     * getEmojiKeyListener still returns that original listener after later setKeyListener calls.
     */
    private KeyListener emojiKeyListener;
    /**
     * May be null, in which case content committed by the keyboard is dropped.
     */
    private ExtendedInputConnection.ContentCommitListener inputContentListener;
    /**
     * Zero means not yet recorded; onDraw fills this and its width counterpart once per instance
     * and stores them in preferences.
     */
    private int maximumBitmapHeight;
    private int maximumBitmapWidth;

    /**
     * Cursor shape whose bounds are recomputed on every setBounds call from the editor, rather
     * than taken as passed.
     */
    class CursorDrawable extends ShapeDrawable {
        public CursorDrawable(int i, int i2, int i3) {
            setDither(false);
            getPaint().setColor(i);
            setIntrinsicWidth(i2);
        }

        /**
         * The four arguments are the left, top, right and bottom the editor proposes, and the
         * proposed width |i - i3| is used as the caret width. Only a collapsed selection is
         * adjusted. The spans on the cursor's line are checked in order, and the first image,
         * attachment, rule or size span decides the result. An image, attachment or rule span that
         * does not start or end exactly at the cursor leaves the proposed bounds unchanged. If the
         * layout is null, no bounds are set.
         */
        private void updateBounds(int i, int i2, int i3, int i4) {
            TextPaint textPaint;
            int selectionStart = RichEditText.this.getSelectionStart();
            if (selectionStart == RichEditText.this.getSelectionEnd()) {
                Layout layout = RichEditText.this.getLayout();
                if (!EmptyUtils.isNull(layout)) {
                    int lineForOffset = layout.getLineForOffset(selectionStart);
                    int lineStart = layout.getLineStart(lineForOffset);
                    int lineEnd = layout.getLineEnd(lineForOffset);
                    Spanned editableText = RichEditText.this.getEditableText();
                    for (CharacterStyle characterStyle : editableText.getSpans(lineStart, lineEnd, CharacterStyle.class)) {
                        int spanStart = editableText.getSpanStart(characterStyle);
                        int spanEnd = editableText.getSpanEnd(characterStyle);
                        AppLog.logMessage("CursorDrawable", "selection start is " + selectionStart + ", span start is " + spanStart + ", end is " + spanEnd);
                        if (characterStyle instanceof ExtendedDrawableSpan) {
                            RectF a4 = ((ExtendedDrawableSpan) characterStyle).getBounds();
                            // Cursor just before an image: the caret is centred on the image's
                            // left edge and is as tall as the image. For a width of 4 and a left
                            // edge of 100, it spans 98 to 102.
                            if (selectionStart == spanStart) {
                                int abs = Math.abs(i - i3);
                                super.setBounds(((int) a4.left) - (abs / 2), i2, ((int) a4.left) + (abs / 2), ((int) a4.height()) + i2);
                            } else if (selectionStart == spanEnd) {
                                int abs2 = Math.abs(i - i3);
                                double d4 = abs2;
                                // Cursor just after an image: the caret is placed 1.5 to 2.5
                                // widths past the right edge. For a right edge of 200 and a width
                                // of 4, it spans 206 to 210.
                                super.setBounds(((int) a4.right) + ((int) (d4 * 1.5d)), i2, ((int) a4.right) + ((int) (d4 * 2.5d)), ((int) a4.height()) + i2);
                            } else {
                                super.setBounds(i, i2, i3, i4);
                            }
                            return;
                        } else if (characterStyle instanceof ExtendedAttachmentSpan) {
                            RectF a5 = ((ExtendedAttachmentSpan) characterStyle).getBounds();
                            if (selectionStart == spanStart) {
                                int abs3 = Math.abs(i - i3);
                                // Before an attachment, the caret sits one width clear of its left
                                // edge. For a left edge of 100 and a width of 4, it spans 92 to
                                // 96.
                                super.setBounds(((int) a5.left) - (abs3 * 2), i2, ((int) a5.left) - abs3, ((int) a5.height()) + i2);
                            } else if (selectionStart == spanEnd) {
                                int abs4 = Math.abs(i - i3);
                                // After an attachment, the caret sits one width clear of its right
                                // edge. For a right edge of 200 and a width of 4, it spans 204 to
                                // 208.
                                super.setBounds(((int) a5.right) + abs4, i2, ((int) a5.right) + (abs4 * 2), ((int) a5.height()) + i2);
                            } else {
                                super.setBounds(i, i2, i3, i4);
                            }
                            return;
                        } else if (characterStyle instanceof ExtendedHorizontalRuleSpan) {
                            if (selectionStart == spanStart) {
                                // A rule fills its line, so the caret is pinned to the line's left
                                // edge when the cursor is at the rule's start and to its right
                                // edge when it is at the end.
                                int i5 = (int) layout.getLineLeft(lineForOffset);
                                super.setBounds(i5, i2, Math.abs(i - i3) + i5, i4);
                            } else if (selectionStart == spanEnd) {
                                int i6 = (int) layout.getLineRight(lineForOffset);
                                super.setBounds(i6 - Math.abs(i - i3), i2, i6, i4);
                            } else {
                                super.setBounds(i, i2, i3, i4);
                            }
                            return;
                        } else if (characterStyle instanceof AbsoluteSizeSpan) {
                            // A size span only changes the caret's height; a scratch paint at the
                            // span's size supplies the font metrics used below.
                            textPaint = new TextPaint();
                            textPaint.setTextSize((((AbsoluteSizeSpan) characterStyle).getSize() * 1.0f) + 0.0f);
                        } else if (characterStyle instanceof RelativeSizeSpan) {
                            textPaint = new TextPaint();
                            // Relative sizes scale the view's text size; for example, 40 px × 1.5
                            // gives 60 px.
                            textPaint.setTextSize((RichEditText.this.getTextSize() * ((RelativeSizeSpan) characterStyle).getSizeChange()) + 0.0f);
                        } else {
                            continue;
                        }
                        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                        int lineBaseline = layout.getLineBaseline(lineForOffset);
                        // The caret keeps the proposed left and right and reaches from the
                        // baseline up by the larger of |ascent| and |top|, and down by the larger
                        // of |descent| and |bottom|.
                        super.setBounds(i, lineBaseline - ((int) Math.max(Math.abs(fontMetrics.ascent), Math.abs(fontMetrics.top))), i3, lineBaseline + ((int) Math.max(Math.abs(fontMetrics.descent), Math.abs(fontMetrics.bottom))));
                        return;
                    }
                    // No span decided the result, so the layout's own paint metrics size the caret
                    // in the same way.
                    Paint.FontMetrics fontMetrics = layout.getPaint().getFontMetrics();
                    int lineBaseline = layout.getLineBaseline(lineForOffset);
                    super.setBounds(i, lineBaseline - ((int) Math.max(Math.abs(fontMetrics.ascent), Math.abs(fontMetrics.top))), i3, lineBaseline + ((int) Math.max(Math.abs(fontMetrics.descent), Math.abs(fontMetrics.bottom))));
                }
            } else {
                // For a selection range, the proposed bounds are kept.
                super.setBounds(i, i2, i3, i4);
            }
        }

        @Override // android.graphics.drawable.ShapeDrawable, android.graphics.drawable.Drawable
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }

        @Override // android.graphics.drawable.ShapeDrawable
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            super.onDraw(shape, canvas, paint);
        }

        @Override // android.graphics.drawable.ShapeDrawable, android.graphics.drawable.Drawable
        public void setBounds(int i, int i2, int i3, int i4) {
            try {
                updateBounds(i, i2, i3, i4);
            } catch (Exception unused) {
                // If the computation throws, the caret falls back to the proposed left, top and
                // right, with its bottom set to the top.
                super.setBounds(i, i2, i3, i2);
            }
        }
    }

    /**
     * Listener for text changes, taking an ExtendedEditText and two integers.
     */
    public interface OnTextChangeListener {
        void onTextChanged(ExtendedEditText extendedEditText, int i, int i2);
    }

    public RichEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.emojiKeyListener = getKeyListener();
    }

    // Replaces the editor's cursor drawable through reflection below API 29.
    private void updateCursorDrawable() {
        if (Build.VERSION.SDK_INT < 29) {
            try {
                // createEditorIfNeeded is called first so that mEditor exists before it is read.
                // Both slots of the editor's mCursorDrawable array get the same new instance. Any
                // reflection failure is ignored, which leaves the framework cursor in place.
                Method declaredMethod = TextView.class.getDeclaredMethod("createEditorIfNeeded", new Class[0]);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(this, new Object[0]);
                Field declaredField = TextView.class.getDeclaredField("mEditor");
                declaredField.setAccessible(true);
                Field declaredField2 = Class.forName("android.widget.Editor").getDeclaredField("mCursorDrawable");
                declaredField2.setAccessible(true);
                CursorDrawable cursorDrawable = new CursorDrawable(getCursorColor(), getCursorWidth(), getCursorHeight());
                Object obj = declaredField2.get(declaredField.get(this));
                Array.set(obj, 0, cursorDrawable);
                Array.set(obj, 1, cursorDrawable);
            } catch (Exception unused) {
            }
        }
    }

    // Drops the cached layouts of TextView so they are rebuilt.
    public void resetLayout() {
        try {
            Method declaredMethod = TextView.class.getDeclaredMethod("nullLayouts", new Class[0]);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(this, new Object[0]);
            // Once the cached layouts are dropped, a new layout pass and a redraw are requested so
            // the layout is rebuilt and shown; reflection failures skip all three steps.
            requestLayout();
            invalidate();
        } catch (Exception unused) {
        }
    }

    public int getCursorColor() {
        // The caret takes the theme's colorControlActivated color.
        return ThemeUtils.getThemeValue(getContext(), R.attr.colorControlActivated);
    }

    public int getCursorHeight() {
        try {
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            // Full font height, |top| + |bottom|; for example, a top of -44 and a bottom of 12
            // give 56.
            return (int) (Math.abs(fontMetrics.top) + 0.0f + Math.abs(fontMetrics.bottom) + 0.0f);
        } catch (Exception e4) {
            AppLog.logException(e4);
            // Fallback when the paint metrics cannot be read, for example 40 px text gives 50.
            return (int) (getTextSize() * 1.25);
        }
    }

    public int getCursorWidth() {
        // The caret width is read from the dp_2 dimension resource, in pixels.
        return getResources().getDimensionPixelSize(R.dimen.dp_2);
    }

    public KeyListener getEmojiKeyListener() {
        return this.emojiKeyListener;
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cursor drawable is installed only once the view is attached, and it is installed
        // again every time it is reattached.
        updateCursorDrawable();
    }

    @Override // android.widget.TextView
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection onCreateInputConnection = super.onCreateInputConnection(editorInfo);
        // Without a key listener, the plain connection is returned and no image MIME types are
        // advertised to the keyboard.
        if (EmptyUtils.isNull(getKeyListener())) {
            return onCreateInputConnection;
        }
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/*"});
        // The listener field is read when content is committed, not when the connection is made. A
        // listener set after the connection opens still receives content, and its exceptions are
        // logged rather than passed back to the keyboard.
        return new ExtendedInputConnection(new ExtendedInputConnection.ContentCommitListener() {
            @Override
            public void onCommitContent(InputContentInfo inputContentInfo, int i4, Bundle bundle) {
                if (!EmptyUtils.isNull(RichEditText.this.inputContentListener)) {
                    try {
                        RichEditText.this.inputContentListener.onCommitContent(inputContentInfo, i4, bundle);
                    } catch (Exception e4) {
                        AppLog.logException(e4);
                    }
                }
            }
        }, onCreateInputConnection, true);
    }

    @Override // android.widget.TextView
    protected void onDraw(Canvas canvas) {
        try {
            // The paint is configured before every draw, and a failed draw is logged instead of
            // crashing.
            TextPaintUtils.configure(getPaint());
            super.onDraw(canvas);
        } catch (Exception e4) {
            AppLog.logException(e4);
        }
        // This runs even when drawing failed, so the limits are recorded on the first onDraw call.
        if (this.maximumBitmapWidth == 0) {
            int maximumBitmapWidth = canvas.getMaximumBitmapWidth();
            this.maximumBitmapWidth = maximumBitmapWidth;
            PreferenceUtils.putInt("key_maximum_bitmap_width", maximumBitmapWidth);
        }
        if (this.maximumBitmapHeight == 0) {
            int maximumBitmapHeight = canvas.getMaximumBitmapHeight();
            this.maximumBitmapHeight = maximumBitmapHeight;
            PreferenceUtils.putInt("key_maximum_bitmap_height", maximumBitmapHeight);
        }
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    public void setInputContentListener(ExtendedInputConnection.ContentCommitListener listener) {
        this.inputContentListener = listener;
    }

    @Override // android.widget.TextView
    public void setTextSize(int i4, float f4) {
        super.setTextSize(i4, f4);
        // Rebuilds the cursor drawable with the caret color, width and height read again after the
        // size change.
        updateCursorDrawable();
    }
}
