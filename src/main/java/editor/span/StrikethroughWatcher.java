/*
 * Toggles strikethrough on the current selection and, while it is on, extends it over newly typed
 * text. setStrikethrough clears every StrikethroughSpan touching the selection and records how far
 * those spans reached beyond it. When turning on, it lays new spans over the selection line by
 * line, then restores the outer parts. onTextChanged, working on the stored editable, merges
 * inserted characters with the adjacent struck run into one span.
 */
package editor.span;

import android.text.Editable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.widget.EditText;

import app.log.AppLog;
import app.util.StringUtil;

public class StrikethroughWatcher extends SpanWatcher {
    private void applyStrikethroughSpans(EditText editText, boolean strikethrough) {
        Editable editable = editText.getEditableText();
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        // Sentinels meaning no removed span started before or ended after the selection; when they
        // are unchanged, the restore steps are skipped.
        int leftInsertPoint = Integer.MAX_VALUE;
        int rightInsertPoint = Integer.MIN_VALUE;
        // Every strikethrough span touching the selection is removed, even one reaching past it.
        // The outside parts are put back below.
        StrikethroughSpan[] spans = (StrikethroughSpan[]) getSpansInSelection(StrikethroughSpan.class);
        // 查找左边
        for (StrikethroughSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            // Only the earliest start left of the selection and the latest end right of it are
            // kept. For example, spans [1,3) and [5,12) with selection [2,8) give 1 and 12.
            if (spanStart < editText.getSelectionStart()) {
                leftInsertPoint = Math.min(leftInsertPoint, spanStart);
            }
            int spanEnd = editable.getSpanEnd(span);
            if (spanEnd > editText.getSelectionEnd()) {
                rightInsertPoint = Math.max(rightInsertPoint, spanEnd);
            }
            editable.removeSpan(span);
        }

        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (strikethrough) {
            if (selectionStart != selectionEnd) {
                // The first line separator at or after the selection start decides the case. If
                // there is none, or it lies at or past the selection end, one span is set; if it
                // lies inside the selection, the selection is split.
                int indexLineSeparator = TextUtils.indexOf(editable, StringUtil.lineSeparatorChar, selectionStart);
                if (indexLineSeparator < 0) {
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at the span edges is
                    // not absorbed; onTextChanged does that widening itself while enabled.
                    editable.setSpan(new StrikethroughSpan(), selectionStart, selectionEnd, 33);
                } else if (indexLineSeparator < selectionEnd) {
                    int curEdge = selectionStart;
                    // 进行分割
                    for (int i = selectionStart; i < selectionEnd; ++i) {
                        if (StringUtil.lineSeparatorChar == editable.charAt(i)) {
                            if (i > curEdge) {
                                editable.setSpan(new StrikethroughSpan(), curEdge, i, 33);
                            }
                            curEdge = i + 1;
                        }
                    }
                    editable.setSpan(new StrikethroughSpan(), curEdge, selectionEnd, 33);
                } else {
                    editable.setSpan(new StrikethroughSpan(), selectionStart, selectionEnd, 33);
                }
            }
        }
        // The parts of the removed spans outside the selection are put back either way, so only the
        // selection changes.
        if (leftInsertPoint < Integer.MAX_VALUE) {
            editable.setSpan(new StrikethroughSpan(), leftInsertPoint, selectionStart, 33);
        }
        if (rightInsertPoint > Integer.MIN_VALUE) {
            editable.setSpan(new StrikethroughSpan(), selectionEnd, rightInsertPoint, 33);
        }
    }

    public void setStrikethrough(EditText editText, boolean strikethrough) {
        // Set before the spans are rewritten, so later typing follows the toggle even if rewriting
        // throws and is only logged.
        this.enabled = strikethrough;
        try {
            applyStrikethroughSpans(editText, strikethrough);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (enabled) {
            if (count <= 0 || TextUtils.isEmpty(text)) {
                return;
            }
            try {
                int leftEdge = expandLeft(start, StrikethroughSpan.class, 0);
                int rightEdge = expandRight(start + count, StrikethroughSpan.class, 0);
                // All strikethrough spans in the widened range are replaced by one, so repeated
                // typing does not pile up spans.
                StrikethroughSpan[] spans = text.getSpans(leftEdge, rightEdge, StrikethroughSpan.class);
                AppLog.logMessage("StrikethroughtWatcher", "left edge is " + leftEdge + ", right edge is " + rightEdge + ", spans length " + spans.length);
                for (StrikethroughSpan span : spans) {
                    text.removeSpan(span);
                }
                text.setSpan(new StrikethroughSpan(), leftEdge, rightEdge, 33);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

}
