/*
 * Plain holder for an order summary: a trade code, an image, an int status, p2, a creation time
 * and a title, all stored as given with no checks.
 */
package com.torrotor.mobile.shop.scj.model;

public class Order {
	private String tradeCode;
	private String img;
	private int status;
	private String p2;
	private String created;
	/**
	 * The constructor parameter is named title, but the field and its accessors use the spelling
	 * tilte.
	 */
	private String tilte;

	public Order(String tradeCode, String img, int status, String p2,
			String created, String title) {
		this.tradeCode = tradeCode;
		this.img = img;
		this.status = status;
		this.p2 = p2;
		this.created = created;
		this.tilte = title;
	}

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getP2() {
		return p2;
	}

	public void setP2(String p2) {
		this.p2 = p2;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
	
	public String getTilte() {
		return tilte;
	}
	
	public void setTilte(String title) {
		this.tilte = title;
	}

	@Override
	public String toString() {
		// Each label is joined directly to the previous value with no separator, e.g. tradeCode
		// "A1" and img "x.png" give "tradeCode-A1img-x.png…".
		return "tradeCode-" + this.tradeCode + "img-" + this.img + "status-"
				+ this.status + "p2-" + this.p2 + "created-" + this.created
				+ "title-" + this.tilte;
	}
}
