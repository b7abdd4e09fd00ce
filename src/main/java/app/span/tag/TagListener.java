package app.span.tag;

import com.telvira.android.edit.style.FolderSpan;

/**
 * Told when a #tag appears in or disappears from the note's text.
 */
public interface TagListener {

    void onTagAdded(FolderSpan span);

    void onTagRemoved(FolderSpan span);
}
