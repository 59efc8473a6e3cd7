/*
 * Builds a signed order-list query that calls "order.list.get" at version 1.1 and posts it through
 * HttpRestClient. The constructor stores the caller's handler and fills the inherited mParams, so
 * sendResquest can be called right after construction.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取订单列表(新接口)
 */
public class GetOrderListNewRequest extends BaseRequest {

	// method
	private String mMethodName = "order.list.get";
	// method 版本号
	private String mMethodVersion = "1.1";

	private GetOrderListNewRequest() {};

	public GetOrderListNewRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId, String created, String sort) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("created", created);
		mParams.put("sort", sort);
		// The signature is computed last, from the map as it then stands, so every parameter above
		// is part of its input.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
