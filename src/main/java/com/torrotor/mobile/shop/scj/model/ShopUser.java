/*
 * Holds a shop's profile: its name, ids, cover image and that image's host, review status, score,
 * location and city. It also turns the numeric review status into a display label.
 */
package com.torrotor.mobile.shop.scj.model;

public class ShopUser {
    private String spNm;// 店铺名称
    private String spId;
    private String uid;
    private String cover;// 封面
    private int spStatus;// 0等待审核，1认证商家，其他未通过审核
    private String score;
    private String picHost;// cover值的host
    private String lat;
    /**
     * Coordinates are kept as strings; nothing here parses them or checks their range.
     */
    private String lng;
    private String cityId;

    public ShopUser() {

    }

    /**
     * Arguments come in a different order from the fields: spStatus and picHost precede cover, and
     * score comes last.
     */
    public ShopUser(String spNm, String spId, String uid,
            int spStatus, String picHost, String cover, String lat, String lng, String cityId,
            String score) {
        super();
        this.spNm = spNm;
        this.spId = spId;
        this.uid = uid;
        this.spStatus = spStatus;
        this.picHost = picHost;
        this.cover = cover;
        this.lat = lat;
        this.lng = lng;
        this.cityId = cityId;
        this.score = score;
    }

    public String getSpNm() {
        return spNm;
    }

    public void setSpNm(String spNm) {
        this.spNm = spNm;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSpStatus() {
        return spStatus;
    }

    public void setSpStatus(int spStatus) {
        this.spStatus = spStatus;
    }

    public String getPicHost() {
        return picHost;
    }

    public void setPicHost(String picHost) {
        this.picHost = picHost;
    }

    public String getSpStateNM() {
        // Checks 0, then 1; every other int, such as 2 or -1, gets the third label, so any new
        // status code would show as not approved.
        return spStatus == 0 ? "等待审核"
                : (spStatus == 1 ? "认证商家" : "未通过审核");
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    @Override
    public String toString() {
        // Leaves out cover, score, lat, lng and cityId.
        return "ShopUser:" + spNm + "--" + spId + "--" + uid + "--" + spStatus
                + "--" + picHost;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
