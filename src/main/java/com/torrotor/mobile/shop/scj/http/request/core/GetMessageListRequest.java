/*
 * Sends a signed "msg.list.get" call for an spId with created, sort and msgType values and without
 * a sessionId. The handler and parameters are set in the constructor, and sendResquest posts this
 * object.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取消息列表
 * 
 */
public class GetMessageListRequest extends BaseRequest {

	private String mMethodName = "msg.list.get";
	private String mMethodVersion = "1.0";

	private GetMessageListRequest() {
		super();
	}

	public GetMessageListRequest(AsyncHttpResponseHandler responseHandler, String spId, String created, int sort,
			int msgType) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("spId", spId);
		mParams.put("created", created);
		// The int arguments are turned into strings by concatenation before being signed; for
		// example, sort 1 becomes "1" and msgType 0 becomes "0".
		mParams.put("sort", sort + "");
		mParams.put("msgType", msgType + "");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
