/*
 * Holds one review as plain fields and moves between components as a Parcelable. writeToParcel
 * writes the seven fields in declaration order, and CREATOR reads them back in that order into the
 * full constructor, so the two must change together. The no-argument constructor leaves every
 * field null or 0, to be filled through setters.
 */
package com.torrotor.mobile.shop.scj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's review of an order, with the shop's reply.
 */
public class Comment implements Parcelable {

	private String tradeCode;
	private String title;
	private String content;
	/**
	 * Written with writeInt, the one non-string field; its place between content and nick must
	 * match on both sides.
	 */
	private int score;
	private String nick;
	private String created;
	private String reply;

	public Comment() {
	}

	public Comment(String tradeCode, String title, String content, int score, String nick, String created,
			String reply) {
		this.tradeCode = tradeCode;
		this.title = title;
		this.content = content;
		this.score = score;
		this.nick = nick;
		this.created = created;
		this.reply = reply;
	}

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: tradeCode, title, content, score, nick, created, reply, matching the
		// constructor's parameters that createFromParcel fills.
		dest.writeString(tradeCode);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeInt(score);
		dest.writeString(nick);
		dest.writeString(created);
		dest.writeString(reply);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so each read takes the next value in the
			// order writeToParcel wrote them.
			return new Comment(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
					in.readString(), in.readString());
		}

		@Override
		public Comment[] newArray(int size) {
			// Returns an array of nulls for the framework to fill.
			return new Comment[size];
		}
	};
}
