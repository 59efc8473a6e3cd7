/*
 * Sends a signed "order.detail.get" call for one tradeCode, without a sessionId. The handler and
 * parameters are set in the constructor, and sendResquest posts this object through
 * HttpRestClient.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取订单详情
 * 
 */
public class GetOrderDetailRequest extends BaseRequest {

	private String mMethodName = "order.detail.get";
	private String mMethodVersion = "1.0";

	/**
	 * Reached only through this() from the public constructor.
	 */
	private GetOrderDetailRequest() {
		super();
	}

	public GetOrderDetailRequest(AsyncHttpResponseHandler responseHandler, String tradeCode) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("tradeCode", tradeCode);
		// Signing happens after tradeCode is put, so the trade code is covered by the signature.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
