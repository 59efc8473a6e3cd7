/*
 * Plain holder for one brand's id, key, code and name, filled field by field through setters.
 * brandId has a setter but no getter here, so it can be stored but not read back through this
 * class.
 */
package com.torrotor.mobile.shop.scj.model;

/**
 * A car brand of T_B_BRAND.
 */
public class CarBrand {

	private String brandId;
	private String brandKey;
	private String brandCD;
	private String brandName;

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandKey() {
		return brandKey;
	}

	public void setBrandKey(String brandKey) {
		this.brandKey = brandKey;
	}

	public String getBrandCD() {
		return brandCD;
	}

	public void setBrandCD(String brandCD) {
		this.brandCD = brandCD;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
}
