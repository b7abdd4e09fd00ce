/*
 * Checks EditHistory, attached as a text-change listener to an EditText. With tracking on, a
 * deletion can be undone with its bold span restored and then redone. With tracking off, an edit
 * leaves nothing to undo. In the first test the listener is attached and tracking is turned on
 * only after the initial text and span are set, so those are not recorded.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditHistoryTest {

    @Test
    public void undoRestoresDeletedStyledTextAndRedoDeletesItAgain() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText("hello world", EditText.BufferType.EDITABLE);
        // Bold covers "world", characters 6 to 11.
        editText.getEditableText().setSpan(new StyleSpan(Typeface.BOLD), 6, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        EditHistory history = new EditHistory();
        editText.addTextChangedListener(history);
        history.setTracking(true);

        // Deleting 5 to 11 removes " world" along with the bold range.
        editText.getEditableText().delete(5, 11);
        assertEquals("hello", editText.getText().toString());

        assertTrue(history.undo(editText));
        assertEquals("hello world", editText.getText().toString());
        // Exactly one span over 6 to 11 shows undo restored the style once, not twice.
        StyleSpan[] spans = editText.getEditableText().getSpans(6, 11, StyleSpan.class);
        assertEquals(1, spans.length);
        assertTrue(history.canRedo());

        assertTrue(history.redo(editText));
        assertEquals("hello", editText.getText().toString());
        // After redo there is nothing left to redo; the redo entry is consumed.
        assertFalse(history.canRedo());
    }

    @Test
    public void changesWhileNotTrackingAreNotRecorded() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        EditHistory history = new EditHistory();
        editText.addTextChangedListener(history);
        // Tracking is off before the append, so the watcher sees the change but must not record
        // it.
        history.setTracking(false);

        editText.getText().append("abc");

        assertFalse(history.canUndo());
        assertFalse(history.undo(editText));
    }
}
