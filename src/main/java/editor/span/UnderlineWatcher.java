/*
 * Toggles underline on the selection and keeps underlining newly typed text while it is on.
 * setUnderline records enabled and strips every UnderlineSpan overlapping the selection, noting
 * their farthest reach to either side. When applying, it lays fresh underline spans per line over
 * a non-empty selection, then restores the parts outside. onTextChanged joins each insertion with
 * adjacent underlined characters into one span.
 */
package editor.span;

import android.text.Editable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import app.log.AppLog;
import app.util.StringUtil;

public class UnderlineWatcher extends SpanWatcher {
    private void applyUnderline(EditText editText, boolean apply) {
        // Stored before the spans change, so later insertions follow the toggle even when
        // rewriting fails and is only logged.
        enabled = apply;
        try {
            applyUnderlineSpans(editText, apply);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void applyUnderlineSpans(EditText editText, boolean apply) {
        Editable editable = editText.getEditableText();
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        // These stay at their sentinels when no removed span started before or ended after the
        // selection, which skips both restore steps.
        int leftInsertPoint = Integer.MAX_VALUE;
        int rightInsertPoint = Integer.MIN_VALUE;
        // Every underline touching the selection is dropped first. The outer parts are re-added
        // below.
        UnderlineSpan[] spans = (UnderlineSpan[]) getSpansInSelection(UnderlineSpan.class);
        // 查找左边
        for (UnderlineSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            // Keeps the smallest start left of the selection; spans starting at 1 and 3 with the
            // selection starting at 4 give 1.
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
        if (apply) {
            // A collapsed selection gets no new span, so applying with only a cursor just enables
            // typing mode and restores the outer parts.
            if (selectionStart != selectionEnd) {
                int indexLineSeparator = TextUtils.indexOf(editable, StringUtil.lineSeparatorChar, selectionStart);
                if (indexLineSeparator < 0) {
                    editable.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, 33);
                } else if (indexLineSeparator < selectionEnd) {
                    // Selection [0,6) over "ab\n\ncd": the separator at 2 yields [0,2), the one at
                    // 3 yields nothing because the segment is empty, and the tail yields [4,6).
                    int curEdge = selectionStart;
                    // 进行分割
                    for (int i = selectionStart; i < selectionEnd; ++i) {
                        if (StringUtil.lineSeparatorChar == editable.charAt(i)) {
                            if (i > curEdge) {
                                editable.setSpan(new UnderlineSpan(), curEdge, i, 33);
                            }
                            curEdge = i + 1;
                        }
                    }
                    editable.setSpan(new UnderlineSpan(), curEdge, selectionEnd, 33);
                } else {
                    editable.setSpan(new UnderlineSpan(), selectionStart, selectionEnd, 33);
                }
            }
        }
        // The parts of the removed spans outside the selection are put back either way, so only the
        // selection changes.
        if (leftInsertPoint < Integer.MAX_VALUE) {
            editable.setSpan(new UnderlineSpan(), leftInsertPoint, selectionStart, 33);
        }
        if (rightInsertPoint > Integer.MIN_VALUE) {
            editable.setSpan(new UnderlineSpan(), selectionEnd, rightInsertPoint, 33);
        }
    }

    public void setUnderline(EditText editText, boolean apply) {
        applyUnderline(editText, apply);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (enabled) {
            if (count <= 0 || TextUtils.isEmpty(text)) {
                return;
            }
            try {
                int leftEdge = expandLeft(start, UnderlineSpan.class, 0);
                int rightEdge = expandRight(start + count, UnderlineSpan.class, 0);
                // Every underline span in the widened range is replaced by a single one over it,
                // so the run stays one span however many characters are typed.
                UnderlineSpan[] spans = text.getSpans(leftEdge, rightEdge, UnderlineSpan.class);
                AppLog.logMessage("UnderlineWatcher", "left edge is " + leftEdge + ", right edge is " + rightEdge + ", spans length " + spans.length);
                for (UnderlineSpan span : spans) {
                    text.removeSpan(span);
                }
                text.setSpan(new UnderlineSpan(), leftEdge, rightEdge, 33);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
