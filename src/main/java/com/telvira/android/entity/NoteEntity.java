/*
 * Holds one note: ids, dates, flags, text, styles and two lists packed into strings, attachment
 * paths in images and tag names in tags. Attachments are joined with ';' only between items, while
 * every tag name is followed by ';', and the methods here keep each of those formats. Fields
 * without @Expose, among them text, images and styles, are left out when Gson serialises exposed
 * fields only. The one-argument constructor reuses the id as both dates and derives the identifier
 * from it, and getIdentifier fills a missing identifier lazily in the same way.
 */
package com.telvira.android.entity;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import app.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class NoteEntity extends Entity {

	@Expose
	private Long id;
	/**
	 * A note built without a folder starts in DEFAULT_FOLDER_ID.
	 */
	@Expose
	private long folderId = DEFAULT_FOLDER_ID;
	@Expose
	private long creationDate;
	@Expose
	private long modificationDate;
	@Expose
	private String identifier;
	@Expose
	private boolean pinned;
	@Expose
	private boolean trashed;
	@Expose
	private boolean deleted;
	@Expose
	private boolean starred;
	/** Tag names, each followed by ';', e.g. "work;ideas;". */
	@Expose
	private String tags;

	private boolean checked;
	private int position = Integer.MAX_VALUE;
	private int theme;

	private int typography = TYPOGRAPHY_IMAGE_MIXED;
	private String text;
	private String images;
	private String device;
	private String entityTag;
	private byte[] styles;

	/**
	 * The id goes into both dates, so it must be non-null: setCreationDate unboxes it.
	 */
	public NoteEntity(Long id) {
		this.setId(id);
		this.setCreationDate(id);
		this.setModificationDate(id);
		this.setIdentifier(Entity.generateIdentifier(id));
	}

	/**
	 * Adds one path at the end when tail is true and at the front otherwise, with ';' only between
	 * items; e.g. images "a.png" plus "b.png" gives "a.png;b.png" at the tail or "b.png;a.png" at
	 * the front. A null or empty attachment leaves images unchanged, and duplicates are not
	 * checked.
	 */
	public NoteEntity appendAttachment(String attachment, boolean tail) {
		if (!TextUtils.isEmpty(attachment)) {
			StringBuilder stringBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(images)) stringBuilder.append(images);

			if (tail) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append(";");
				}
				stringBuilder.append(attachment);
			} else {
				if (stringBuilder.length() > 0) {
					stringBuilder.insert(0, attachment + ";");
				} else {
					stringBuilder.append(attachment);
				}
			}

			setImages(stringBuilder.toString());
		}
		return this;
	}

	public NoteEntity appendAttachment(String attachment) {
		return appendAttachment(attachment, true);
	}

	public NoteEntity prependAttachment(String attachment) {
		return appendAttachment(attachment, false);
	}

	/**
	 * Appends the name and ';' with no check for duplicates or for ';' inside the name, e.g. null
	 * tags plus "home" gives "home;".
	 */
	public NoteEntity addTag(String name) {
		tags = (TextUtils.isEmpty(tags) ? "" : tags) + name + ";";
		return this;
	}

	/**
	 * Splits on ';' and drops empty pieces, so "a;;b;" gives [a, b]; null or empty tags give an
	 * empty list.
	 */
	public List<CharSequence> listTags() {
		List<CharSequence> list = new ArrayList<>();
		for (String tag : TextUtils.isEmpty(tags) ? new String[0] : tags.split(";")) {
			if (!tag.isEmpty()) list.add(tag);
		}
		return list;
	}

	/**
	 * Replaces all tags, writing ';' after each name; an empty list leaves tags as "" rather than
	 * null.
	 */
	public NoteEntity setTag(List<CharSequence> list) {
		StringBuilder builder = new StringBuilder();
		for (CharSequence tag : list) builder.append(tag).append(";");
		tags = builder.toString();
		return this;
	}

	public String getTags() {
		return tags;
	}

	public NoteEntity setTags(String tags) {
		this.tags = tags;
		return this;
	}

	public boolean isStarred() {
		return starred;
	}

	public NoteEntity setStarred(boolean starred) {
		this.starred = starred;
		return this;
	}

	/**
	 * getThemeId and getTheme read the same theme field.
	 */
	public int getThemeId() {
		return theme;
	}

	/**
	 * The Integer argument is unboxed, so null throws a NullPointerException.
	 */
	public void setThemeId(Integer themeId) {
		this.theme = themeId;
	}

	/**
	 * Splits images on ';'; unlike listTags it keeps empty pieces inside the string, e.g. "a;;b"
	 * gives [a, "", b], while String.split drops trailing empty pieces.
	 */
	public List<String> getAttachments() {
		List<String> list = new ArrayList<>();
		if (!TextUtils.isEmpty(images)) {
			try {
				String[] attachments = images.split(";");
				for (String attachment : attachments) {
					list.add(attachment);
				}
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
		return list;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public String getDevice() {
		return device;
	}

	public String getEntityTag() {
		return entityTag;
	}

	public long getFolderId() {
		return folderId;
	}

	@Deprecated
	public String getHexadecimalId() {
		// The id is unboxed, e.g. 255 gives "ff".
		return Long.toHexString(id);
	}

	public Long getId() {
		return id;
	}

	/**
	 * A null or empty identifier is derived from id on first read and stored, so later reads
	 * return the same value; with a null id that stored value is a random UUID.
	 */
	public String getIdentifier() {
		if (TextUtils.isEmpty(identifier)) {
			identifier = Entity.generateIdentifier(id);
		}
		return identifier;
	}

	public String getImages() {
		return images;
	}

	public long getModificationDate() {
		return modificationDate;
	}

	public boolean getPinned() {
		return pinned;
	}

	public int getPosition() {
		return position;
	}

	public byte[] getStyles() {
		return styles;
	}

	public String getText() {
		return text;
	}

	public int getTheme() {
		return theme;
	}

	public boolean getTrashed() {
		return trashed;
	}

	public int getTypography() {
		return typography;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Empty means text is null, empty or only whitespace as String.trim sees it, and images is
	 * null or empty; e.g. text "  " with no images is empty, but with images "a.png" it is not.
	 */
	public boolean isEmpty() {
		if (TextUtils.isEmpty(text)) {
			return TextUtils.isEmpty(images);
		} else {
			return TextUtils.isEmpty(text.trim()) && TextUtils.isEmpty(images);
		}
	}

	public boolean isPinned() {
		return pinned;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public NoteEntity setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	public NoteEntity setCreationDate(long creationDate) {
		this.creationDate = creationDate;
		return this;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setEntityTag(String entityTag) {
		this.entityTag = entityTag;
	}

	public NoteEntity setFolderId(long folderId) {
		this.folderId = folderId;
		return this;
	}

	public NoteEntity setId(Long id) {
		this.id = id;
		return this;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public NoteEntity setImages(String images) {
		this.images = images;
		return this;
	}

	public NoteEntity setModificationDate(long modificationDate) {
		this.modificationDate = modificationDate;
		return this;
	}

	public NoteEntity setPinned(boolean pinned) {
		this.pinned = pinned;
		return this;
	}

	public NoteEntity setPosition(int position) {
		this.position = position;
		return this;
	}

	public NoteEntity setStyles(byte[] styles) {
		this.styles = styles;
		return this;
	}

	public NoteEntity setText(String text) {
		this.text = text;
		return this;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	public NoteEntity setTypography(int typography) {
		this.typography = typography;
		return this;
	}

	/**
	 * Joins the paths with ';' and deletes the final separator, giving the same format
	 * appendAttachment builds; an empty list yields "" rather than null.
	 */
	public NoteEntity setImages(List<String> list) {
		StringBuilder builder = new StringBuilder();
		for (String path : list) {
			builder.append(path).append(";");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		this.images = builder.toString();
		return this;
	}

	/**
	 * Takes every stored value as given, deriving neither dates nor identifier from id; starred,
	 * tags and theme keep their defaults.
	 */
	public NoteEntity(Long id, long folderId, long creationDate, long modificationDate, String identifier, String text,
			String images, String device, String entityTag, byte[] styles, boolean pinned, boolean trashed,
			boolean deleted, int typography) {
		this.id = id;
		this.folderId = folderId;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
		this.identifier = identifier;
		this.text = text;
		this.images = images;
		this.device = device;
		this.entityTag = entityTag;
		this.styles = styles;
		this.pinned = pinned;
		this.trashed = trashed;
		this.deleted = deleted;
		this.typography = typography;
	}

	public NoteEntity() {}

}
