package com.telvira.android.migration.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One Journey entry, read from its own JSON file in the export archive. Dates are milliseconds
 * since the epoch; photos are paths relative to the JSON file's folder.
 */
public class JourneyEntity implements Serializable {

    @SerializedName("date_journal")
    private long dateJournal;
    @SerializedName("date_modified")
    private long dateModified;
    private boolean favourite;
    /**
     * Null when the entry has no photos or tags.
     */
    private String[] photos;
    private String[] tags;
    private String text;
    /**
     * "html" when text is HTML; otherwise text is plain or Markdown.
     */
    private String type;

    public long getDateJournal() {
        return dateJournal;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String[] getPhotos() {
        return photos;
    }

    public String[] getTags() {
        return tags;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public boolean isFavourite() {
        return favourite;
    }
}
