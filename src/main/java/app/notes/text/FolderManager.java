/*
 * Keeps an in-memory map of folders keyed by id, mirrors each change into storage through
 * GreenDaoManager, and uses NoteQueryHelper for note lookups. loadFolders fills the map and, when
 * storage holds no folders, creates the fixed folder with id Long.MAX_VALUE, which is also the
 * fallback that getDefaultFolder and getFolderOrDefault return. Renaming or updating a folder runs
 * markNotesModified, which stamps every note found in it with a newer modification date;
 * CategoryManager calls that method too when a category changes.
 */
package app.notes.text;

import com.telvira.android.R;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.util.DeviceUtils;
import app.util2.EmptyUtils;

public class FolderManager {

    private static FolderManager instance;

    /**
     * Keyed by the Long folder id; a long passed to containsFolder is boxed to Long, so both forms
     * match.
     */
    private LinkedHashMap folderMap = new LinkedHashMap(256);
    private NoteQueryHelper store = new NoteQueryHelper();

    private FolderManager() {
    }

    public static final FolderManager getInstance() {
        if (EmptyUtils.isNull(instance)) {
            instance = new FolderManager();
        }
        return instance;
    }

    public FolderEntity putFolder(FolderEntity folder) {
        return (FolderEntity) folderMap.put(folder.getId(), folder);
    }

    public boolean containsFolder(long id) {
        return folderMap.containsKey(id);
    }

    /**
     * The id is the creation time in milliseconds. The folder is marked deletable, unlike the
     * fixed folder.
     */
    public FolderEntity createFolder(CategoryEntity category, String name, boolean pinned) {
        FolderEntity folder = new FolderEntity(System.currentTimeMillis());
        folder.setCategoryId(category.getId());
        folder.setPinned(pinned);
        folder.setName(name);
        folder.setDeletable(true);
        folderMap.put(folder.getId(), folder);
        GreenDaoManager.insertOrReplaceEntities(folder);
        return folder;
    }

    public FolderEntity deleteFolder(FolderEntity folder) {
        // Notes are read from storage, and each is handed to NoteActions before the folder leaves
        // the map and storage.
        List notes = store.listInFolder(folder);
        for (Iterator iterator = notes.iterator(); iterator.hasNext(); ) {
            NoteEntity noteEntity = (NoteEntity) iterator.next();
            if (noteEntity.isTrashed()) {
                NoteActions.moveToTrash(noteEntity);
            } else {
                NoteActions.discardNote(noteEntity);
            }
        }
        folderMap.remove(folder.getId());
        GreenDaoManager.deleteEntities(folder);
        return folder;
    }

    public FolderEntity getFolderOfNote(NoteEntity note) {
        // Null when the note's folder id is not loaded; getFolderOrDefault gives the fallback
        // instead.
        return (FolderEntity) folderMap.get(note.getFolderId());
    }

    public FolderEntity getFolderById(Long folderId) {
        return (FolderEntity) folderMap.get(folderId);
    }

    public long getNoteCount(FolderEntity folder) {
        // Counts in storage on each call; nothing is cached.
        return store.countInFolder(folder);
    }

    public FolderEntity getDefaultFolder() {
        // Long.MAX_VALUE is the fixed folder id. When it is missing from the map, the folder is
        // created, saved and cached here, without the deletable flag.
        Long defaultFolderId = Long.MAX_VALUE;
        if (!folderMap.containsKey(defaultFolderId)) {
            FolderEntity folder = new FolderEntity(defaultFolderId);
            folder.setName(ThemeUtils.getString(R.string.notes));
            GreenDaoManager.insertOrReplaceEntities(folder);
            folderMap.put(folder.getId(), folder);
        }
        return (FolderEntity) folderMap.get(defaultFolderId);
    }

    public List getAllFoldersSorted() {
        List folders = new ArrayList(folderMap.values());
        // Largest ordered first, with a zero ordered first replaced by the id and kept on the
        // entity. For a folder with ordered 0 and id 1700 against one with ordered 1500, 1700 -
        // 1500 is positive, so the first sorts ahead.
        Collections.sort(folders, new Comparator() {
            public int compareByOrder(FolderEntity a, FolderEntity b) {
                if (0 == a.getOrdered()) {
                    a.setOrdered(a.getId());
                }
                if (0 == b.getOrdered()) {
                    b.setOrdered(b.getId());
                }
                long difference = a.getOrdered() - b.getOrdered();
                return 0 == difference ? 0 : (difference > 0 ? -1 : 1);
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareByOrder((FolderEntity) o, (FolderEntity) o1);
            }
        });
        return folders;
    }

    public List getFoldersInCategory(CategoryEntity category) {
        List folders = new ArrayList();
        for (Iterator iterator = folderMap.keySet().iterator(); iterator.hasNext(); ) {
            Object id = iterator.next();
            FolderEntity folder = (FolderEntity) folderMap.get(id);
            // Only folders whose stored category id equals the category's id are kept, and the
            // result is sorted like getAllFoldersSorted.
            if (category.getId().longValue() == folder.getCategoryId()) {
                folders.add(folder);
            }
        }
        Collections.sort(folders, new Comparator() {
            public int compareByOrder(FolderEntity a, FolderEntity b) {
                if (0 == a.getOrdered()) {
                    a.setOrdered(a.getId());
                }
                if (0 == b.getOrdered()) {
                    b.setOrdered(b.getId());
                }
                long difference = a.getOrdered() - b.getOrdered();
                return 0 == difference ? 0 : (difference > 0 ? -1 : 1);
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareByOrder((FolderEntity) o, (FolderEntity) o1);
            }
        });
        return folders;
    }

    public FolderEntity getFolderOrDefault(Long folderId) {
        if (folderMap.containsKey(folderId)) {
            return (FolderEntity) folderMap.get(folderId);
        }
        return getDefaultFolder();
    }

    public synchronized void loadFolders() {
        try {
            List folders = store.listFolders();
            // An empty store gets the fixed folder, pinned and saved. It is also added to the list
            // so the loop below caches it.
            if (folders.isEmpty()) {
                FolderEntity folder = new FolderEntity(Long.MAX_VALUE);
                folder.setName(ThemeUtils.getString(R.string.notes));
                folder.setPinned(true);
                folders.add(folder);
                GreenDaoManager.insertOrReplaceEntities(folder);
            }
            for (Iterator iterator = folders.iterator(); iterator.hasNext(); ) {
                FolderEntity folder = (FolderEntity) iterator.next();
                // Every folder but the fixed one is marked deletable.
                if (Long.MAX_VALUE != folder.getId().longValue()) {
                    folder.setDeletable(true);
                }
                folderMap.put(folder.getId(), folder);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; the map keeps whatever was put before the error.
            AppLog.logException(e);
        }
    }

    public FolderEntity renameFolder(FolderEntity folder, String folderName) {
        folder.setName(folderName);
        folderMap.put(folder.getId(), folder);
        GreenDaoManager.updateEntities(folder);
        markNotesModified(folder);
        return folder;
    }

    public void reset() {
        // Clearing first drops folders no longer in storage.
        folderMap.clear();
        loadFolders();
    }

    public FolderEntity updateFolder(FolderEntity folder) {
        // Puts and saves the folder, then stamps its notes.
        folderMap.put(folder.getId(), folder);
        GreenDaoManager.updateEntities(folder);
        markNotesModified(folder);
        return folder;
    }

    public void markNotesModified(FolderEntity folder) {
        // Each note found by listInFolder gets an empty entity tag, a modification date one
        // millisecond later (5000 becomes 5001) and this device's id, and all are then saved in
        // one batch call.
        List notes = store.listInFolder(folder);
        for (Iterator iterator = notes.iterator(); iterator.hasNext(); ) {
            NoteEntity note = (NoteEntity) iterator.next();
            note.setEntityTag("");
            note.setModificationDate(note.getModificationDate() + 1L);
            note.setDevice(DeviceUtils.getDeviceId());
        }
        GreenDaoManager.updateNoteEntities(notes);
    }

}
