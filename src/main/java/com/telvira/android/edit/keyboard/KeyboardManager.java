/*
 * Runs a formatting toolbar for a rich-text editor by turning key presses into span edits on an
 * ExtendedEditText and keeping an EditHistory for undo and redo. Key ids map to registered
 * ImageViews and KeyboardKey actions, and the undo and redo views are enabled or disabled from the
 * history after each text change while tracking is on. Most block toggles find the paragraph, do
 * nothing if a non-block ReplacementSpan lies in it, strip the competing block styles, add or
 * remove their own span, and then reset the layout. Subclasses supply input enabling, refresh and
 * the init, reset and show hooks.
 */
package com.telvira.android.edit.keyboard;

import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.edit.style.ExtendedChecklistSpan;
import com.telvira.android.edit.style.ExtendedCodeBlockSpan;
import com.telvira.android.edit.style.ExtendedHorizontalRuleSpan;
import com.telvira.android.edit.style.ExtendedInlineCodeSpan;
import com.telvira.android.edit.style.ExtendedListSpan;
import com.telvira.android.edit.style.ExtendedNumberedListSpan;
import com.telvira.android.edit.style.ExtendedQuoteBlockSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.view.ExtendedEditText;

import app.editor.SpanUtils;
import app.log.AppLog;
import app.notes.text.FolderManager2;
import app.text.span.Paragraph;
import app.util.StringUtil;
import editor.span.RelativeSizeWatcher;
import app.span.BlockSpan;
import history.EditHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KeyboardManager implements TextWatcher, View.OnClickListener {

    /**
     * Raw map from key id to the ImageView registered for it; afterTextChanged, undo and redo read
     * the undo and redo entries and cast them to ImageView.
     */
    private Map keyViews;
    /**
     * Raw map from key id to its KeyboardKey action, filled by registerAction and read back with
     * an unchecked cast in getAction.
     */
    private Map keyActions;
    /**
     * The one history behind canUndo, canRedo, undo and redo; clear empties it and setTracking and
     * setHistoryEnabled switch its tracking.
     */
    private EditHistory history;
    /**
     * Set only by setTracking; gates the undo and redo button refresh in afterTextChanged.
     */
    private boolean enabled;

    protected KeyboardManager() {
        this.keyViews = new HashMap();
        this.keyActions = new HashMap();
        this.history = new EditHistory();
    }

    /**
     * Static and independent of any instance: collects folder names in the order FolderManager2
     * returns them.
     */
    public static List getFolderNames() {
        List names = new ArrayList();
        List<FolderEntity> folderEntityList = FolderManager2.getInstance().getAllFolders();
        for (FolderEntity folderEntity : folderEntityList) {
            names.add(folderEntity.getName());
        }
        return names;
    }

    public abstract void setInputEnabled(boolean enabled);

    @Override
    public void afterTextChanged(Editable editable) {
        // Both ids must be registered, because the views are fetched and dereferenced without a
        // null check.
        if (enabled && keyViews.containsKey(R.id.key_undo) && keyViews.containsKey(R.id.key_redo)) {
            ImageView backView = (ImageView)keyViews.get(R.id.key_undo);
            backView.setEnabled(canUndo());

            ImageView forwardView = (ImageView)keyViews.get(R.id.key_redo);
            forwardView.setEnabled(canRedo());
        }
    }

    /**
     * The RelativeSizeWatcher is set to 1.75 and enabled before the paragraph check, so it stays
     * configured even when the paragraph is invalid and no header span is applied.
     */
    public void applyHeading1(ExtendedEditText editText) {
        RelativeSizeWatcher relativeSizeWatcher = editText.getRelativeSizeWatcher();
        relativeSizeWatcher.setSize(1.75F);
        relativeSizeWatcher.setEnabled(true);

        Editable editable = editText.getEditableText();
        Paragraph paragraph = Paragraph.computeParagraph(editable, editText.getSelectionStart());
        if (paragraph.isInvalid()) {
            return;
        }

        // The header span covers the paragraph from start to end with exclusive-exclusive bounds,
        // so text typed at either edge is not included in it.
        SpanUtils.setBlockSpan(editable, new ExtendedRelativeHeaderSpan(1.75F),
                paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same steps as applyHeading1, with a 1.5 size factor for both the watcher and the span.
     */
    public void applyHeading2(ExtendedEditText editText) {
        RelativeSizeWatcher relativeSizeWatcher = editText.getRelativeSizeWatcher();
        relativeSizeWatcher.setSize(1.5F);
        relativeSizeWatcher.setEnabled(true);

        Editable editable = editText.getEditableText();
        Paragraph paragraph = Paragraph.computeParagraph(editable, editText.getSelectionStart());
        if (paragraph.isInvalid()) {
            return;
        }

        SpanUtils.setBlockSpan(editable, new ExtendedRelativeHeaderSpan(1.5F),
                paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same steps as applyHeading1, with a 1.25 size factor for both the watcher and the span.
     */
    public void applyHeading3(ExtendedEditText editText) {
        RelativeSizeWatcher relativeSizeWatcher = editText.getRelativeSizeWatcher();
        relativeSizeWatcher.setSize(1.25F);
        relativeSizeWatcher.setEnabled(true);

        Editable editable = editText.getEditableText();
        Paragraph paragraph = Paragraph.computeParagraph(editable, editText.getSelectionStart());
        if (paragraph.isInvalid()) {
            return;
        }

        SpanUtils.setBlockSpan(editable, new ExtendedRelativeHeaderSpan(1.25F),
                paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public boolean canRedo() {
        return this.history.canRedo();
    }

    public boolean canUndo() {
        return this.history.canUndo();
    }

    /**
     * Empties both maps and the history. Views must be registered again before afterTextChanged
     * updates the undo and redo keys.
     */
    public void clear() {
        this.keyActions.clear();
        this.keyViews.clear();
        this.history.clear();
    }

    /**
     * Returns null for an unregistered key, since HashMap.get does.
     */
    public KeyboardKey getAction(int key) {
        return (KeyboardKey) keyActions.get(key);
    }

    public EditHistory getHistory() {
        return history;
    }

    public ImageView getView(int key) {
        return (ImageView)keyViews.get(key);
    }

    public boolean hasAction(int key) {
        return keyActions.containsKey(key);
    }

    public abstract void refresh();

    /**
     * Logs and returns when there is nothing to redo. Otherwise it turns input off through the
     * subclass first, then applies the history.
     */
    public void redo(EditText editText) {
        if (!history.canRedo()) {
            AppLog.logMessage("KeyboardManager", "can't redo");
            return;
        }

        setInputEnabled(false);
        try {
            boolean result = history.redo(editText);
            AppLog.logMessage("KeyboardManager", "redo, result is " + result);

            // After a successful redo only the undo key is refreshed, and it must be registered.
            // Any exception from the history or the view lookup is logged and swallowed.
            if (result) {
                ((ImageView)keyViews.get(R.id.key_undo)).setEnabled(history.canUndo());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public abstract void onInit();
    public abstract void onReset();
    public abstract void onShow();

    public void registerAction(int key, KeyboardKey keyboardKey) {
        keyActions.put(key, keyboardKey);
    }

    public void registerView(int key, ImageView imageView) {
        keyViews.put(key, imageView);
    }

    /**
     * Changes only the history's tracking and leaves the enabled flag alone, so afterTextChanged
     * keeps following the last setTracking call.
     */
    public void setHistoryEnabled(boolean enabled) {
        history.setTracking(enabled);
    }

    /**
     * Sets the button refresh flag and history tracking together.
     */
    public void setTracking(boolean tracking) {
        this.enabled = tracking;
        history.setTracking(tracking);
    }

    /**
     * Cycles through three states. With no checklist span it adds one. With an unchecked one it
     * marks it checked. With a checked one it removes it along with the paragraph's leading margin
     * spans.
     */
    public void toggleChecklist(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        // The block toggles pass Integer.MIN_VALUE here, while the heading methods pass the
        // selection start.
        Paragraph paragraph = Paragraph.computeParagraph(editable, Integer.MIN_VALUE);

        // If any ReplacementSpan in the paragraph is not a BlockSpan, the method returns before
        // changing anything. When all of them are BlockSpans, or there are none, it goes on.
        ReplacementSpan[] replacementSpans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ReplacementSpan.class);
        if (replacementSpans.length > 0) {
            for (ReplacementSpan replacementSpan : replacementSpans) {
                if (!(replacementSpan instanceof BlockSpan)) {
                    return;
                }
            }
        }

        // Removes every other block style so the paragraph carries only the checklist style.
        paragraph.removeSpans(editable, ExtendedRelativeHeaderSpan.class, ExtendedListSpan.class,
                ExtendedNumberedListSpan.class, ExtendedQuoteBlockSpan.class, ExtendedInlineCodeSpan.class,
                ExtendedCodeBlockSpan.class);

        ExtendedChecklistSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedChecklistSpan.class);
        if (spans.length == 0) {
            // For an invalid paragraph, a zero-width space is inserted at its start so the span
            // gets a one-character range. For example, at offset 10 the span covers 10..11 and the
            // cursor moves to 11.
            if (paragraph.isInvalid()) {
                editable.insert(paragraph.getStart(), AttachmentDetector.ZERO_WIDTH_SPACE);
                paragraph.setEnd(paragraph.getStart() + 1);
                Selection.setSelection(editable, paragraph.getEnd());
            }
            // SPAN_EXCLUSIVE_INCLUSIVE lets text typed at the paragraph end extend the span, but
            // not text typed before its start.
            editable.setSpan(new ExtendedChecklistSpan(), paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            // Only the first checklist span found decides the state.
            ExtendedChecklistSpan span = spans[0];
            if (span.isChecked()) {
                editable.removeSpan(span);
                paragraph.removeSpans(editable, LeadingMarginSpan.class);
            } else {
                // Because this branch is reached only when the span is unchecked, the toggle
                // always sets it to checked.
                span.setChecked(!span.isChecked());
                editText.resetLayout();
            }
        }

        editText.resetLayout();
    }

    /**
     * Works like toggleChecklist but has two states. It adds a code block span, or removes every
     * code block span in the paragraph along with its leading margin spans.
     */
    public void toggleCodeBlock(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        Paragraph paragraph = Paragraph.computeParagraph(editable, Integer.MIN_VALUE);

        ReplacementSpan[] replacementSpans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ReplacementSpan.class);
        if (replacementSpans.length > 0) {
            for (ReplacementSpan replacementSpan : replacementSpans) {
                if (!(replacementSpan instanceof BlockSpan)) {
                    return;
                }
            }
        }

        paragraph.removeSpans(editable, ExtendedRelativeHeaderSpan.class, ExtendedListSpan.class,
                ExtendedNumberedListSpan.class, ExtendedChecklistSpan.class, ExtendedQuoteBlockSpan.class, ExtendedInlineCodeSpan.class);

        // add a code block, or remove the existing ones
        ExtendedCodeBlockSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedCodeBlockSpan.class);
        if (spans.length == 0) {
            if (paragraph.isInvalid()) {
                editable.insert(paragraph.getStart(), AttachmentDetector.ZERO_WIDTH_SPACE);
                paragraph.setEnd(paragraph.getStart() + 1);
                Selection.setSelection(editable, paragraph.getEnd());
            }

            // When the block reaches the end of the text, a line separator is appended after it
            // and the cursor stays before it. For "abc", the span covers 0..3 and the text becomes
            // four characters with the cursor at 3.
            if (paragraph.getEnd() == editable.length()) {
                editable.append(StringUtil.lineSeparator);
                Selection.setSelection(editable, paragraph.getEnd());
            }

            editable.setSpan(new ExtendedCodeBlockSpan(), paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            // Removes every overlapping code block span, not only the first.
            for (ExtendedCodeBlockSpan span : spans) {
                editable.removeSpan(span);
            }

            paragraph.removeSpans(editable, LeadingMarginSpan.class);
        }

        editText.resetLayout();
    }

    /**
     * Has the same two-state add or remove flow as toggleCodeBlock, but with a quote span and no
     * trailing separator.
     */
    public void toggleQuote(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        Paragraph paragraph = Paragraph.computeParagraph(editable, Integer.MIN_VALUE);

        ReplacementSpan[] replacementSpans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ReplacementSpan.class);
        if (replacementSpans.length > 0) {
            for (ReplacementSpan replacementSpan : replacementSpans) {
                if (!(replacementSpan instanceof BlockSpan)) {
                    return;
                }
            }
        }

        paragraph.removeSpans(editable, ExtendedRelativeHeaderSpan.class, ExtendedListSpan.class,
                ExtendedNumberedListSpan.class, ExtendedChecklistSpan.class, ExtendedInlineCodeSpan.class, ExtendedCodeBlockSpan.class);

        ExtendedQuoteBlockSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedQuoteBlockSpan.class);
        if (spans.length == 0) {
            if (paragraph.isInvalid()) {
                editable.insert(paragraph.getStart(), AttachmentDetector.ZERO_WIDTH_SPACE);
                paragraph.setEnd(paragraph.getStart() + 1);
                Selection.setSelection(editable, paragraph.getEnd());
            }
            editable.setSpan(new ExtendedQuoteBlockSpan(), paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            for (ExtendedQuoteBlockSpan span : spans) {
                editable.removeSpan(span);
            }

            paragraph.removeSpans(editable, LeadingMarginSpan.class);
        }

        editText.resetLayout();
    }

    /**
     * Existing inline code spans in the selection are always removed first. With an empty
     * selection the method stops there, which turns inline code off at the cursor. With a
     * non-empty selection, fresh spans replace the old ones.
     */
    public void toggleInlineCode(ExtendedEditText editText) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        Editable editable = editText.getEditableText();

        ExtendedInlineCodeSpan[] spans = editable.getSpans(start, end, ExtendedInlineCodeSpan.class);
        for (ExtendedInlineCodeSpan span : spans) {
            editable.removeSpan(span);
        }

        char separator = StringUtil.lineSeparatorChar;

        if (start == end) {
            return;
        }

        // Finds the first line separator at or after the selection start. If there is none, or it
        // lies past the selection, one span covers the whole selection.
        int index = TextUtils.indexOf(editable, separator, start);
        if (index < 0) {
            editable.setSpan(new ExtendedInlineCodeSpan(editText.getLayout()), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            if (index < end) {
                int head = start;

                // Splits the selection at each separator so no span crosses a line. For example,
                // in "ab\n\ncde" with selection 0..7, the spans are 0..2 and 4..7, and the empty
                // line between is skipped.
                for (int i = start; i < end; i++) {
                    if (separator == editable.charAt(i)) {
                        // it's necessary to ignore empty line
                        if (i > head) {
                            editable.setSpan(new ExtendedInlineCodeSpan(editText.getLayout()), head, i, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }

                        head = i + 1;
                    }
                }

                // Covers the text after the last separator up to the selection end.
                editable.setSpan(new ExtendedInlineCodeSpan(editText.getLayout()), head, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                editable.setSpan(new ExtendedInlineCodeSpan(editText.getLayout()), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        // Collapses the selection to its end.
        editText.setSelection(end, end);
        editText.resetLayout();
    }

    /**
     * Has the same add or remove flow as toggleQuote, but with a bullet list span. It does not
     * move the selection after inserting the zero-width space.
     */
    public void toggleList(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        Paragraph paragraph = Paragraph.computeParagraph(editable, Integer.MIN_VALUE);

        ReplacementSpan[] replacementSpans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ReplacementSpan.class);
        if (replacementSpans.length > 0) {
            for (ReplacementSpan replacementSpan : replacementSpans) {
                if (!(replacementSpan instanceof BlockSpan)) {
                    return;
                }
            }
        }

        paragraph.removeSpans(editable, ExtendedRelativeHeaderSpan.class, ExtendedNumberedListSpan.class,
                ExtendedChecklistSpan.class, ExtendedQuoteBlockSpan.class, ExtendedInlineCodeSpan.class,
                ExtendedCodeBlockSpan.class);

        ExtendedListSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedListSpan.class);
        if (spans.length == 0) {
            if (paragraph.isInvalid()) {
                editable.insert(paragraph.getStart(), AttachmentDetector.ZERO_WIDTH_SPACE);
                paragraph.setEnd(paragraph.getStart() + 1);
            }
            editable.setSpan(new ExtendedListSpan(), paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            for (ExtendedListSpan span : spans) {
                editable.removeSpan(span);
            }

            paragraph.removeSpans(editable, LeadingMarginSpan.class);
        }

        editText.resetLayout();
    }

    /**
     * Starts the new item at 1, unless the last numbered span before the paragraph is separated
     * from it only by whitespace. In that case it continues from that span's number.
     */
    public void toggleNumberedList(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        Paragraph paragraph = Paragraph.computeParagraph(editable, Integer.MIN_VALUE);
        ReplacementSpan[] replacementSpans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ReplacementSpan.class);
        if (replacementSpans.length > 0) {
            for (ReplacementSpan replacementSpan : replacementSpans) {
                if (!(replacementSpan instanceof BlockSpan)) {
                    return;
                }
            }
        }

        paragraph.removeSpans(editable, ExtendedRelativeHeaderSpan.class, ExtendedListSpan.class,
                ExtendedChecklistSpan.class, ExtendedQuoteBlockSpan.class, ExtendedInlineCodeSpan.class,
                ExtendedCodeBlockSpan.class);

        ExtendedNumberedListSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), ExtendedNumberedListSpan.class);
        if (spans.length == 0) {
            int number = 0;

            // Takes the last span in the array returned for the range before the paragraph as the
            // preceding item.
            ExtendedNumberedListSpan[] spans2 = editable.getSpans(0, paragraph.getStart(), ExtendedNumberedListSpan.class);
            if (spans2.length > 0) {
                ExtendedNumberedListSpan lastLine = spans2[spans2.length - 1];
                int cursor = editable.getSpanEnd(lastLine);
                CharSequence charSequence = editable.subSequence(cursor, paragraph.getStart());
                // For example, an item numbered 3 ending at 20, followed by a paragraph at 21 with
                // only a line separator between, gives a new span numbered 4. Any visible text
                // between them restarts at 1.
                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(charSequence.toString().trim())) {
                    number = lastLine.getNumber();
                }
            }

            if (paragraph.isInvalid()) {
                editable.insert(paragraph.getStart(), AttachmentDetector.ZERO_WIDTH_SPACE);
                paragraph.setEnd(paragraph.getStart() + 1);
            }
            editable.setSpan(new ExtendedNumberedListSpan(number + 1), paragraph.getStart(), paragraph.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The editor renumbers lists from the paragraph start after the new span is in place.
            editText.renumberLists(editable, paragraph.getStart());
        } else {
            for (ExtendedNumberedListSpan span : spans) {
                editable.removeSpan(span);
            }
            paragraph.removeSpans(editable, LeadingMarginSpan.class);
        }

        editText.resetLayout();
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onKeyEvent(int key) {

    }

    /**
     * Mirrors redo. It logs and returns when there is nothing to undo, turns input off, and
     * refreshes only the redo key after a successful undo.
     */
    public void undo(EditText editText) {
        if (!history.canUndo()) {
            AppLog.logMessage("KeyboardManager", "can't undo");
            return;
        }

        setInputEnabled(false);

        try {
            boolean result = history.undo(editText);
            AppLog.logMessage("KeyboardManager", "undo, result is " + result);

            if (result) {
                ((ImageView)keyViews.get(R.id.key_redo)).setEnabled(history.canRedo());
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * Uses the visual layout line at the cursor. If that line is not empty and does not start with
     * a line separator, a separator is inserted first so the rule sits on its own line.
     */
    public void insertHorizontalRule(ExtendedEditText editText) {
        Editable editable = editText.getEditableText();

        int selectionStart = editText.getSelectionStart();

        Layout layout = editText.getLayout();
        int line = layout.getLineForOffset(selectionStart);
        int start = layout.getLineStart(line);
        int end = layout.getLineEnd(line);
        if (end - start != 0 && StringUtil.lineSeparatorChar != editable.charAt(start)) {
            editable.insert(selectionStart, StringUtil.lineSeparator);
            selectionStart = selectionStart + 1;
        }

        // The rule is a zero-width space followed by a separator, with the rule span on the space.
        // For example, with the cursor at 5 in "hello world", a separator goes in at 5, the space
        // at 6 and a separator at 7, and the span covers 6..7.
        editable.insert(selectionStart, AttachmentDetector.ZERO_WIDTH_SPACE);
        selectionStart = selectionStart + 1;
        editable.insert(selectionStart, StringUtil.lineSeparator);

        editable.setSpan(new ExtendedHorizontalRuleSpan(), selectionStart - 1, selectionStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Finds the paragraph holding the zero-width space, so its leading margin spans can be cut
        // off before the rule.
        Paragraph paragraph = Paragraph.findParagraph(editable, selectionStart - 1);

        // end the paragraph's leading margin spans before the rule, so they don't cover it.
        LeadingMarginSpan[] spans = editable.getSpans(paragraph.getStart(), paragraph.getEnd(), LeadingMarginSpan.class);
        for (LeadingMarginSpan span : spans) {
            try {
                editable.removeSpan(span);
                // Each span is re-set to end at selectionStart - 2, which is offset 5 in the
                // example, just before the inserted separator. If setSpan throws, the exception is
                // logged and that span stays removed.
                editable.setSpan(span, paragraph.getStart(), selectionStart - 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        editText.resetLayout();
    }

    /**
     * Moves the cursor one step left using the framework's layout-aware Selection logic.
     */
    public void moveCursorLeft(EditText editText) {
        Selection.moveLeft(editText.getText(), editText.getLayout());
    }

    /**
     * Passes the level to Paragraph.moveParagraph and logs any exception instead of propagating
     * it.
     */
    public void indent(ExtendedEditText editText, int level) {
        try {
            Paragraph.moveParagraph(editText, level);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void moveCursorRight(EditText editText) {
        Selection.moveRight(editText.getText(), editText.getLayout());
    }

    /**
     * No-op; only afterTextChanged does work among the TextWatcher callbacks.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * No-op, like beforeTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }
}
