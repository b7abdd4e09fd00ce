/*
 * Preview text view that keeps its content short. setText cuts the text to maxLength characters
 * unless the view has no line limit. After a layout change, the text is trimmed again to the last
 * character that fits in maxLines. Drawing first configures the paint through TextPaintUtils and
 * logs any drawing exception instead of throwing it. When editable text carries leading-margin
 * spans, each span is removed and set again on a later message-loop pass, so the spans are
 * reapplied after the current change has finished.
 */
package com.telvira.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.log.AppLog;
import app.paint.TextPaintUtils;
import app.editable.EditableFactory;

public class ExtendedPreviewTextView extends AppCompatTextView {

    /**
     * Character cap used by setText; it stays 3200 unless setMaxLength changes it.
     */
    private int maxLength = 3200;

    public ExtendedPreviewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Supplies the Editable used when text is set with BufferType.EDITABLE, which the trimming
        // in onLayout requests.
        setEditableFactory(EditableFactory.getInstance());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            // The paint is configured on every draw, before the superclass draws with it.
            TextPaintUtils.configure(getPaint());
            super.onDraw(canvas);
        }catch (Exception e){
            AppLog.logException(e);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when the bounds changed, not on every layout pass.
        if(changed){
            try {
                Layout layout = this.getLayout();
                final int linesShown = layout.getLineCount();
                final int maxLines = this.getMaxLines();

                // getMaxLines is Integer.MAX_VALUE when there is no limit, so this branch needs a
                // finite limit. Setting the shorter text causes another layout in which the lines
                // fit.
                if (linesShown > maxLines) {
                    // Lines are 0-based, so with maxLines 3 this keeps text up to the end of line
                    // index 2, the third line.
                    this.setText(this.getText().subSequence(0, layout.getLineEnd(maxLines - 1)), TextView.BufferType.EDITABLE);
                }
            }catch (Exception e){
                AppLog.logException(e);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if(text instanceof Editable){
            Editable editable = (Editable)text;
            LeadingMarginSpan[] spans = editable.getSpans(0, editable.length(), LeadingMarginSpan.class);
            if(spans.length>0){
                // Posting with a 0 delay runs the re-adding after the current text change returns,
                // not inside it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (LeadingMarginSpan span : spans) {
                            // Start, end and flags are read when the runnable runs, so edits made
                            // in between are taken into account.
                            int start = editable.getSpanStart(span);
                            int end = editable.getSpanEnd(span);
                            int flag = editable.getSpanFlags(span);
                            try {
                                editable.removeSpan(span);
                                // Sets the span again with the same range and flags.
                                editable.setSpan(span, start, end, flag);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    }
                }, 0);
            }

        }
    }

    /**
     * Sets the maximum length for the {@link ExtendedPreviewTextView}.
     * @param maxLength The maximum length of the {@link ExtendedPreviewTextView}
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Passes the text through unchanged when it is empty, shorter than maxLength, or when the
        // view has no line limit. Otherwise it keeps the first maxLength characters: with a 3200
        // cap and maxLines 4, a 5000-character text keeps characters 0 to 3199.
        if(TextUtils.isEmpty(text) || text.length()<maxLength || Integer.MAX_VALUE == getMaxLines()){
            super.setText(text, type);
        }else{
            super.setText(text.subSequence(0, maxLength), type);
        }
    }
}
