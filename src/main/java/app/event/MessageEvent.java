/*
 * Pairs a fixed action name with whichever of a note, folder and category the chosen constructor
 * supplied. Entities not passed stay null and have no setters, so a subscriber must null-check any
 * entity its action does not guarantee.
 */
package app.event;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

/**
 * Posted on the EventBus. The action names what happened ("modify_note", "refresh_preview_list"
 * ...); the entities it concerns travel with it.
 */
public class MessageEvent {

    private final String action;

    private NoteEntity note;

    private FolderEntity folder;

    private CategoryEntity category;

    public MessageEvent(String action) {
        this.action = action;
    }

    public MessageEvent(String action, NoteEntity note) {
        this.action = action;
        this.note = note;
    }

    public MessageEvent(String action, FolderEntity folder) {
        this.action = action;
        this.folder = folder;
    }

    public MessageEvent(String action, CategoryEntity category) {
        this.action = action;
        this.category = category;
    }

    public MessageEvent(String action, NoteEntity note, FolderEntity folder) {
        this.action = action;
        this.note = note;
        this.folder = folder;
    }

    public String getAction() {
        return action;
    }

    /**
     * getName and getMessage return the same action string as getAction.
     */
    public String getName() {
        return action;
    }

    public String getMessage() {
        return action;
    }

    public NoteEntity getNote() {
        return note;
    }

    /**
     * getEntity returns the note only, never the folder or category.
     */
    public NoteEntity getEntity() {
        return note;
    }

    public FolderEntity getFolder() {
        return folder;
    }

    public CategoryEntity getCategory() {
        return category;
    }
}
