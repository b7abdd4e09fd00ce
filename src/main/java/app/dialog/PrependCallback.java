/*
 * Background-task callback for the prepend action. On success it refreshes the changed list row,
 * posts a "modify_note" event, and plays the saved animation, which ends by dismissing the dialog.
 */
package app.dialog;

import com.telvira.android.entity.NoteEntity;

import app.event.MessageEvent;
import app.task.TaskCallback;

class PrependCallback implements TaskCallback {
  PrependCallback(NoteMenuListener menuListener) {
    this.menuListener = menuListener;
  }

  final NoteMenuListener menuListener;

  @Override
  public void onError() {
    this.menuListener.dialog.notifyActivityHidden();
  }

  @Override
  public void onSuccess(Object note) {
    this.onNoteUpdated((NoteEntity) note);
  }

  public void onNoteUpdated(NoteEntity noteEntity) {
    // The row position comes from the returned note, which PrependTask returns as the clicked list
    // item.
    this.menuListener.dialog.notesAdapter.notifyItemChanged(noteEntity.getPosition());
    this.menuListener.dialog.postEvent(new MessageEvent(
        "modify_note", noteEntity));
    this.menuListener.dialog.notifyActivityShown();
    this.menuListener.dialog.showSavedAnimation();
  }
}
