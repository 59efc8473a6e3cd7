package com.torrotor.mobile.shop.scj.chat;

import com.easemob.chat.EMContact;

/**
 * A chat contact with the letter it is listed under.
 */
public class User extends EMContact {

	private String header;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
