/*
 * Builds a signed request for shop information ("sp.info.get", version 1.0) from a shop id and
 * posts it through HttpRestClient. The constructor sets the handler and all parameters, so the
 * request is complete before sendResquest.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取商家信息
 */
public class GetShopInfoRequest extends BaseRequest {

	// method
	private String mMethodName = "sp.info.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	private GetShopInfoRequest() {};

	public GetShopInfoRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		// Signing follows every other put, so all of them are in the map it signs.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
