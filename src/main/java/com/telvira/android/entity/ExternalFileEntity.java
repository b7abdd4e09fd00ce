/*
 * Holds a file record's id, name, URL, tag, timestamps, order, pin flag, MIME type, change flag,
 * text, provider and state as plain fields with getters and setters. Every field except position
 * carries Gson's Expose annotation, so a Gson instance set to honour only exposed fields reads and
 * writes all of them but skips position.
 */
package com.telvira.android.entity;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import com.telvira.android.entity.Entity;

public class ExternalFileEntity extends Entity {

    /**
     * Boxed Long, so the id stays null until it is set or read from JSON, unlike the primitive
     * fields below.
     */
    @Expose
    private Long id;

    @Expose
    private String name;

    @Expose
    private String url;

    @Expose
    private String entityTag;

    /**
     * As a primitive long, this defaults to 0 when JSON omits it.
     */
    @Expose
    private long creationDate;

    @Expose
    private long modificationDate;

    @Expose
    private int ordered;

    @Expose
    private boolean pinned;

    @Expose
    private String mimeType;

    @Expose
    private boolean changed;

    @Expose
    private String text;

    @Expose
    private int provider;

    @Expose
    private int state;

    /**
     * Lacks Expose, so an expose-only Gson neither writes nor restores it; it starts at
     * Integer.MAX_VALUE.
     */
    private int position = Integer.MAX_VALUE;

    public boolean getChanged() {
        return changed;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public String getEntityTag() {
        return entityTag;
    }

    public Long getId() {
        return this.id;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either gives 0; otherwise this counts
     * UTF-16 chars, not bytes, so "abc" gives 3.
     */
    public long getLength() {
        return TextUtils.isEmpty(text) ? 0 : text.length();
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    public String getName() {
        return name;
    }

    public int getOrdered() {
        return this.ordered;
    }

    public boolean getPinned() {
        return this.pinned;
    }

    public int getProvider() {
        return provider;
    }

    public int getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reads the same field as getChanged, so both accessors always agree.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setEntityTag(String entityTag) {
        this.entityTag = entityTag;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrdered(int ordered) {
        this.ordered = ordered;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
