package com.telvira.android.entity;

import java.io.File;

/**
 * One attached file of a note, as the gallery shows it. Not stored in the database.
 */
public class MediaEntity extends Entity {

	private final NoteEntity noteEntity;
	private final File file;
	private final String mimeType;
	private int position;

	public MediaEntity(NoteEntity noteEntity, File file, String mimeType) {
		this.noteEntity = noteEntity;
		this.file = file;
		this.mimeType = mimeType;
	}

	public NoteEntity getNoteEntity() {
		return noteEntity;
	}

	public File getFile() {
		return file;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
