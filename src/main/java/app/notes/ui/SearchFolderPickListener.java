/*
 * Handles the folder picked in the move dialog opened from a note's popup menu. Picking the folder
 * the note is already in does nothing and leaves the dialog open. Any other folder closes the
 * dialog and moves the single note there through the fragment held by the menu listener.
 */
package app.notes.ui;

import android.view.View;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

import java.util.Collections;

import app.base.BaseModel;
import app.dialog.ChooseFolderDialog;

class SearchFolderPickListener implements BaseListAdapter.OnItemActionListener {

    final SearchNoteMenuListener menuListener;
    final FolderEntity folder;
    final ChooseFolderDialog chooseFolderDialog;

    SearchFolderPickListener(SearchNoteMenuListener noteMenuListener, FolderEntity folder, ChooseFolderDialog chooseFolderDialog) {
        this.menuListener = noteMenuListener;
        this.folder = folder;
        this.chooseFolderDialog = chooseFolderDialog;
    }

    @Override
    public void onItemAction(View v, Object data) {
        onFolderSelected(v, (FolderEntity) data);
    }

    public void onFolderSelected(View view, FolderEntity folderEntity) {
        // folder is the note's folder when the dialog opened; BaseModel.equals decides whether the
        // pick counts as a change.
        if (!BaseModel.equals(folder, folderEntity)) {
            chooseFolderDialog.dismiss();
            menuListener.fragment.moveNotesToFolder(Collections.singletonList(menuListener.note), folderEntity);
        }
    }
}
