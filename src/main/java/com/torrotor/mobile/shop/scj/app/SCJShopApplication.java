/*
 * Keeps the shop's state in two places. Fields last only as long as the process: session id,
 * ShopUser, background and message flags, and the contact map. SharedPreferences entries go
 * through PrefUtils: auth code, stored login reply, token expiry, and upload and push tokens.
 * onCreate publishes the instance for the static getInstance, which HttpRestClient uses as its
 * Context. Being logged on is judged by the stored reply but being running by the in-memory user,
 * so isLogon can be true while getShopUser returns null.
 */
package com.torrotor.mobile.shop.scj.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torrotor.mobile.shop.scj.chat.User;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.model.ShopUser;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in shop: the session, the auth code and the ShopUser from the last login reply
 * (kept in the prefs under SHOP_USER so a later start can restore it), the upload token, the push
 * token and the message flags.
 */
public class SCJShopApplication extends Application {

	/**
	 * Pref key under which the whole login reply is kept as JSON text; isLogon tests only whether
	 * it is non-empty.
	 */
	private static final String SHOP_USER = "com.torrotor.mobile.shop.scj.shop_user";

	private static SCJShopApplication instance;

	public static float appDensity = 1;
	public static int screenWidth;

	private String mSessionId;
	private ShopUser mUser;
	private boolean mAppBackground;
	private boolean mHasNewMessage;
	private boolean mHasSysMessage;
	private boolean mHasAppMessage;
	private int mMessageType;
	private String mMsgContentString;
	private Map<String, User> mContactList = new HashMap<String, User>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SCJShopApplication getInstance() {
		return instance;
	}

	public Context getAppContext() {
		return getApplicationContext();
	}

	public String getAppVerName() {
		try {
			// Returns "" when the package lookup fails, which makes the user agent read "scj-shop/
			// (type)".
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public void createHttpUserLoginAgent(String loginType) {
		// Example: version 2.1 with loginType "pwd" gives the user agent "scj-shop/2.1 (pwd)",
		// sent on every later request of the shared client.
		HttpRestClient.setUserAgent("scj-shop/" + getAppVerName() + " (" + loginType + ")");
	}

	/**
	 * Reads a login reply: sessionId, authCode and the shop's fields. False when the reply lacks
	 * them; the reply is stored so the shop is known again after a restart.
	 */
	public boolean loginWriteUserInfo(JSONObject response) {
		try {
			// Required fields go through getString and getInt, which throw JSONException when a
			// field is missing; the others use optString and fall back to "". A throw partway can
			// leave the session id and auth code set while mUser and the stored reply keep their
			// old values.
			mSessionId = response.getString("sessionId");
			PrefUtils.writeString(this, "auth_code", response.getString("authCode"));
			mUser = new ShopUser(response.getString("spNm"), response.getString("spId"),
					response.getString("uid"), response.getInt("spStatus"),
					response.getString("picHost"), response.optString("cover"),
					response.optString("lat"), response.optString("lng"),
					response.optString("cityId"), response.optString("score"));
			// The reply is stored only after every required field has parsed.
			PrefUtils.writeString(this, SHOP_USER, response.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Clears memory only; the stored reply and auth code stay in the prefs, so isLogon still
	 * returns true.
	 */
	public void clearAppUserInfoCache() {
		mSessionId = null;
		mUser = null;
	}

	public boolean isLogon() {
		return !TextUtils.isEmpty(PrefUtils.getString(this, SHOP_USER, ""));
	}

	public String getSessionId() {
		// Never returns null; before a login or after clearing, it is "".
		return mSessionId == null ? "" : mSessionId;
	}

	public String getAuthCode() {
		// The auth code is given out only while a stored login reply exists.
		return isLogon() ? PrefUtils.getString(this, "auth_code", "") : "";
	}

	public ShopUser getShopUser() {
		return mUser;
	}

	public long getTokenExpire() {
		return PrefUtils.getLong(this, "expire", 0);
	}

	public String getUploadToken() {
		return PrefUtils.getString(this, "upload_token", "");
	}

	public String getPushToken() {
		return PrefUtils.getString(this, "push_token", "");
	}

	public void setPushToken(String pushToken) {
		PrefUtils.writeString(this, "push_token", pushToken);
	}

	public String getUserName() {
		// The chat user name is the shop's uid, or "" with no user loaded.
		return mUser == null ? "" : mUser.getUid();
	}

	public boolean isAppBackground() {
		return mAppBackground;
	}

	public void setAppBackground(boolean appBackground) {
		mAppBackground = appBackground;
	}

	public boolean isAppRunning() {
		return mUser != null;
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		mHasNewMessage = hasNewMessage;
	}

	public boolean isHasSysMessage() {
		return mHasSysMessage;
	}

	public void setHasSysMessage(boolean hasSysMessage) {
		mHasSysMessage = hasSysMessage;
	}

	public void setHasAppMessage(boolean hasAppMessage) {
		mHasAppMessage = hasAppMessage;
	}

	public void setMessageType(int messageType) {
		mMessageType = messageType;
	}

	public void setMsgContentString(String msgContentString) {
		mMsgContentString = msgContentString;
	}

	public Map<String, User> getContactList() {
		return mContactList;
	}

	/**
	 * getContactList hands out this map itself, not a copy, so callers that change it change the
	 * application's contacts.
	 */
	public void setContactList(Map<String, User> contactList) {
		mContactList = contactList;
	}
}
