package app.callback;

import com.telvira.android.entity.FolderEntity;

/**
 * Told when a folder or tag is pinned, unpinned, renamed or deleted in the drawer. The drawer
 * calls onFolderChecked / onFolderUnchecked; listeners write onFolderAdded / onFolderDeleted.
 * The defaults hand over, so a pin reaches onFolderAdded and an unpin onFolderDeleted.
 */
public interface FolderListener {

    default void onFolderChecked(FolderEntity folder) {
        onFolderAdded(folder);
    }

    default void onFolderUnchecked(FolderEntity folder) {
        onFolderDeleted(folder);
    }

    default void onFolderAdded(FolderEntity folder) {
    }

    default void onFolderDeleted(FolderEntity folder) {
    }

    default void onFolderRenamed(FolderEntity folder) {
    }
}
