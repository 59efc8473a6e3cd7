/*
 * Sends a signed "plan.request.delete" call for the given reqId under the current session id. All
 * parameters and the handler are fixed in the constructor, and sendResquest then posts the object
 * through HttpRestClient.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 删除需求单
 * 
 */
public class DeletePlanRequest extends BaseRequest {

	private String mMethodName = "plan.request.delete";
	private String mMethodVersion = "1.0";

	/**
	 * Only runs the BaseRequest setup; the public constructor chains to it with this().
	 */
	private DeletePlanRequest() {
		super();
	}

	public DeletePlanRequest(AsyncHttpResponseHandler responseHandler, SCJShopApplication app, String reqId) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("sessionId", app.getSessionId());

		mParams.put("reqId", reqId);
		// Computed after reqId is put, so the id is part of what gets signed.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
