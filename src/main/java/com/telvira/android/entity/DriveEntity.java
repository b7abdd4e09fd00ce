package com.telvira.android.entity;

/**
 * A WebDAV server the user added, or (unsaved) one of the built-in cloud drives. The password is
 * stored as entered.
 */
public class DriveEntity extends Entity {

	private Long id;
	private String identifier;
	private String name;
	private String url;
	private String account;
	private String password;
	private long creationDate;

	private boolean enabled;
	private boolean deletable;
	private int position = Integer.MAX_VALUE;

	/**
	 * The id and creation date are the current time; the identifier is derived from the id.
	 */
	public DriveEntity() {
		this.id = System.currentTimeMillis();
		this.creationDate = id;
		this.identifier = Entity.generateIdentifier(id);
	}

	public DriveEntity(String name) {
		this();
		this.name = name;
	}

	public DriveEntity(String name, boolean enabled) {
		this(name);
		this.enabled = enabled;
	}

	public DriveEntity(Long id, String identifier, String name, String url, String account, String password, long creationDate) {
		this.id = id;
		this.identifier = identifier;
		this.name = name;
		this.url = url;
		this.account = account;
		this.password = password;
		this.creationDate = creationDate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Active is the same flag as enabled: the server used for synchronizing. */
	public void setActive(boolean active) {
		this.enabled = active;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
