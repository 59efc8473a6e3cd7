/*
 * Builds a signed settlement request for "order.paymoney.get" at version 1.1, carrying a service
 * id, quantity, a flag and a coupon id. Unlike most requests here, the constructor sets no
 * handler. Callers must call setResponseHandler before sendResquest, which posts the object
 * through HttpRestClient.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import android.content.Context;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 结算
 */
public class GetOrderPayRequest extends BaseRequest {
	
	// method
	private String mMethodName = "order.paymoney.get";
	// method 版本号
	private String mMethodVersion = "1.1";

	/**
	 * The private no-argument constructor keeps callers from building a request with no
	 * parameters.
	 */
	private GetOrderPayRequest() {};

	public GetOrderPayRequest(SCJShopApplication app, String serviceId, String quantity, String isUseHb, String selectedCouponUserId) {
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", "YOUR_SESSION_ID");
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceId", serviceId);
		mParams.put("quantity", quantity);
		mParams.put("isUseHb", isUseHb);
		mParams.put("selectedCouponUserId", selectedCouponUserId);
		// Signed with a different secret constant from the other requests in this package, after
		// every other parameter is already in the map.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_PAY_APP_SECRET"));
	}
	
	public void setResponseHandler(AsyncHttpResponseHandler mResponseHandler){
		this.mResponseHandler = mResponseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
	public void failedSessionReSend(final Context context,AsyncHttpResponseHandler mResponseHandler){
		
		
	}
}
