/*
 * Sends a signed "service.code.check" call, at version 1.1, with an order service code and an
 * spId; no sessionId is included. The handler and all parameters are set in the constructor, so
 * sendResquest can be called at once.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 校验服务码
 * 
 */
public class CheckServiceCodeRequest extends BaseRequest {

	private String mMethodName = "service.code.check";
	private String mMethodVersion = "1.1";

	private CheckServiceCodeRequest() {
		super();
	}

	public CheckServiceCodeRequest(AsyncHttpResponseHandler responseHandler, String orderServiceCode, String spId) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("orderServiceCode", orderServiceCode);
		mParams.put("spId", spId);
		// Sign is the final entry, so both payload fields fall inside it.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
