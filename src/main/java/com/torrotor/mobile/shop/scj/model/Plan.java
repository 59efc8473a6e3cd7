/*
 * Holds one plan's data for display: ids, the vehicle brand, series and model, the request name,
 * service time, selection status, distance and total fee, all set through the constructor or the
 * setters. The creation time is stored as given, with getCreated returning it reformatted through
 * DataUtils and getCreatedParam returning the raw value.
 */
package com.torrotor.mobile.shop.scj.model;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

public class Plan {

	private String planId;
	private String reqId;
	private String brandNm;
	private String seriesNm;
	private String modelNm;
	private String modelId;
	private String created;
	private String serviceTime;
	private String reqNm;
	/**
	 * Kept as an int, unlike the other fields, which are all held as strings.
	 */
	private int selectStatus;
	private String dis;	//距离
	private String totalFee;

	/**
	 * Arguments are assigned in the same order as the fields are declared, so callers must pass
	 * them in exactly that order.
	 */
	public Plan(String planId, String reqId, String brandNm, String seriesNm, 
			String modelNm, String modelId, String created, String serviceTime, 
			String reqNm, int selectStatus, String dis, String totalFee) {
		super();
		this.planId = planId;
		this.reqId = reqId;
		this.brandNm = brandNm;
		this.seriesNm = seriesNm;
		this.modelNm = modelNm;
		this.modelId = modelId;
		this.created = created;
		this.serviceTime = serviceTime;
		this.reqNm = reqNm;
		this.selectStatus = selectStatus;
		this.dis = dis;
		this.totalFee = totalFee;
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
	public String getCreated() {
		// Formats on every call and never changes the stored value, so setCreated expects the raw
		// form.
		return DataUtils.getShortDateTimeYMDDot(created);
	}
	/**
	 * Returns created exactly as stored, for use where the unformatted value is needed.
	 */
	public String getCreatedParam() {
		return created;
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
	public int getSelectStatus() {
		return selectStatus;
	}
	public void setSelectStatus(int selectStatus) {
		this.selectStatus = selectStatus;
	}
	public String getDis() {
		return dis;
	}
	public void setDis(String dis) {
		this.dis = dis;
	}
	public String getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}
	@Override
	public String toString() {
		String s = "planId=" + planId + ";reqId=" + reqId + ";brandNm=" + brandNm + ";seriesNm=" + seriesNm +
				";modelNm=" + modelNm + ";modelId=" + modelId + ";created=" + created + ";serviceTime=" + serviceTime +
				";reqNm=" + reqNm + ";selectStatus=" + selectStatus;
		return s;
	}

}
