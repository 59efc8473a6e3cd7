/*
 * Sends a signed "cash.list.get" call for an spId without a sessionId, passing the created and
 * sort strings through unchanged. The constructor stores the handler and builds the parameters, so
 * sendResquest can follow directly.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取现金账单明细
 * 
 */
public class GetCashListRequest extends BaseRequest {

	private String mMethodName = "cash.list.get";
	private String mMethodVersion = "1.0";

	private GetCashListRequest() {
		super();
	}

	public GetCashListRequest(AsyncHttpResponseHandler responseHandler, String spId, String created, String sort) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("spId", spId);
		mParams.put("created", created);
		mParams.put("sort", sort);
		// Must stay after the three payload puts so that they fall inside the signature.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
