/*
 * Builds a signed "vip.channel.get" call for one spId and posts it through HttpRestClient. Unlike
 * the bind and QR-check requests, it sends no session id, takes its handler in the constructor,
 * and has no retry path.
 */
package com.torrotor.mobile.shop.scj.http.request.vip;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetVipChannelRequest extends BaseRequest {
	private String mMethodName = "vip.channel.get";
	private String mMethodVersion = "1.0";

	private GetVipChannelRequest() {
		super();
	}

	public GetVipChannelRequest(AsyncHttpResponseHandler responseHandler, String spId) {
		this();
		this.mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		// Signed last, so spId and the timestamp are both included in the signature.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
