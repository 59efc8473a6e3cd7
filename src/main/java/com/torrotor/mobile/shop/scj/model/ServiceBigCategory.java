package com.torrotor.mobile.shop.scj.model;

/**
 * A service category of T_S_BST: its code (BST_CD) and name (BST_NM).
 */
public class ServiceBigCategory {

	private String id;
	private String name;

	public ServiceBigCategory(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
