package com.telvira.android.entity;

/**
 * A legacy note-to-tag link row. FolderManager2 folds these into NoteEntity tags and deletes them.
 */
public class RelationEntity extends Entity {

	private Long id;
	private long noteId;
	private long tagId;

	public RelationEntity() {}

	public RelationEntity(Long id, long noteId, long tagId) {
		this.id = id;
		this.noteId = noteId;
		this.tagId = tagId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getNoteId() {
		return noteId;
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}
}
