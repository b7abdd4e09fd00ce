/*
 * Handles drag-and-drop onto a view. A drag is accepted only if its clip description lists plain
 * text or HTML. On a drop onto an EditText, the first clip item's text is inserted at the
 * character nearest the drop point, and the cursor is placed after it. Every other event in the
 * drag is answered with true.
 */
package drag;

import android.content.ClipData;
import android.content.ClipDescription;
import android.text.Editable;
import android.text.Selection;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Drops of text onto the editor: the dragged text is put in where it is dropped. Other drags are
 * refused.
 */
public class DragHandler implements View.OnDragListener {

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // Returning true here is what keeps this view receiving the rest of the drag's events;
            // false drops it from this drag.
            case DragEvent.ACTION_DRAG_STARTED:
                ClipDescription description = event.getClipDescription();
                return description != null && (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
            case DragEvent.ACTION_DROP:
                // A drop is refused on any view that is not an EditText, even if the drag began
                // over it.
                if (!(v instanceof EditText)) {
                    return false;
                }
                EditText editText = (EditText) v;
                ClipData clipData = event.getClipData();
                // A missing or empty clip is refused rather than treated as inserting nothing.
                if (clipData == null || clipData.getItemCount() == 0) {
                    return false;
                }
                // Only the first clip item is used; coerceToText turns a URI or intent item into
                // text as well.
                CharSequence text = clipData.getItemAt(0).coerceToText(v.getContext());
                Editable editable = editText.getEditableText();
                // Clamps the drop position to the text's bounds: a result of -1 becomes 0, and 12
                // in a 10-character text becomes 10.
                int offset = Math.max(0, Math.min(editText.getOffsetForPosition(event.getX(), event.getY()), editable.length()));
                editable.insert(offset, text);
                // Places the cursor right after the insertion: 5 characters dropped at offset 4
                // leave it at 9.
                Selection.setSelection(editable, offset + text.length());
                return true;
            // Entering, location, exit and ended events are all acknowledged; nothing else
            // changes.
            default:
                return true;
        }
    }
}
