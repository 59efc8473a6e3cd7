/*
 * Holds the details of one order as strings plus an int status, all set by the constructor. The
 * creation time is stored raw and formatted only on the way out. getCreated passes it through
 * DataUtils.getShortDateTimeYMDDot on every call, while getCreatedParam returns the stored text
 * unchanged, so code that needs the original value must use the latter.
 */
package com.torrotor.mobile.shop.scj.model;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

public class OrderInfo {

	private String tradeCode;// 订单号
	private String planId;// 方案ID
	private String reqId;// 需求ID
	private String brandNm;// 品牌名称
	private String seriesNm;// 系列名称
	private String modelNm;// 型号名称
	private String modelId;// 型号ID

	private String created;// 下单时间
	private String serviceTime;// 服务时间
	private String reqNm;// 需求名称
	/**
	 * A plain int with no range check; whatever value is passed in is stored.
	 */
	private int orderStatus;// 订单状态
	private String totalFee;// 支付费用

	public OrderInfo(String tradeCode, String planId, String reqId,
			String brandNm, String seriesNm, String modelNm, String modelId,
			String created, String serviceTime, String reqNm, int orderStatus,
			String totalFee) {
		super();
		this.tradeCode = tradeCode;
		this.planId = planId;
		this.reqId = reqId;
		this.brandNm = brandNm;
		this.seriesNm = seriesNm;
		this.modelNm = modelNm;
		this.modelId = modelId;
		this.created = created;
		this.serviceTime = serviceTime;
		this.reqNm = reqNm;
		this.orderStatus = orderStatus;
		this.totalFee = totalFee;
	}

	public String getTradeCode() {
		return tradeCode;
	}

	public void setTradeCode(String tradeCode) {
		this.tradeCode = tradeCode;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getBrandNm() {
		return brandNm;
	}

	public void setBrandNm(String brandNm) {
		this.brandNm = brandNm;
	}

	public String getSeriesNm() {
		return seriesNm;
	}

	public void setSeriesNm(String seriesNm) {
		this.seriesNm = seriesNm;
	}

	public String getModelNm() {
		return modelNm;
	}

	public void setModelNm(String modelNm) {
		this.modelNm = modelNm;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	
	// 原始的下单时间，未格式化
	public String getCreatedParam() {
		return created;
	}

	public String getCreated() {
		// Formats on every call rather than once, so a new value from setCreated shows up
		// immediately; null or malformed input is left entirely to DataUtils.
		return DataUtils.getShortDateTimeYMDDot(created);
	}
	
	public void setCreated(String created) {
		this.created = created;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}

	public String getReqNm() {
		return reqNm;
	}

	public void setReqNm(String reqNm) {
		this.reqNm = reqNm;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	/**
	 * The parameter is named selectStatus, but it simply replaces orderStatus.
	 */
	public void setOrderStatus(int selectStatus) {
		this.orderStatus = selectStatus;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

	@Override
	public String toString() {
		// Prints the raw created string rather than the formatted one, and leaves out totalFee.
		String s = "tradeCode=" + tradeCode + ";planId=" + planId + ";reqId="
				+ reqId + ";brandNm=" + brandNm + ";seriesNm=" + seriesNm
				+ ";modelNm=" + modelNm + ";modelId=" + modelId + ";created="
				+ created + ";serviceTime=" + serviceTime + ";reqNm=" + reqNm
				+ ";OrderStatus=" + orderStatus;
		return s;
	}
}
