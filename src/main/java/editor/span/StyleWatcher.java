/*
 * Applies or removes one StyleSpan style, given as a Typeface style value, on the selection, and
 * keeps extending it over typed text while it is applied. setStyle sets enabled and rewrites spans
 * of that style around the selection. Those touching it are removed, their parts outside the
 * selection are restored, and when applying, new spans are laid per line. isStyleApplied reports
 * whether the cursor or selection carries the style, and onTextChanged merges inserted text into
 * the surrounding run. Spans of other styles are never touched.
 */
package editor.span;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.EditText;

import app.log.AppLog;
import app.util.StringUtil;

public class StyleWatcher extends SpanWatcher {
    /**
     * Fixed for the watcher's lifetime, since it is set only in the constructor.
     */
    private int style;

    public StyleWatcher(int style) {
        this.style = style;
    }

    private void applyStyle(EditText editText, boolean apply) {
        // Set first, so typing after the toggle follows the new state even if span rewriting
        // throws.
        enabled = apply;
        try {
            applyStyleSpans(editText, apply);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void applyStyleSpans(EditText editText, boolean apply) {
        Editable editable = editText.getEditableText();
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        int leftInsertPoint = Integer.MAX_VALUE;
        int rightInsertPoint = Integer.MIN_VALUE;
        // getSpansInSelection reads the stored text field rather than editText, so this expects
        // the watcher to have received afterTextChanged from this same editor. The cast holds
        // because getSpans returns an array of the requested type.
        StyleSpan[] spans = (StyleSpan[]) getSpansInSelection(StyleSpan.class);
        // 查找左边
        for (StyleSpan span : spans) {
            // Spans of any other style, such as italic when this watcher handles bold, stay in
            // place.
            if (span.getStyle() == style) {
                int spanStart = editable.getSpanStart(span);
                if (spanStart < editText.getSelectionStart()) {
                    leftInsertPoint = Math.min(leftInsertPoint, spanStart);
                }
                int spanEnd = editable.getSpanEnd(span);
                if (spanEnd > editText.getSelectionEnd()) {
                    rightInsertPoint = Math.max(rightInsertPoint, spanEnd);
                }
                editable.removeSpan(span);
            }
        }

        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (apply) {
            char lineSeparator = StringUtil.lineSeparatorChar;
            if (selectionStart != selectionEnd) {
                // Same split rule as the other watchers: only a line separator inside the
                // selection produces one span per line, and each separator is left unstyled.
                int indexLineSeparator = TextUtils.indexOf(editable, lineSeparator, selectionStart);
                if (indexLineSeparator < 0) {
                    editable.setSpan(new StyleSpan(style), selectionStart, selectionEnd, 33);
                } else if (indexLineSeparator < selectionEnd) {
                    int curEdge = selectionStart;
                    // 进行分割
                    for (int i = selectionStart; i < selectionEnd; ++i) {
                        if (lineSeparator == editable.charAt(i)) {
                            if (i > curEdge) {
                                editable.setSpan(new StyleSpan(style), curEdge, i, 33);
                            }
                            curEdge = i + 1;
                        }
                    }
                    editable.setSpan(new StyleSpan(style), curEdge, selectionEnd, 33);
                } else {
                    editable.setSpan(new StyleSpan(style), selectionStart, selectionEnd, 33);
                }
            }
        }
        // The parts of the removed spans outside the selection are put back either way, so only the
        // selection changes.
        if (leftInsertPoint < Integer.MAX_VALUE) {
            // For example, take a span [2,10) and selection [4,6). After removal, [2,4) and [6,10)
            // come back, and [4,6) regains the style only when applying.
            editable.setSpan(new StyleSpan(style), leftInsertPoint, selectionStart, 33);
        }
        if (rightInsertPoint > Integer.MIN_VALUE) {
            editable.setSpan(new StyleSpan(style), selectionEnd, rightInsertPoint, 33);
        }
    }

    public void setStyle(EditText editText, boolean apply) {
        applyStyle(editText, apply);
    }

    public boolean isStyleApplied(EditText editText) {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        Spanned spanned = editText.getEditableText();
        if (selectionStart == selectionEnd) { // 没有选择区域
            // With only a cursor, the style must sit on both sides of it; a match before the
            // cursor alone returns false.
            StyleSpan[] spans1 = spanned.getSpans(selectionStart - 1, selectionEnd, StyleSpan.class);
            StyleSpan[] spans2 = spanned.getSpans(selectionStart, selectionEnd + 1, StyleSpan.class);
            boolean applied1 = false;
            for (StyleSpan span : spans1) {
                if (span.getStyle() == style) {
                    applied1 = true;
                    break;
                }
            }
            if (!applied1) {
                return false;
            }

            for (StyleSpan span : spans2) {
                if (span.getStyle() == style) {
                    return true;
                }
            }
        } else { // 有选中内容
            // Any matching span overlapping the selection counts, even one that covers only part
            // of it.
            StyleSpan[] spansInSelection = (StyleSpan[]) getSpansInSelection(StyleSpan.class);
            for (StyleSpan span : spansInSelection) {
                if (span.getStyle() == style) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (enabled) {
            if (count <= 0 || TextUtils.isEmpty(text)) {
                return;
            }
            try {
                int leftEdge = expandLeft(start, StyleSpan.class, style);
                int rightEdge = expandRight(start + count, StyleSpan.class, style);
                // If the expanded edges fall outside the text, they fall back to the inserted
                // range itself.
                if (leftEdge < 0 || rightEdge > text.length()) {
                    leftEdge = start;
                    rightEdge = start + count;
                }
                StyleSpan[] spans = text.getSpans(leftEdge, rightEdge, StyleSpan.class);
                AppLog.logMessage("StyleWatcher", "left edge is " + leftEdge + ", right edge is " + rightEdge + ", spans length " + spans.length);
                for (StyleSpan span : spans) {
                    if (span.getStyle() == style) {
                        text.removeSpan(span);
                    }
                }
                // Flag 33 makes the merged run exclusive at both ends, so the next insertion is
                // joined by this method rather than by the span growing.
                text.setSpan(new StyleSpan(style), leftEdge, rightEdge, 33);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
