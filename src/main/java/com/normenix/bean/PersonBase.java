package com.normenix.bean;

import java.io.Serializable;

/**
 * What is kept of every user: id, username, full name, email, euid, group, salt,
 * whether the user is active and whether it is an alias for several addresses.
 */
public class PersonBase implements Serializable
{
	private int id;
	private String username;
	private String fullname;
	private String email;
	private String euid;
	private String group;
	private String salt;
	/**
	 * New users are active unless set otherwise.
	 */
	private boolean active = true;
	private boolean alias;

	public PersonBase()
	{
	}

	public PersonBase(String username)
	{
		this.username = username;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getFullname() { return fullname; }
	public void setFullname(String fullname) { this.fullname = fullname; }
	public String getEmail() { return email; }
	public String getEuid() { return euid; }
	public void setEuid(String euid) { this.euid = euid; }
	public String getGroup() { return group; }
	public void setGroup(String group) { this.group = group; }
	public String getSalt() { return salt; }
	public void setSalt(String salt) { this.salt = salt; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isAlias() { return alias; }

	/** An address list (several addresses separated by ';' or ',') makes the user an alias. */
	public void setEmail(String email)
	{
		this.email = email;
		// Recomputed on every setEmail, so a single address clears a flag set earlier by setAlias.
		alias = email != null && (email.indexOf(';') != -1 || email.indexOf(',') != -1);
	}

	public void setAlias()
	{
		alias = true;
	}

	/** The full name, or the username where there is none. */
	public String getDisplay()
	{
		// A full name of only blanks also falls back to the username.
		return fullname == null || fullname.trim().length() == 0 ? username : fullname;
	}

	/** The display name followed by the username in brackets. */
	public String getDisplay2()
	{
		// With full name "A. Name" and username "user1": "A. Name (user1)"; without a full name:
		// "user1 (user1)".
		return new StringBuffer(getDisplay()).append(' ').append('(').append(username).append(')').toString();
	}
}
