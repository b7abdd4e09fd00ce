/*
 * Dispatches clicks from a note's popup menu by comparing each item's title with string resources.
 * Move opens a folder chooser wired to SearchFolderPickListener. Copy and share open the same
 * share dialog with different action labels. Adding or removing a favorite updates the note, its
 * row and storage, then posts an event. Trash is delegated to the fragment's trashNotes.
 */
package app.notes.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.util.Collections;

import app.dialog.ChooseFolderDialog;
import app.dialog.NoteShareDialog;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;
import app.event.MessageEvent;

class SearchNoteMenuListener implements PopupMenu.OnMenuItemClickListener {

    final NoteListFragment3 fragment;
    final NoteEntity note;

    SearchNoteMenuListener(NoteListFragment3 fragment, NoteEntity note) {
        this.fragment = fragment;
        this.note = note;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Matching is by title text in this order, so if two resources resolved to the same text,
        // the earlier branch would take the click.
        if (fragment.getString(R.string.move).equals(item.getTitle())) {
            FolderEntity folder = FolderManager.getInstance().getFolderOfNote(note);
            ChooseFolderDialog dialog = new ChooseFolderDialog(fragment.getContext());
            dialog.setTitle(fragment.getString(R.string.move));
            dialog.setFolder(folder);
            dialog.setMultiSelect(true);
            dialog.setFolderListener(new SearchFolderPickListener(this, folder, dialog));
            dialog.show();
        } else if (fragment.getString(R.string.copy).equals(item.getTitle())) {
            NoteShareDialog dialog = new NoteShareDialog(fragment.getContext());
            dialog.setNote(note);
            dialog.setActionLabel(fragment.getString(R.string.copy));
            dialog.show();
        } else if (fragment.getString(R.string.share).equals(item.getTitle())) {
            NoteShareDialog dialog = new NoteShareDialog(fragment.getContext());
            dialog.setNote(note);
            dialog.setActionLabel(fragment.getString(R.string.share));
            dialog.show();
        } else if (fragment.getString(R.string.add_to_favorites).equals(item.getTitle())) {
            // The star flag is set before the row at note.getPosition() is redrawn. The note is
            // then written through GreenDaoManager and announced with a MessageEvent named after
            // the menu action.
            note.setStarred(true);
            fragment.noteAdapter.notifyItemChanged(note.getPosition());
            GreenDaoManager.updateEntities(note);
            fragment.postEvent(new MessageEvent("add_to_favorites", note));
        } else if (fragment.getString(R.string.remove_from_favorites).equals(item.getTitle())) {
            note.setStarred(false);
            fragment.noteAdapter.notifyItemChanged(note.getPosition());
            GreenDaoManager.updateEntities(note);
            fragment.postEvent(new MessageEvent("remove_from_favorites", note));
        } else if (fragment.getString(R.string.move_to_trash).equals(item.getTitle())) {
            fragment.trashNotes(Collections.singletonList(note));
        }
        // Returns true for every click, including a title that matches no branch.
        return true;
    }
}
