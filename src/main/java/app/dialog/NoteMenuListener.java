/*
 * Handles the prepend/append menu shown for a notes-list row. It runs the matching background task
 * and callback, which read the clicked note, the editor-text copy, the dialog's own note, and the
 * dialog from this object.
 */
package app.dialog;

import android.text.Spannable;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import app.task.AsyncTaskRunner;

class NoteMenuListener implements PopupMenu.OnMenuItemClickListener {
  final NoteEntity clickedNote;
  final Spannable spannable;
  final NoteEntity currentNote;
  final NoteEditDialog dialog;

  NoteMenuListener(NoteEditDialog dialog, NoteEntity clickedNote, Spannable spannable, NoteEntity currentNote) {
    this.dialog = dialog;
    this.clickedNote = clickedNote;
    this.spannable = spannable;
    this.currentNote = currentNote;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Items are matched by their title strings because showNoteMenu adds them without ids. Any
    // other title does nothing, but the click still counts as handled.
    if (this.dialog.getString(R.string.prepend).equals(item.getTitle())) {
      AsyncTaskRunner.execute(
          new PrependTask(this), new PrependCallback(this));
    } else if (this.dialog.getString(R.string.append).equals(item.getTitle())) {
      AsyncTaskRunner.execute(
          new AppendTask(this), new AppendCallback(this));
    }
    return true;
  }
}
