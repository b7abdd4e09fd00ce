/*
 * Background work for the prepend action: merges the editor-text copy into the clicked note, then
 * moves the dialog's own note to the trash.
 */
package app.dialog;

import com.telvira.android.entity.NoteEntity;

import app.notes.text.NoteActions;
import app.task.BackgroundTask;

class PrependTask extends BackgroundTask {
  PrependTask(NoteMenuListener menuListener) {
    super();
    this.menuListener = menuListener;
  }

  final NoteMenuListener menuListener;

  @Override
  public NoteEntity doInBackground() {
    // Passes false for the last argument, where AppendTask passes true.
    NoteActions.insertText(this.menuListener.clickedNote, this.menuListener.spannable, false);
    NoteActions.moveToTrash(this.menuListener.currentNote);
    return this.menuListener.clickedNote;
  }
}
