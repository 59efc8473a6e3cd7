/*
 * Builds a signed request for a shop's unread message count ("msg.unreadcount.get", version 1.0)
 * and posts it through HttpRestClient. The constructor sets the handler and every parameter, so
 * the request can be sent at once.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取未读消息数量
 */
public class GetUnreadMessageRequest extends BaseRequest {

	// method
	private String mMethodName = "msg.unreadcount.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	/**
	 * The private no-argument constructor keeps callers from making a request without a handler
	 * and shop id.
	 */
	private GetUnreadMessageRequest() {};

	public GetUnreadMessageRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
