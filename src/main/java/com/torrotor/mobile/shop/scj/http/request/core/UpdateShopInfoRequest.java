/*
 * Builds a signed request that updates a shop's profile: name, region, street address,
 * coordinates, phone, opening and closing times, supported car brands and the fields named
 * supportBsts, cover and envpic. Unlike the session-bound requests, it sends no sessionId and sets
 * its handler in the constructor, so sendResquest can follow construction directly.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import android.text.TextUtils;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 更新商铺信息
 */
public class UpdateShopInfoRequest extends BaseRequest {

	private String mMethodName = "sp.info.update";
	private String mMethodVersion = "1.0";

	private UpdateShopInfoRequest() {
	}

	public UpdateShopInfoRequest(
			AsyncHttpResponseHandler responseHandler, String spId, String spNm,
			String province, String city, String area, String spAddr, String lng,
			String lat, String phone, String stTime, String etTime,
			String supportCarBrand, String supportBsts, String cover,
			String envpic) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("spNm", spNm);
		mParams.put("province", province);
		mParams.put("city", city);
		mParams.put("area", area);
		mParams.put("spAddr", spAddr);
		mParams.put("lat", lat);
		mParams.put("lng", lng);
		mParams.put("phone", phone);
		mParams.put("stTime", stTime);
		mParams.put("etTime", etTime);
		mParams.put("supportCarBrand", supportCarBrand);
		mParams.put("supportBsts", supportBsts);
		mParams.put("cover", cover);
		// TextUtils.isEmpty is true for null or "", so in that case the envPic key is left out of
		// the request and the signature below is computed without it; every other field is put
		// unconditionally.
		if (!TextUtils.isEmpty(envpic)) {
			mParams.put("envPic", envpic);
		}
		// Placed after the optional envPic put so the signature matches exactly the keys that are
		// sent.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
