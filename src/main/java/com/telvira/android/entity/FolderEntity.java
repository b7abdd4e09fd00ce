/*
 * Holds one folder or tag entry: id, owning category id, sort key, type, pinned and deletable
 * flags, name and alias, serialised through the @Expose fields while position stays in memory.
 * Setting the id through the one-argument constructor or setId also sets the sort key to it.
 * getCategory and getCategoryId, like setCategory and setCategoryId, are aliases over the one
 * category field, and the is and get forms of deletable and pinned read the same flags.
 */
package com.telvira.android.entity;

import com.google.gson.annotations.Expose;

public class FolderEntity extends Entity {

    @Expose
    private Long id;
    @Expose
    private long category;
    @Expose
    private long ordered;
    @Expose
    private int type;
    @Expose
    private boolean pinned;
    @Expose
    private boolean deletable;
    @Expose
    private String name;
    @Expose
    private String alias;

    private int position = Integer.MAX_VALUE;

    /**
     * The id must be non-null, since it is unboxed into ordered; the two-argument constructor also
     * goes through here.
     */
    public FolderEntity(Long id) {
        this.id = id;
        this.ordered = id;
    }

    public FolderEntity(Long id, String name) {
        this(id);
        this.name = name;
    }

    public FolderEntity() {}

    /**
     * Takes ordered as given instead of copying the id, and accepts a null id.
     */
    public FolderEntity(Long id, long category, long ordered, int type, boolean pinned, boolean deletable, String name, String alias) {
        this.id = id;
        this.category = category;
        this.ordered = ordered;
        this.type = type;
        this.pinned = pinned;
        this.deletable = deletable;
        this.name = name;
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
    public long getCategory() {
        return category;
    }
    public long getCategoryId() {
        return category;
    }
    public boolean getDeletable() {
        return deletable;
    }
    public Long getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public long getOrdered() {
        return ordered;
    }
    public boolean getPinned() {
        return pinned;
    }
    public int getPosition() {
        return position;
    }
    public int getType() {
        return type;
    }
    public boolean isDeletable() {
        return deletable;
    }
    /**
     * Type 0 is a folder and 1 a tag; any other value makes both isFolder and isTag return false.
     */
    public boolean isFolder() {
        return type == TYPE_FOLDER;
    }
    public boolean isPinned() {
        return pinned;
    }
    public boolean isTag() {
        return TYPE_TAG == type;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public void setCategory(long category) {
        this.category = category;
    }
    public void setCategoryId(long category) {
        this.category = category;
    }
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    public void setId(Long id) {
        this.id = id;
        this.ordered = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setOrdered(long ordered) {
        this.ordered = ordered;
    }
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Compares the ids by value, since == on two Long objects compares references; both ids and
     * folder must be non-null, or a NullPointerException follows.
     */
    public boolean sameTo(FolderEntity folder) {
        return this.id.longValue() == folder.getId().longValue();
    }

}
