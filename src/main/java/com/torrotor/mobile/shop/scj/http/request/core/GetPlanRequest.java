/*
 * Builds a signed request for one plan's details ("plan.request.get", version 1.0), keyed by shop
 * id, request id and car model, and posts it through HttpRestClient. The handler and all
 * parameters are set in the constructor.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 获取计划任务详情
 */
public class GetPlanRequest extends BaseRequest {

	// method
	private String mMethodName = "plan.request.get";
	// method 版本号
	private String mMethodVersion = "1.0";

	private GetPlanRequest() {};

	public GetPlanRequest(AsyncHttpResponseHandler mResponseHandler,
			String spId, String reqId, String carModel, int selectStatus) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("reqId", reqId);
		mParams.put("carModel", carModel);
		// The int status is sent as text, so 1 becomes "1". It is put before signing, so the
		// signature input includes it.
		mParams.put("selectStatus", selectStatus + "");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
