/*
 * Background work for the append action: merges the editor-text copy into the clicked note, then
 * moves the dialog's own note to the trash.
 */
package app.dialog;

import com.telvira.android.entity.NoteEntity;

import app.notes.text.NoteActions;
import app.task.BackgroundTask;

class AppendTask extends BackgroundTask {
  AppendTask(NoteMenuListener menuListener) {
    super();
    this.menuListener = menuListener;
  }

  final NoteMenuListener menuListener;

  @Override
  public NoteEntity doInBackground() {
    // Passes true for the last argument, where PrependTask passes false.
    NoteActions.insertText(this.menuListener.clickedNote, this.menuListener.spannable, true);
    NoteActions.moveToTrash(this.menuListener.currentNote);
    return this.menuListener.clickedNote;
  }
}
