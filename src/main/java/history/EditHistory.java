package history;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.LinkedList;

/**
 * Undo and redo of an editor's text. As a TextWatcher it records each change (the text replaced
 * and the text put in, with their spans) while tracking is on, as it is from the start; undo and
 * redo replay them. A new text set on the view (setText, as a note is loaded) is no step: it
 * starts the history anew.
 */
public class EditHistory implements TextWatcher {

    private static final int MAX_SIZE = 100;

    private static class Edit {
        final int start;
        final CharSequence before;
        final CharSequence after;

        Edit(int start, CharSequence before, CharSequence after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    private final LinkedList<Edit> undoStack = new LinkedList<>();
    private final LinkedList<Edit> redoStack = new LinkedList<>();
    private boolean tracking = true;
    private boolean replaying;
    private CharSequence before;
    private CharSequence text;

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean undo(EditText editText) {
        if (!canUndo()) {
            return false;
        }
        Edit edit = undoStack.removeLast();
        replace(editText, edit.start, edit.after, edit.before);
        redoStack.addLast(edit);
        return true;
    }

    public boolean redo(EditText editText) {
        if (!canRedo()) {
            return false;
        }
        Edit edit = redoStack.removeLast();
        replace(editText, edit.start, edit.before, edit.after);
        undoStack.addLast(edit);
        return true;
    }

    private void replace(EditText editText, int start, CharSequence from, CharSequence to) {
        Editable editable = editText.getEditableText();
        replaying = true;
        try {
            editable.replace(start, start + from.length(), to);
        } finally {
            replaying = false;
        }
        Selection.setSelection(editable, Math.min(start + to.length(), editable.length()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        text = s;
        if (tracking && !replaying) {
            before = new SpannableStringBuilder(s, start, start + count);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != text) {
            clear();
        } else if (tracking && !replaying && this.before != null) {
            undoStack.addLast(new Edit(start, this.before, new SpannableStringBuilder(s, start, start + count)));
            this.before = null;
            if (undoStack.size() > MAX_SIZE) {
                undoStack.removeFirst();
            }
            redoStack.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
