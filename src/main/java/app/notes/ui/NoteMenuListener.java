/*
 * Handles clicks in one note's popup menu by matching the clicked item's title against the menu's
 * string resources, then acting on that note through the owning fragment. Move opens a folder
 * dialog with a FolderPickListener, and copy and share each open the share dialog with a matching
 * action title. The favorites items set the starred flag, redraw the row, store the note and post
 * an event, while select starts multi-select with this note checked.
 */
package app.notes.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.dialog.ChooseFolderDialog;
import app.dialog.NoteShareDialog;
import app.event.MessageEvent;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;

import java.util.Collections;

class NoteMenuListener implements PopupMenu.OnMenuItemClickListener {

    final NoteEntity note;
    final NoteListFragment2 fragment;

    NoteMenuListener(NoteListFragment2 fragment, NoteEntity note) {
        this.fragment = fragment;
        this.note = note;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items are matched by title, not by id, so every title in the menu must differ. Both the
        // pin and the unpin title lead to togglePinned.
        if (fragment.getString(R.string.pin).equals(item.getTitle()) || fragment.getString(R.string.unpin).equals(item.getTitle())) {
            fragment.togglePinned(note);
        } else if (fragment.getString(R.string.duplicate).equals(item.getTitle())) {
            fragment.duplicateNote(note);
        } else if (fragment.getString(R.string.merge).equals(item.getTitle())) {
            fragment.showMergeDialog(note);
        } else if (fragment.getString(R.string.move).equals(item.getTitle())) {
            // In a tag view the dialog starts from the folder FolderManager finds for the note;
            // otherwise it starts from the shown folder. FolderPickListener compares picks against
            // this same folder.
            FolderEntity folder = fragment.folder.isTag() ? FolderManager.getInstance().getFolderOfNote(note) : fragment.folder;
            ChooseFolderDialog dialog = new ChooseFolderDialog(fragment.getContext());
            dialog.setTitle(fragment.getString(R.string.move));
            dialog.setFolder(folder);
            dialog.setMultiSelect(true);
            dialog.setFolderListener(new FolderPickListener(this, folder, dialog));
            dialog.show();
        } else if (fragment.getString(R.string.copy).equals(item.getTitle())) {
            NoteShareDialog shareDialog = new NoteShareDialog(fragment.getContext());
            shareDialog.setNote(note);
            shareDialog.setActionTitle(fragment.getString(R.string.copy));
            shareDialog.show();
        } else if (fragment.getString(R.string.share).equals(item.getTitle())) {
            NoteShareDialog shareDialog = new NoteShareDialog(fragment.getContext());
            shareDialog.setNote(note);
            shareDialog.setActionTitle(fragment.getString(R.string.share));
            shareDialog.show();
        } else if (fragment.getString(R.string.add_to_favorites).equals(item.getTitle())) {
            // The row is redrawn at the note's stored position before the change is written and
            // the event posted.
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
        } else if (fragment.getString(R.string.select).equals(item.getTitle())) {
            // The note is checked before select mode starts, so the count shown on the bar
            // includes it.
            note.setChecked(true);
            fragment.noteAdapter.setSelectMode(true);
            fragment.multiSelectBar.setVisibility(View.VISIBLE);
            fragment.multiSelectBar.setSelectedCount(fragment.noteAdapter.getCheckedCount());
        }
        // Returns true for every item, whether or not a title matched.
        return true;
    }
}
