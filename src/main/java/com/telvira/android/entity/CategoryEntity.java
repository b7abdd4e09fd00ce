/*
 * Holds one category of folders or tags: id, sort key, colour, type, expanded flag and name, with
 * the @Expose fields making up its serialised form and position kept only in memory. Assigning an
 * id through the one-argument constructor or setId also resets the sort key to that id, so those
 * categories sort by id until setOrdered overrides it.
 */
package com.telvira.android.entity;

import com.google.gson.annotations.Expose;

public class CategoryEntity extends Entity {

	@Expose
	private int color = DEFAULT_CATEGORY_COLOR;
	@Expose
	private int type;
	@Expose
	private boolean expanded;
	@Expose
	private String name;
	@Expose
	private Long id;
	@Expose
	private long ordered;

	private int position = Integer.MAX_VALUE;

	/**
	 * The id must be non-null here, since it is unboxed into ordered.
	 */
	public CategoryEntity(Long id) {
		this.id = id;
		this.ordered = id;
	}

	public int getColor() {
		return color;
	}

	/** A category stored without a colour shows the default one. */
	public int obtainColor() {
		return 0 == color ? DEFAULT_CATEGORY_COLOR : color;
	}

	public boolean isTags() {
		return isTag();
	}

	public boolean getExpanded() {
		return expanded;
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

	public int getPosition() {
		return position;
	}

	public int getType() {
		return type;
	}

	/**
	 * The boxed id is unboxed for the comparison, so a null id throws NullPointerException instead
	 * of returning false.
	 */
	public boolean isDefault() {
		return DEFAULT_CATEGORY_ID == id;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isTag() {
		return TYPE_TAG == type;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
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

	public void setPosition(int position) {
		this.position = position;
	}

	public void setType(int type) {
		this.type = type;
	}

	public CategoryEntity() {}
	
	/**
	 * Unlike the one-argument constructor and setId, ordered is taken as given and a null id is
	 * accepted.
	 */
	public CategoryEntity(Long id, long ordered, int color, int type, boolean expanded, String name) {
		this.id = id;
		this.ordered = ordered;
		this.color = color;
		this.type = type;
		this.expanded = expanded;
		this.name = name;
	}

}
