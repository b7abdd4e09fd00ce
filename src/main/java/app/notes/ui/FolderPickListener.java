/*
 * Handles a folder pick in the move dialog opened from one note's popup menu. Picking a folder
 * other than the note's current one closes the dialog and asks the owning fragment to move that
 * single note there.
 */
package app.notes.ui;

import android.view.View;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

import app.base.BaseModel;
import app.dialog.ChooseFolderDialog;

import java.util.Collections;

class FolderPickListener implements BaseListAdapter.OnItemActionListener<FolderEntity> {

    final NoteMenuListener menuListener;
    final FolderEntity currentFolder;
    final ChooseFolderDialog dialog;

    FolderPickListener(NoteMenuListener menuListener, FolderEntity currentFolder, ChooseFolderDialog dialog) {
        this.menuListener = menuListener;
        this.currentFolder = currentFolder;
        this.dialog = dialog;
    }

    @Override
    public void onItemAction(View view, FolderEntity t) {
        // If the current folder is picked again, nothing happens and the dialog stays open.
        if (!BaseModel.equals(currentFolder, t)) {
            dialog.dismiss();
            menuListener.fragment.moveNotesToFolder(Collections.singletonList(menuListener.note), t);
        }
    }
}
