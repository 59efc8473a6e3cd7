/*
 * Holds one transaction record exactly as passed to the constructor, with each field read and
 * replaced through its own accessor pair.
 */
package com.torrotor.mobile.shop.scj.model;

public class Transaction {
	private String transId;
	private String transSeq;
	/**
	 * The only int field; its codes are stored without validation.
	 */
	private int transType;
	private String spId;
	private String content;
	/**
	 * The amount is kept as text, so no parsing or rounding happens here and callers get the
	 * string unchanged.
	 */
	private String money;
	private String created;
	private String tradeCode;
	/**
	 * Stored and returned like every other field; this class does nothing else with it.
	 */
	private String secToken;

	/*
	 * transId：记录标识 transSeq: 流水号 transType：交易类型 spId：商家 content：交易内容描述
	 * money : 交易金额 created：交易时间 tradeCode：订单号 secToken：安全码
	 */
	public Transaction(String transId, String transSeq, int transType,
			String spId, String content, String money, String created,
			String tradeCode, String secToken) {
		// All nine arguments are stored in the order listed in the comment above, with no checks,
		// so null or empty values are kept as given.
		this.transId = transId;
		this.transSeq = transSeq;
		this.transType = transType;
		this.spId = spId;
		this.content = content;
		this.money = money;
		this.created = created;
		this.tradeCode = tradeCode;
		this.secToken = secToken;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransSeq() {
		return transSeq;
	}

	public void setTransSeq(String transSeq) {
		this.transSeq = transSeq;
	}

	public int getTransType() {
		return transType;
	}

	public void setTransType(int transType) {
		this.transType = transType;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getSecToken() {
		return secToken;
	}

	public void setSecToken(String secToken) {
		this.secToken = secToken;
	}
}
