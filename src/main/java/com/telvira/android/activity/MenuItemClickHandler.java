/*
 * Runs the action a user picks from one note's popup menu, acting on the single note the handler
 * was built with. The clicked item is identified by comparing its title with localized strings.
 * Move opens a folder chooser whose listener later moves the note through the activity. Copy and
 * share open a share dialog with the matching action. The two favorites items set the starred
 * flag, redraw the row, persist the note and post an event. Trash passes a one-element list to the
 * activity's trashNotes.
 */
package com.telvira.android.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.util.Collections;

import app.notes.text.FolderManager;

import app.note.query.GreenDaoManager;

import app.dialog.ChooseFolderDialog;

import app.dialog.NoteShareDialog;

import app.event.MessageEvent;

/**
 * The owning activity is reached through the menu listener that created this handler, so both
 * fields are fixed for one menu showing.
 */
class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
  final TodayNoteMenuListener noteMenuListener;
  final NoteEntity note;

  MenuItemClickHandler(TodayNoteMenuListener noteMenuListener2, NoteEntity noteEntity) {
    this.noteMenuListener=noteMenuListener2;
    this.note=noteEntity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // Matching is by title text, not by the item ids the menu was built with, so a title must
    // equal its string resource exactly to be handled.
    if (this.noteMenuListener.activity.getString(R.string.move).equals(menuItem.getTitle())) {
      FolderEntity folderOfNote = FolderManager.getInstance().getFolderOfNote(this.note);
      ChooseFolderDialog chooseFolderDialog = new ChooseFolderDialog(this.noteMenuListener.activity);
      chooseFolderDialog.setTitle(this.noteMenuListener.activity.getString(R.string.move));
      // The current folder is handed to both the dialog and the selection listener, which ignores
      // a pick of this same folder.
      chooseFolderDialog.setFolder(folderOfNote);
      chooseFolderDialog.setMultiSelect(true);
      chooseFolderDialog.setFolderListener(new TodayFolderSelectListener(this, folderOfNote, chooseFolderDialog));
      chooseFolderDialog.show();
    } else if (this.noteMenuListener.activity.getString(R.string.copy).equals(menuItem.getTitle())) {
      NoteShareDialog noteShareDialog = new NoteShareDialog(this.noteMenuListener.activity);
      noteShareDialog.setNote(this.note);
      noteShareDialog.setAction(this.noteMenuListener.activity.getString(R.string.copy));
      noteShareDialog.show();
    } else if (this.noteMenuListener.activity.getString(R.string.share).equals(menuItem.getTitle())) {
      NoteShareDialog noteShareDialog2 = new NoteShareDialog(this.noteMenuListener.activity);
      noteShareDialog2.setNote(this.note);
      noteShareDialog2.setAction(this.noteMenuListener.activity.getString(R.string.share));
      noteShareDialog2.show();
    } else if (this.noteMenuListener.activity.getString(R.string.add_to_favorites).equals(menuItem.getTitle())) {
      this.note.setStarred(true);
      // The row is redrawn from the note's stored position before the database write, so that
      // position must still match the adapter.
      this.noteMenuListener.activity.noteAdapter.notifyItemChanged(this.note.getPosition());
      GreenDaoManager.updateEntities(this.note);
      this.noteMenuListener.activity.postEvent(new MessageEvent("add_to_favorites", this.note));
    } else if (this.noteMenuListener.activity.getString(R.string.remove_from_favorites).equals(menuItem.getTitle())) {
      this.note.setStarred(false);
      this.noteMenuListener.activity.noteAdapter.notifyItemChanged(this.note.getPosition());
      GreenDaoManager.updateEntities(this.note);
      this.noteMenuListener.activity.postEvent(new MessageEvent("remove_from_favorites", this.note));
    } else if (this.noteMenuListener.activity.getString(R.string.move_to_trash).equals(menuItem.getTitle())) {
      this.noteMenuListener.activity.trashNotes(Collections.singletonList(this.note));
    }
    // True is returned for every item, including a title that matched nothing, so each click
    // counts as handled.
    return true;
  }
}
