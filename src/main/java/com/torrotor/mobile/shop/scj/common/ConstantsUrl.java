package com.torrotor.mobile.shop.scj.common;

/**
 * Server addresses the app starts with; SettingIPActivity's prefs and the "upload" pref override
 * them.
 */
public class ConstantsUrl {

	public static final String SERVER = "http://server.example";

	public static final String ROUTER = "/router";

	public static final String UPLOAD_URL = "https://up.qiniu.com";

	public static final String MAIN_PAGE_AD_BANNER = "banner.html";
}
