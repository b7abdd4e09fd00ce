/*
 * Groups one note with its folder and category in a single object, adding header fields that name
 * the format version, the content type and the creating application. The constructor fills the
 * header fields and leaves all three entities null until the setters supply them. Every field
 * carries @Expose, so all of them are part of the serialised form.
 */
package com.telvira.android.entity;

import com.google.gson.annotations.Expose;

public class TextBundleEntity extends Entity {

    @Expose
    private NoteEntity noteEntity;
    @Expose
    private FolderEntity folderEntity;
    @Expose
    private CategoryEntity categoryEntity;

    @Expose
    private int version;
    @Expose
    private String type;
    @Expose
    private String creatorURL;
    @Expose
    private String creatorIdentifier;

    public TextBundleEntity() {
        // Defaults describe a version 2 bundle whose type string names Markdown; any of them can
        // be overwritten through the setters.
        version = 2;
        type = "net.daringfireball.markdown";
        creatorURL = "creator.example";
        creatorIdentifier = "com.telvira.android";
    }

    public CategoryEntity getCategoryEntity() {
        return categoryEntity;
    }
    public String getCreatorIdentifier() {
        return creatorIdentifier;
    }
    public String getCreatorURL() {
        return creatorURL;
    }
    public FolderEntity getFolderEntity() {
        return folderEntity;
    }
    public NoteEntity getNoteEntity() {
        return noteEntity;
    }
    public String getType() {
        return type;
    }
    public int getVersion() {
        return version;
    }

    public void setCategoryEntity(CategoryEntity categoryEntity) {
        this.categoryEntity = categoryEntity;
    }
    public void setCreatorIdentifier(String creatorIdentifier) {
        this.creatorIdentifier = creatorIdentifier;
    }
    public void setCreatorURL(String creatorURL) {
        this.creatorURL = creatorURL;
    }
    public void setFolderEntity(FolderEntity folderEntity) {
        this.folderEntity = folderEntity;
    }
    public void setNoteEntity(NoteEntity noteEntity) {
        this.noteEntity = noteEntity;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setVersion(int version) {
        this.version = version;
    }
}
