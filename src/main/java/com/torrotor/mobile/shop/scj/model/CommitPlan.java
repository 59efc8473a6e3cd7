/*
 * Holds one plan a merchant submits against a requirement item, with every value kept as a string.
 */
package com.torrotor.mobile.shop.scj.model;

public class CommitPlan {
    private String fee;// 商家出价
    private String planNm;// 方案名称
    private String remark;// 方案描述
    private String reqItemId;// 需求项ID
    
    public CommitPlan(String fee, String planNm, String remark, String reqItemId) {
		super();
		// Both constructors assign through the setters, so any logic later added to a setter also
		// runs at construction.
		setFee(fee);
		setPlanNm(planNm);
		setRemark(remark);
		setReqItemId(reqItemId);
	}
    

    /**
     * This form never sets planNm, leaving it null.
     */
    public CommitPlan(String fee, String remark, String reqItemId) {
		super();
		setFee(fee);
		setRemark(remark);
		setReqItemId(reqItemId);
	}


	public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getPlanNm() {
        return planNm;
    }

    public void setPlanNm(String planNm) {
        this.planNm = planNm;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReqItemId() {
        return reqItemId;
    }

    public void setReqItemId(String reqItemId) {
        this.reqItemId = reqItemId;
    }
    
}
