/*
 * Holds one imported note record as plain fields with getters and setters, and is Serializable so
 * it can be written out whole by Java serialization. Dates and the editing device are kept as raw
 * strings with no parsing or checks, and the pinned, archived and trashed states are ints stored
 * as given.
 */
package com.telvira.android.migration.entity;

import java.io.Serializable;

public class BearEntity implements Serializable {

    /**
     * Unset int fields read 0, so a record with no value and one with an explicit 0 look the same.
     */
    private int pinned;
    private int archived;
    private int trashed;
    private String uniqueIdentifier;
    /**
     * Each date field holds the string exactly as set, and null if it was never set.
     */
    private String trashedDate;
    private String creationDate;
    private String modificationDate;
    private String pinnedDate;
    private String archivedDate;
    private String lastEditingDevice;

    public int getArchived() {
        return archived;
    }

    public String getArchivedDate() {
        return archivedDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getLastEditingDevice() {
        return lastEditingDevice;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public int getPinned() {
        return pinned;
    }

    public String getPinnedDate() {
        return pinnedDate;
    }

    public int getTrashed() {
        return trashed;
    }

    public String getTrashedDate() {
        return trashedDate;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setArchivedDate(String archivedDate) {
        this.archivedDate = archivedDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setLastEditingDevice(String lastEditingDevice) {
        this.lastEditingDevice = lastEditingDevice;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setPinned(int pinned) {
        this.pinned = pinned;
    }

    public void setPinnedDate(String pinnedDate) {
        this.pinnedDate = pinnedDate;
    }

    public void setTrashed(int trashed) {
        this.trashed = trashed;
    }

    public void setTrashedDate(String trashedDate) {
        this.trashedDate = trashedDate;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    @Override
    public String toString() {
        return "BearEntity{" +
                "pinned=" + pinned +
                ", trashed=" + trashed +
                ", archived=" + archived +
                ", uniqueIdentifier='" + uniqueIdentifier + '\'' +
                ", trashedDate='" + trashedDate + '\'' +
                ", creationDate='" + creationDate + '\'' +
                ", modificationDate='" + modificationDate + '\'' +
                ", pinnedDate='" + pinnedDate + '\'' +
                ", archivedDate='" + archivedDate + '\'' +
                ", lastEditingDevice='" + lastEditingDevice + '\'' +
                '}';
    }
}
