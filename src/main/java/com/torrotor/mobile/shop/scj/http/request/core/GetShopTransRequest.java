/*
 * Builds a signed request for the shop's transactions ("sp.trans.get", version 1.0), filtered by
 * shop id, a created value and a sort code, and posts it through HttpRestClient. The constructor
 * sets the handler and all parameters.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取商家交易信息
 */
public class GetShopTransRequest extends BaseRequest {

	// method
	private String mMethodName = "sp.trans.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	private GetShopTransRequest() {};

	public GetShopTransRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId, String created, int sort) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("created", created);
		// The int sort is turned into text to match the string values put for every other
		// parameter, so 2 becomes "2".
		mParams.put("sort", sort + "");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
