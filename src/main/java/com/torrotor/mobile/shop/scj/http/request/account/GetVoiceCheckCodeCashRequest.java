/*
 * Builds a signed "cash.voiceCheckCode.get" request keyed by a service point id instead of a
 * mobile number, and posts itself through HttpRestClient. All of its state is set in the
 * constructor.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetVoiceCheckCodeCashRequest extends BaseRequest {

	private String mMethodName = "cash.voiceCheckCode.get";
	private String mMethodVersion = "1.0";

	private GetVoiceCheckCodeCashRequest() {
	}

	public GetVoiceCheckCodeCashRequest(
			AsyncHttpResponseHandler mResponseHandler, String spId) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// The spId is added before signing so that the server can verify it as part of the signed
		// set. A null id is passed to put unchanged.
		mParams.put("spId", spId);
		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
