/*
 * Builds a signed "account.autoLogin" call that carries an auth code instead of a password, and
 * posts itself through HttpRestClient. The handler and all parameters are fixed in the
 * constructor.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class AutoLoginRequest extends BaseRequest {

	private String mMethodName = "account.autoLogin";
	private String mMethodVersion = "1.0";

	private AutoLoginRequest() {
	}

	public AutoLoginRequest(AsyncHttpResponseHandler mResponseHandler,
			String authCode) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// The auth code is put before sign so that it is part of the signed parameter set. A null
		// or empty code is passed through unchanged.
		mParams.put("authCode", authCode);
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
