package com.easemob.chat;

/**
 * Chat SDK replacement: a contact, known by its user name.
 */
public class EMContact {

	protected String username;
	protected String nick;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick == null ? username : nick;
	}
}
