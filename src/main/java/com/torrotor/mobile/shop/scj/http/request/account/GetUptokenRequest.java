/*
 * Builds a signed "account.uptoken.get" request that carries only the common parameters, with no
 * caller data beyond the response handler. It then posts itself via HttpRestClient.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetUptokenRequest extends BaseRequest {

	private String mMethodName = "account.uptoken.get";
	private String mMethodVersion = "1.0";

	private GetUptokenRequest() {
	}

	public GetUptokenRequest(AsyncHttpResponseHandler mResponseHandler) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// The signature here covers only appKey, method, v and timestamp.
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
