/*
 * Builds the first registration call, "account.register.step1", from a mobile number, check code
 * and password, then posts itself via HttpRestClient. The parameters and signature are fixed in
 * the constructor.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RegisterStep1Request extends BaseRequest {

	private String mMethodName = "account.register.step1";
	private String mMethodVersion = "1.0";

	private RegisterStep1Request() {
	}

	public RegisterStep1Request(AsyncHttpResponseHandler mResponseHandler,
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

		// The check code and password sit in mParams before this line, so both are covered by the
		// signature.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
