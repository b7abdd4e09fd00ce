/*
 * Keeps an in-memory cache of tag folders and maintains folder membership, which lives as the
 * folder's name inside each note's tag list rather than as separate records. One shared instance
 * holds two maps, one by name and one by id. loadFromDatabase fills both maps and must run before
 * lookups return anything; later creates, renames and deletes update the name map and write
 * entities through GreenDaoManager. Queries for a folder's notes and note counts go to
 * NoteQueryHelper.
 */
package app.notes.text;

import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.util2.EmptyUtils;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.RelationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class FolderManager2 {

    private static FolderManager2 instance;

    private NoteQueryHelper database;
    /**
     * Most lookups use this map, and its keys must equal the strings written into note tags, since
     * membership is matched by string equality.
     */
    private LinkedHashMap<String, FolderEntity> foldersByName;
    /**
     * Filled only in loadFromDatabase, where it resolves relation records to folders.
     */
    private LinkedHashMap<Long, FolderEntity> foldersById;

    private FolderManager2() {
        foldersById = new LinkedHashMap<>(256);
        foldersByName = new LinkedHashMap<>(256);
        database = new NoteQueryHelper();
    }

    public static final FolderManager2 getInstance() {
        if (EmptyUtils.isNull(instance)) {
            instance = new FolderManager2();
        }
        return instance;
    }

    public boolean hasFolder(String name) {
        return foldersByName.containsKey(name);
    }

    /**
     * The current time in milliseconds becomes the folder id. The folder is cached under its
     * cleaned name and inserted or replaced in the database. If a folder with the raw name is
     * already cached, that entity is returned and written again.
     */
    public FolderEntity createFolder(String name) {
        FolderEntity folderEntity = buildFolder(name, System.currentTimeMillis());
        foldersByName.put(folderEntity.getName(), folderEntity);
        GreenDaoManager.insertOrReplaceEntities(folderEntity);
        return folderEntity;
    }

    /**
     * Builds an entity without saving or caching it. For example, " Work #1 " becomes "Work1",
     * since every whitespace run and each '#' is removed. Type 1 and deletable are set on new
     * folders only.
     */
    public FolderEntity buildFolder(String name, long id) {
        // Folder names carry no whitespace and no '#'
        String newName = name.replaceAll("\\s*", "").replace("#", "");
        if (foldersByName.containsKey(name)) {
            return foldersByName.get(name);
        }

        FolderEntity folderEntity = new FolderEntity(id);
        folderEntity.setType(1);
        folderEntity.setDeletable(true);
        folderEntity.setName(newName);
        return folderEntity;
    }

    /**
     * Strips the folder's name from the tags of every note listed in it and saves those notes in
     * one batch. Only then is the folder dropped from the name cache and its record deleted.
     */
    public void deleteFolder(FolderEntity folderEntity) {
        List<NoteEntity> notes = database.listInFolder(folderEntity);
        if (notes.size() > 0) {
            List<CharSequence> tags;
            for (NoteEntity noteEntity : notes) {
                tags = noteEntity.listTags();
                // List.remove(Object) drops only the first matching tag, and setTag runs only when
                // one was found.
                if (tags.remove(folderEntity.getName())) {
                    noteEntity.setTag(tags);
                }
            }
            GreenDaoManager.updateNoteEntities(notes);
        }
        foldersByName.remove(folderEntity.getName());
        GreenDaoManager.deleteEntities(folderEntity);
    }

    /**
     * Scans the name cache linearly, so folders created after loading are found too; returns null
     * when no folder matches.
     */
    public FolderEntity findById(long id) {
        FolderEntity tagEntity;
        for (String name : foldersByName.keySet()) {
            tagEntity = foldersByName.get(name);
            if (tagEntity.getId() == id) {
                return tagEntity;
            }
        }
        return null;
    }

    public FolderEntity findByName(String name) {
        return foldersByName.get(name);
    }

    /**
     * Tags the note with the folder's name and saves it; a note already tagged is left alone.
     */
    public void addNoteToFolder(FolderEntity folderEntity, NoteEntity noteEntity) {
        if (noteEntity.listTags().contains(folderEntity.getName())) return;
        noteEntity.addTag(folderEntity.getName());
        GreenDaoManager.updateEntities(noteEntity);
    }

    public void removeNoteFromFolder(FolderEntity folderEntity, NoteEntity noteEntity) {
        List<CharSequence> tags = noteEntity.listTags();
        if (tags.remove(folderEntity.getName())) {
            noteEntity.setTag(tags);
            GreenDaoManager.updateEntities(noteEntity);
        }
    }

    /**
     * Clears every tag, which takes the note out of all folders at once along with any other tags
     * it had.
     */
    public void removeNoteFromAllFolders(NoteEntity noteEntity) {
        noteEntity.setTags("");
        GreenDaoManager.updateEntities(noteEntity);
    }

    /**
     * The cached tag folders named in the note's tags, in the note's order.
     */
    public List<FolderEntity> getFoldersOfNote(NoteEntity noteEntity) {
        List<FolderEntity> folders = new ArrayList<>();
        for (CharSequence tag : noteEntity.listTags()) {
            FolderEntity folderEntity = foldersByName.get(String.valueOf(tag));
            // Tags with no cached folder of that name are skipped, so the result can be shorter
            // than the tag list.
            if (!EmptyUtils.isNull(folderEntity)) folders.add(folderEntity);
        }
        return folders;
    }

    public long countNotes(FolderEntity folderEntity) {
        return database.countInFolder(folderEntity);
    }

    /**
     * Returns a sorted copy; the cache itself keeps insertion order.
     */
    public List<FolderEntity> getAllFolders() {
        List<FolderEntity> list = new ArrayList<>(foldersByName.values());
        Collections.sort(list, new Comparator<FolderEntity>() {

            @Override
            public int compare(FolderEntity o1, FolderEntity o2) {
                // Sorts by ordered value, largest first. For 5 and 3 the difference is 2, which is
                // positive, so the comparator returns -1 and 5 comes first; equal values compare
                // as 0.
                return (o1.getOrdered() - o2.getOrdered() == 0L) ? 0 : (o1.getOrdered() - o2.getOrdered() > 0L ? -1 : 1);
            }
        });
        return list;
    }

    /**
     * Synchronized only against other calls of this method. Any exception is logged and leaves the
     * caches holding whatever was loaded up to that point.
     */
    public synchronized void loadFromDatabase() {
        try {
            List<FolderEntity> tagEntities = database.listSpecialFolders();
            for (FolderEntity tagEntity : tagEntities) {
                foldersByName.put(tagEntity.getName(), tagEntity);
                foldersById.put(tagEntity.getId(), tagEntity);
            }

            // Move legacy note/folder relations into the notes' tags
            List<NoteEntity> entities;
            List<RelationEntity> relationEntities = database.listRelations();
            FolderEntity tagEntity2;
            for (RelationEntity relationEntity : relationEntities) {
                // Each relation's folder id is resolved against the folders just loaded. Relations
                // to unknown folders add no tag but are still deleted below.
                tagEntity2 = foldersById.get(relationEntity.getTagId());
                if (!EmptyUtils.isNull(tagEntity2)) {
                    entities = database.listById(relationEntity.getNoteId());
                    for (NoteEntity noteEntity : entities) {
                        String name = tagEntity2.getName();
                        List<CharSequence> tags = noteEntity.listTags();
                        // A note that already carries the name is not updated again, so a repeated
                        // migration changes nothing.
                        if (tags.contains(name)) continue;
                        noteEntity.addTag(name);
                        GreenDaoManager.updateEntities(noteEntity);
                    }
                }
                // Deleting each relation once it is processed means later loads find fewer
                // relations to migrate.
                GreenDaoManager.deleteEntities(relationEntity);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Replaces the old name in place within each note's tags, keeping tag order; for example, [a,
     * Old, b] renamed to New becomes [a, New, b]. The affected notes are saved in one batch, then
     * the cache is re-keyed and the folder saved.
     */
    public FolderEntity renameFolder(FolderEntity folderEntity, String name) {
        List<NoteEntity> notes = database.listInFolder(folderEntity);
        if (notes.size() > 0) {
            List<CharSequence> tags;
            for (NoteEntity noteEntity : notes) {
                tags = noteEntity.listTags();
                int index = tags.indexOf(folderEntity.getName());
                if (index < 0) continue;
                tags.set(index, name);
                noteEntity.setTag(tags);
            }
            GreenDaoManager.updateNoteEntities(notes);
        }

        // The old key has to be removed before setName changes the entity, because the map is
        // keyed by the name string.
        foldersByName.remove(folderEntity.getName());
        foldersByName.put(name, folderEntity);
        folderEntity.setName(name);
        GreenDaoManager.updateEntities(folderEntity);
        return folderEntity;
    }
}
