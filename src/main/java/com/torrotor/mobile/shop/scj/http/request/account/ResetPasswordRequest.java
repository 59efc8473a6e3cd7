/*
 * Builds a signed "account.password.reset" request from a mobile number, check code and new
 * password, then posts itself through HttpRestClient. It uses the same parameter set as
 * RegisterStep1Request but calls a different method.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class ResetPasswordRequest extends BaseRequest {

	private String mMethodName = "account.password.reset";
	private String mMethodVersion = "1.0";

	private ResetPasswordRequest() {
	}

	public ResetPasswordRequest(AsyncHttpResponseHandler mResponseHandler,
			String mobileNO, String checkCode, String password) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("mobileNO", mobileNO);
		mParams.put("checkCode", checkCode);
		mParams.put("password", password);
		// All three user fields are put before this line, so the server can verify them against
		// the signature.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
