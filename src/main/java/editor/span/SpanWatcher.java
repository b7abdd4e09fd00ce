/*
 * Base class for the editor's formatting watchers. It keeps the Editable passed to
 * afterTextChanged, and subclasses read that stored text in onTextChanged on later edits and in
 * their toggle methods. expandLeft and expandRight grow a range outward across characters covered
 * by one span type. isSpanActive and getSpansInSelection report which spans sit at the cursor or
 * selection.
 */
package editor.span;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;

import app.log.AppLog;

public abstract class SpanWatcher implements TextWatcher {
    /**
     * Null until the first afterTextChanged. TextWatcher calls onTextChanged before
     * afterTextChanged, so during an edit this holds the editable stored by the previous callback.
     */
    protected Editable text;
    protected boolean enabled;

    /**
     * 扩展左边
     * @param start 开始点
     * @param clazz Span类型
     * @param style style参数
     * @return int
     */
    public int expandLeft(int start, Class clazz, int style) {
        try {
            // Moves left one character at a time while the character just before start lies under
            // a span of clazz. For example, with characters 2 to 4 covered and character 1 not,
            // start 5 returns 2.
            while (start > 0) {
                Object[] spans = text.getSpans(start - 1, start, clazz);
                boolean found = spans.length > 0;
                // For StyleSpan only spans whose style equals the style argument count, so bold
                // and italic runs are kept apart; for other classes style is ignored.
                if (found && StyleSpan.class.getName().equals(clazz.getName())) {
                    found = false;
                    for (Object o : spans) {
                        if (((StyleSpan) o).getStyle() == style) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    return start;
                }
                --start;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return start;
    }

    /**
     * 扩展右边
     * @param end 结束点
     * @param clazz Span类型
     * @param style style参数
     * @return int
     */
    public int expandRight(int end, Class clazz, int style) {
        try {
            // Mirror of expandLeft: end moves right while the character at end is covered, and it
            // stops at the text length.
            while (end < text.length()) {
                Object[] spans = text.getSpans(end, end + 1, clazz);
                boolean found = spans.length > 0;
                if (found && StyleSpan.class.getName().equals(clazz.getName())) {
                    found = false;
                    for (Object o : spans) {
                        if (((StyleSpan) o).getStyle() == style) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    return end;
                }
                ++end;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return end;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        this.text = s;
    }

    public boolean isSpanActive(Class clazz) {
        boolean ret = false;
        if (!TextUtils.isEmpty(text)) {
            int selectionStart = Selection.getSelectionStart(text);
            int selectionEnd = Selection.getSelectionEnd(text);
            try {
                if (selectionStart != selectionEnd) { // 有选中内容
                    Object[] spansInSelection = getSpansInSelection(clazz);
                    ret = spansInSelection.length > 0; 
                } else { // 无选中内容
                    // With a bare cursor the span has to reach over both the character before and
                    // the character after the cursor for the result to be true.
                    Object[] spans1 = text.getSpans(selectionStart - 1, selectionEnd, clazz);
                    Object[] spans2 = text.getSpans(selectionStart, selectionEnd + 1, clazz);
                    boolean active = spans1.length > 0;
                    if (active) {
                        active = spans2.length > 0;
                    }
                    ret = active;
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return ret;
    }

    public Object[] getSpansInSelection(Class clazz) {
        int selectionStart = Selection.getSelectionStart(text);
        int selectionEnd = Selection.getSelectionEnd(text);
        // Returns spans in the stored text that overlap the selection, including spans that extend
        // past its edges.
        return text.getSpans(selectionStart, selectionEnd, clazz);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
