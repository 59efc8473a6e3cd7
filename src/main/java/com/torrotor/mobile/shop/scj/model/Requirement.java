/*
 * Plain holder for a requirement summary: how many merchant programmes it has, a time, a title,
 * and a list of item strings.
 */
package com.torrotor.mobile.shop.scj.model;

import java.util.List;

public class Requirement {
    private int sellerProgramCount;// 商家方案数
    private String programTime;// 方案时间
    private String programTitle;
    private List<String> programItem;

    /**
     * Watch the order: the title comes before the time here, the reverse of the field order.
     */
    public Requirement(int sellerProgramCount, String programTitle,
            String programTime, List<String> programItem) {
        super();
        this.sellerProgramCount = sellerProgramCount;
        this.programTitle = programTitle;
        this.programTime = programTime;
        // The list is stored by reference, not copied, so later changes on either side are shared,
        // and null is accepted.
        this.programItem = programItem;
    }

    public int getSellerProgramCount() {
        return sellerProgramCount;
    }

    public void setSellerProgramCount(int sellerProgramCount) {
        this.sellerProgramCount = sellerProgramCount;
    }

    public String getProgramTime() {
        return programTime;
    }

    public void setProgramTime(String programTime) {
        this.programTime = programTime;
    }

    public List<String> getProgramItem() {
        return programItem;
    }

    public void setProgramItem(List<String> programItem) {
        this.programItem = programItem;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
    }
}
