/* Feedback SDK replacement: the conversation and the user info are kept in this app's own prefs. */
package com.umeng.fb.model;

public class Reply {

	public String type;
	public long created_at;
	public String content;
	public boolean sent;

	public Reply(String type, long createdAt, String content, boolean sent) {
		this.type = type;
		this.created_at = createdAt;
		this.content = content;
		this.sent = sent;
	}
}
