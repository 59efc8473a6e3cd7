/*
 * Describes one requirement unit: two code fields, a remark, a title, an id and up to three
 * images. Each image exists twice, once as a string field and once as an Android Uri. The
 * @JSONField(serialize = false) marks keep the Uri fields out of fastjson output, so only the
 * string form is written when the object is serialized. The Uri fields are set only through their
 * setters, since neither constructor touches them.
 */
package com.torrotor.mobile.shop.scj.model;

import android.net.Uri;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 构建需求单元。
 */
public class RequireItem {
    private String bstCd;
    private String sstCd;
    private String img1;
    private String img2;
    private String img3;
    private String remark;
    private String itemNm;// 主题
    private String reqItemId;// 需求单元ID
    @JSONField(serialize = false)
    private Uri imgURI1;
    @JSONField(serialize = false)
    private Uri imgURI2;
    @JSONField(serialize = false)
    private Uri imgURI3;

    /**
     * Leaves every field null; values are filled in later through the setters.
     */
    public RequireItem() {

    }

    /**
     * Argument order differs from field order: remark comes before the three image strings.
     */
    public RequireItem(String bstCd, String sstCd, String remark,
            String img1, String img2, String img3, String itemNm,
            String reqItemId) {
        super();
        this.bstCd = bstCd;
        this.sstCd = sstCd;
        this.remark = remark;
        this.img1 = img1;
        this.img2 = img2;
        this.img3 = img3;
        this.itemNm = itemNm;
        this.reqItemId = reqItemId;
    }

    public String getBstCd() {
        return bstCd;
    }

    public void setBstCd(String bstCd) {
        this.bstCd = bstCd;
    }

    public String getSstCd() {
        return sstCd;
    }

    public void setSstCd(String sstCd) {
        this.sstCd = sstCd;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public String getImg3() {
        return img3;
    }

    public void setImg3(String img3) {
        this.img3 = img3;
    }

    public String getItemNm() {
        return itemNm;
    }

    public void setItemNm(String itemNm) {
        this.itemNm = itemNm;
    }

    /**
     * Nothing here links imgURI1 to img1; keeping each Uri and its string in step is up to the
     * caller.
     */
    public Uri getImgURI1() {
        return imgURI1;
    }

    public void setImgURI1(Uri imgURI1) {
        this.imgURI1 = imgURI1;
    }

    public Uri getImgURI2() {
        return imgURI2;
    }

    public void setImgURI2(Uri imgURI2) {
        this.imgURI2 = imgURI2;
    }

    public Uri getImgURI3() {
        return imgURI3;
    }

    public void setImgURI3(Uri imgURI3) {
        this.imgURI3 = imgURI3;
    }

    public String getReqItemId() {
        return reqItemId;
    }

    public void setReqItemId(String reqItemId) {
        this.reqItemId = reqItemId;
    }
}
