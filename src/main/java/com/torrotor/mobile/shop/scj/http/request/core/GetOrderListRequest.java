/*
 * Builds a signed order-list query for "order.list.get" at version 1.0 and posts it through
 * HttpRestClient. Unlike the 1.1 request, it also sends queryType. The handler and all parameters
 * are set in the constructor, so the object can be sent at once.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取订单列表
 */
public class GetOrderListRequest extends BaseRequest {
	// method
	private String mMethodName = "order.list.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	private GetOrderListRequest() {};

	public GetOrderListRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId, String created, String sort, String queryType) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("created", created);
		mParams.put("sort", sort);
		mParams.put("queryType", queryType);
		// Put after queryType and the rest, so the signing input holds every other parameter.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
