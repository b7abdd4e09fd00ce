/*
 * Finds and rearranges paragraphs, the runs of text between line separator characters, in editor
 * text. computeParagraph maps an offset to a start and an exclusive end index, and findParagraph
 * and moveParagraph build on it. moveParagraph edits an EditText's content, either indenting or
 * outdenting a paragraph or swapping it with a neighbour while rebuilding styling spans. Instance
 * methods query, shift or strip spans from one computed range.
 */
package app.text.span;

import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.widget.EditText;

import app.log.AppLog;

import app.util.StringUtil;

import app.util2.EmptyUtils;

import com.telvira.android.view.ExtendedEditText;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {
    private int start;
    /**
     * Exclusive end, at the following separator or at the text length; the default 0..0 counts as
     * invalid.
     */
    private int end;

    /**
     * Returns the paragraph preceding the one that contains the given offset.
     */
    public static Paragraph findParagraph(CharSequence text, int offset) {
        if (TextUtils.isEmpty(text)) {
            return new Paragraph();
        }

        Paragraph currentParagraph = computeParagraph(text, offset);
        // When the current paragraph starts at 0, start - 1 is -1, which computeParagraph clamps
        // to 0, so the first paragraph returns itself.
        return computeParagraph(text, currentParagraph.getStart() - 1);
    }

    /**
     * Returns the selected text cut off at the first line separator inside the selection. It
     * returns an empty string when nothing is selected, when the selection is reversed or when
     * subSequence fails.
     */
    public static CharSequence getSelectedText(Editable editable) {
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionEnd > selectionStart) {
            int indexOfLineSeparator = TextUtils.indexOf(editable, StringUtil.lineSeparatorChar, selectionStart);
            if (indexOfLineSeparator >= 0 && indexOfLineSeparator < selectionEnd) {
                // The trim is written back as well: the editable's selection is shrunk to end
                // before the separator, matching the returned text.
                Selection.setSelection(editable, selectionStart, indexOfLineSeparator);
                selectionEnd = indexOfLineSeparator;
            }

            try {
                return editable.subSequence(selectionStart, selectionEnd).toString();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return "";
    }

    /**
     * find paragraph in given offset. Integer.MIN_VALUE uses the selection start.
     */
    public static Paragraph computeParagraph(CharSequence text, int offset) {
        // Worked on text "ab", separator, "cd" (length 5, separator at 2): offset 3 gives 3..5,
        // offset 2 (on the separator) gives 0..2, offset 5 (text end) gives 3..5, and offset 0
        // gives 0..2. An offset above the text length makes charAt throw.
        Paragraph paragraph = new Paragraph();
        if (TextUtils.isEmpty(text)) {
            return paragraph;
        }

        // use the selection start if no offset is given
        if (Integer.MIN_VALUE == offset) {
            // With no selection getSelectionStart returns -1, which the clamp below turns into 0.
            offset = Selection.getSelectionStart(text);
        }
        AppLog.logMessage("Paragraph", "selection start is " + offset);

        int start = 0;
        int end = -1;
        // clamp negative offsets to zero
        if (offset <= 0) {
            offset = 0;
        }

        // find start
        if (offset > 0) {
            int fromIndex = offset;
            // index of at the end of source
            if (fromIndex == text.length()) {
                // Stepping back one keeps the search off the end index and off a separator at the
                // offset, so an offset on a separator belongs to the paragraph before it.
                fromIndex = fromIndex - 1;
            } else if (StringUtil.lineSeparatorChar == text.charAt(fromIndex)) {
                // if character at index is line separator
                fromIndex = fromIndex - 1;
            }
            start = TextUtils.lastIndexOf(text, StringUtil.lineSeparatorChar, fromIndex);
            // No earlier separator means the first paragraph; otherwise the paragraph starts just
            // after the separator found.
            start = (start < 0 ? 0 : start + 1);
            AppLog.logMessage("Paragraph", "paragraph start is " + start);
        }

        // find end
        if (offset != text.length() && StringUtil.lineSeparatorChar != text.charAt(offset)) {
            end = TextUtils.indexOf(text, StringUtil.lineSeparatorChar, offset);
        } else {
            // At the text end or on a separator, the paragraph ends right at the offset.
            end = offset;
        }
        AppLog.logMessage("Paragraph", "paragraph end is " + end);
        // end of source
        end = (end < 0 ? text.length() : end);

        paragraph.setStart(start);
        paragraph.setEnd(end);
        return paragraph;
    }

    public static List getParagraphStarts(CharSequence text) {
        // Lists 0 followed by the index of each separator in order, not the index after it:
        // separators at 2 and 5 give [0, 2, 5]. Empty text gives an empty list.
        List paragraphStarts = new ArrayList();
        if (TextUtils.isEmpty(text)) {
            return paragraphStarts;
        }

        try {
            int index = 0;
            paragraphStarts.add(0);
            while (index >= 0) {
                index = TextUtils.indexOf(text, StringUtil.lineSeparatorChar, index);
                AppLog.logMessage("Paragraph", "index is " + index);
                if (index >= 0) {
                    paragraphStarts.add(index);
                    // Stepping past the found separator lets the next indexOf reach the following
                    // one instead of finding the same index forever.
                    index++;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return paragraphStarts;
    }

    /**
     * @param flag 0 in the left, 1 move to up, 2 in the right, 3 to move to down.
     */
    public static void moveParagraph(EditText editText, int flag) {
        // Flags 0 and 2 remove or add one leading whitespace character. Flags 1 and 3 swap the
        // paragraph holding the selection start with the paragraph above or below it. Any other
        // flag value changes nothing.
        Editable editable = SpannableStringBuilder.valueOf(editText.getEditableText());
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        int selectionStart = Selection.getSelectionStart(editable);
        AppLog.logMessage("Paragraph", "selection start is " + selectionStart);
        // -1 means the editable has no selection, so there is no paragraph to act on.
        if (selectionStart < 0) {
            return;
        }

        // nothing is moved without a layout or on an empty line
        Layout layout = editText.getLayout();
        if (EmptyUtils.isNull(layout)) {
            return;
        }
        int line = layout.getLineForOffset(selectionStart);
        AppLog.logMessage("Paragraph", "line is " + line);
        if ( 1 == (layout.getLineEnd(line) - layout.getLineStart(line))
                && StringUtil.lineSeparatorChar == editable.charAt(layout.getLineStart(line))) {
            return;
        }

        Paragraph current = computeParagraph(editable, selectionStart);
        AppLog.logMessage("Paragraph", "current paragraph is " + current);
        if (0 == flag) {
            int nonWhitespace = current.getStart();
            if (nonWhitespace < editable.length() && Character.isWhitespace(editable.charAt(nonWhitespace))) {
                // Removes one whitespace character of any kind, including the U+3000 that flag 2
                // inserts, since Character.isWhitespace counts it; a paragraph starting with other
                // text is left as it is.
                editable.delete(nonWhitespace, nonWhitespace + 1);
            }
        } else if (2 == flag) {
            // Inserts one U+3000 character at the paragraph start; repeated calls stack more of
            // them.
            editable.insert(current.getStart(), Character.toString('\u3000'));
        } else if (1 == flag) {
            // A paragraph starting on the first layout line has nothing above it, so moving up is
            // skipped.
            if (0 != layout.getLineForOffset(current.getStart())) {
                Paragraph last = computeParagraph(editable, current.getStart() - 1);
                AppLog.logMessage("Paragraph", "last paragraph is " + last);
                SpannableStringBuilder currentText = new SpannableStringBuilder(editable.subSequence(current.getStart(), current.getEnd()));
                SpannableStringBuilder lastText = new SpannableStringBuilder(editable.subSequence(last.getStart(), last.getEnd()));
                SpannableStringBuilder newText = new SpannableStringBuilder();
                newText.append(currentText);
                newText.append(StringUtil.lineSeparatorChar);
                newText.append(lastText);
                // Replaces last, separator, current with current, separator, last: with last at
                // 0..3 and current at 4..6, current lands at 0..2, the separator at 2 and last at
                // 3..6.
                editable.replace(last.getStart(), current.getEnd(), newText);

                // Styling that the replace left over the swapped range is dropped, so the loops
                // below can set each span from the copies at its new place.
                for (Object span : editable.getSpans(last.getStart(), current.getEnd(), Object.class)) {
                    if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                        editable.removeSpan(span);
                    }
                }

                int index = last.getStart();
                for (Object span : currentText.getSpans(0, currentText.length(), Object.class)) {
                    if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                        editable.setSpan(span, index + currentText.getSpanStart(span),
                                index + currentText.getSpanEnd(span), currentText.getSpanFlags(span));
                    }
                }

                // Last's spans shift past the moved current text and the separator: 0 + 2 + 1 = 3
                // in the example above.
                index = index + (currentText.length() + 1);
                for (Object span : lastText.getSpans(0, lastText.length(), Object.class)) {
                    if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                        // A span that covered both paragraphs appears in both copies and was
                        // already set by the loop above, so it goes through setCopiedSpan.
                        setCopiedSpan(editable, span, index + lastText.getSpanStart(span),
                                index + lastText.getSpanEnd(span), lastText.getSpanFlags(span));
                    }
                }

                // Keeps the cursor at the same place inside the moved text: a cursor at 5, one
                // past current's start 4, goes to 0 + 1 = 1.
                editText.setSelection(last.getStart() + (selectionStart - current.getStart()));
                if (editText instanceof ExtendedEditText) {
                    ((ExtendedEditText) editText).resetLayout();
                }
            }
        } else if (3 == flag) {
            // append one empty line if current paragraph is last paragraph
            if (layout.getLineForOffset(current.getEnd()) == layout.getLineCount() - 1) {
                editable.append(StringUtil.lineSeparator);
            }

            // current.getEnd() is the separator after the current paragraph, so one past it lands
            // in the next paragraph.
            Paragraph next = computeParagraph(editable, current.getEnd() + 1);
            AppLog.logMessage("Paragraph", "next paragraph is " + next);

            SpannableStringBuilder currentText = new SpannableStringBuilder(editable.subSequence(current.getStart(), current.getEnd()));
            SpannableStringBuilder nextText = new SpannableStringBuilder(editable.subSequence(next.getStart(), next.getEnd()));
            SpannableStringBuilder newText = new SpannableStringBuilder();
            newText.append(nextText);
            newText.append(StringUtil.lineSeparatorChar);
            newText.append(currentText);
            // Replaces current, separator, next with next, separator, current; the spans are
            // rebuilt as in moving up.
            editable.replace(current.getStart(), next.getEnd(), newText);

            for (Object span : editable.getSpans(current.getStart(), next.getEnd(), Object.class)) {
                if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                    editable.removeSpan(span);
                }
            }

            int index = current.getStart();
            for (Object span : nextText.getSpans(0, nextText.length(), Object.class)) {
                if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                    editable.setSpan(span, index + nextText.getSpanStart(span), index + nextText.getSpanEnd(span), nextText.getSpanFlags(span));
                }
            }

            index = index + (nextText.length() + 1);
            for (Object span : currentText.getSpans(0, currentText.length(), Object.class)) {
                if (span instanceof CharacterStyle || span instanceof ParagraphStyle) {
                    setCopiedSpan(editable, span, index + currentText.getSpanStart(span), index + currentText.getSpanEnd(span), currentText.getSpanFlags(span));
                }
            }

            // The cursor follows the moved text: with current at 0..3, next of length 2 and the
            // cursor at 1, it goes to 0 + 2 + 1 + 1 = 4.
            editText.setSelection(current.getStart() + next.length() + 1 + (selectionStart - current.getStart()));
            if (editText instanceof ExtendedEditText) {
                ((ExtendedEditText) editText).resetLayout();
            }
        }
    }

    /**
     * Sets a span copied from a paragraph. A span already placed from the other paragraph is
     * widened when it is a ParagraphStyle, or wrapped into a distinct object otherwise.
     */
    private static void setCopiedSpan(Editable editable, Object span, int start, int end, int flags) {
        // getSpanStart is at least 0 only for a span the editable already holds, and setting that
        // span again would move it off its earlier range.
        if (editable.getSpanStart(span) >= 0) {
            if (span instanceof ParagraphStyle) {
                start = Math.min(start, editable.getSpanStart(span));
                end = Math.max(end, editable.getSpanEnd(span));
            } else {
                span = CharacterStyle.wrap((CharacterStyle) span);
            }
        }
        editable.setSpan(span, start, end, flags);
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public boolean isInvalid() {
        // True for a negative start or for an empty or reversed range.
        return (0 > start || start == end || end < start);
    }

    public boolean contains(int cursor) {
        // Both ends are inclusive, so a cursor on the separator at end counts as inside.
        return (cursor >= start && cursor <= end);
    }

    public boolean isBlank(CharSequence source) {
        CharSequence text = source.subSequence(start, end);
        return (TextUtils.isEmpty(text) ?
                true : TextUtils.isEmpty(text.toString().trim()));
    }

    public int length() {
        return end - start;
    }

    public void shift(int length) {
        start = start + length;
        end = end + length;
    }

    public void removeSpans(Editable editable, Class... spanClassArray) {
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        for (Class spanClass : spanClassArray) {
            // getSpans returns spans overlapping start..end, so spans that reach outside the
            // paragraph are removed whole.
            Object[] spans = editable.getSpans(start, end, spanClass);
            if (spans.length > 0) {
                for (Object span : spans) {
                    editable.removeSpan(span);
                }
            }
        }
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

}
