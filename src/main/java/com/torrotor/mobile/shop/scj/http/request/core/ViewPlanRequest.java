/*
 * Builds a signed request for one plan's details, identified by request id, plan id and shop id.
 * It is posted through HttpRestClient with the handler set in the constructor, and it carries no
 * sessionId.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 查看方案详情
 */
public class ViewPlanRequest extends BaseRequest {

	private String mMethodName = "plan.request.view";

	private String mMethodVersion = "1.0";

	private ViewPlanRequest() {
	}

	public ViewPlanRequest(
			AsyncHttpResponseHandler responseHandler, String reqId, String planId,
			String spId) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("reqId", reqId);
		mParams.put("spId", spId);
		mParams.put("planId", planId);
		// Computed last so the signature covers all the parameters put above.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
