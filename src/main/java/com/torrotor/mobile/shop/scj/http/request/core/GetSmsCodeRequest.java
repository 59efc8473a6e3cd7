/*
 * Builds a signed request for an SMS verification code ("sms.code.get", version 1.0) tied to a
 * shop id and posts it through HttpRestClient. The handler and parameters are all set in the
 * constructor.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取验证码
 */
public class GetSmsCodeRequest extends BaseRequest {

	// method
	private String mMethodName = "sms.code.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	private GetSmsCodeRequest() {};

	public GetSmsCodeRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		// This is the last put, so the signing input already holds the shop id, method, version
		// and timestamp.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
