package com.telvira.android.migration.entity;

import java.io.Serializable;

/**
 * One note of a Simplenote JSON export (an element of "activeNotes"). Dates are ISO 8601 strings.
 */
public class SimpleNoteEntity implements Serializable {

    private String content;
    private String creationDate;
    private String lastModified;
    /**
     * Null when the note has no tags.
     */
    private String[] tags;

    public String getContent() {
        return content;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String[] getTags() {
        return tags;
    }
}
