/*
 * Builds a signed "plan.request.submit" call with items, total fee, car model and request id, each
 * passed as a string, then posts itself via HttpRestClient. Nothing changes after construction.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class SubmitPlanRequest extends BaseRequest {

	private String mMethodName = "plan.request.submit";
	private String mMethodVersion = "1.0";

	private SubmitPlanRequest() {
	}

	public SubmitPlanRequest(AsyncHttpResponseHandler mResponseHandler,
			String items, String totalFee, String carModel, String reqId) {
		this();
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		// The items and totalFee values are sent exactly as the caller formatted them. No parsing
		// or totalling happens here before they are signed.
		mParams.put("items", items);
		mParams.put("totalFee", totalFee);
		mParams.put("carModel", carModel);
		mParams.put("reqId", reqId);

		mParams.put("sign",
				SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
