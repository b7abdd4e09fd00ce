/*
 * Data holder for a note template: an id, name, text, description, a style byte array and an
 * ordering value. These are set through the full constructor or through setters. An expanded flag
 * is kept apart from them and the constructor does not set it.
 */
package com.telvira.android.entity;

/**
 * A note template: text plus the same Parcel style blob a note keeps.
 */
public class TemplateEntity extends Entity {

	private Long id;
	private String name;
	private String text;
	private String description;
	/**
	 * The array is stored and returned as is, so changing the returned bytes changes the entity.
	 */
	private byte[] styles;
	private int ordered;

	/**
	 * This flag is not a constructor argument, so it is false until setExpanded is called.
	 */
	private boolean expanded;

	public TemplateEntity() {}

	public TemplateEntity(Long id, String name, String text, String description, byte[] styles, int ordered) {
		this.id = id;
		this.name = name;
		this.text = text;
		this.description = description;
		this.styles = styles;
		this.ordered = ordered;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getStyles() {
		return styles;
	}

	public void setStyles(byte[] styles) {
		this.styles = styles;
	}

	public int getOrdered() {
		return ordered;
	}

	public void setOrdered(int ordered) {
		this.ordered = ordered;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
