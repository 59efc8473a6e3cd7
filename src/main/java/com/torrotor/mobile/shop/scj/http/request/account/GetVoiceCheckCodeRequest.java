/*
 * Builds a signed "account.voiceCheckCode.get" request for a mobile number and posts itself via
 * HttpRestClient. Apart from the method name, its parameters match GetCheckCodeRequest.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetVoiceCheckCodeRequest extends BaseRequest {

	private String mMethodName = "account.voiceCheckCode.get";
	private String mMethodVersion = "1.0";

	private GetVoiceCheckCodeRequest() {
	}

	public GetVoiceCheckCodeRequest(AsyncHttpResponseHandler mResponseHandler,
			String mobileNO) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("mobileNO", mobileNO);
		// Signs appKey, method, v, timestamp and mobileNO. Any later change to mParams would have
		// to be followed by a fresh signature.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
