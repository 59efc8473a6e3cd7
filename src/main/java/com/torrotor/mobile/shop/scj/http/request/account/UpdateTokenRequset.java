/*
 * Sends a signed "account.token.update" call carrying the given token and a fixed deviceType under
 * the current session. Unlike the account requests that have setResponseHandler, this one takes
 * its handler in the constructor, so the object is ready for sendResquest right after it is built.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 更新token
 *
 */
public class UpdateTokenRequset extends BaseRequest {

	private String mMethodName = "account.token.update";
	private String mMethodVersion = "1.0";

	private UpdateTokenRequset() {
		super();
	}

	public UpdateTokenRequset(SCJShopApplication app, AsyncHttpResponseHandler responseHandler, String token) {
		this();
		this.mResponseHandler = responseHandler;
		
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("token", token);
		mParams.put("deviceType", "2");
		// Signed last so that token and deviceType are both covered by the signature.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
