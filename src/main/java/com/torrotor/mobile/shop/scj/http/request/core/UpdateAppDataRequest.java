/*
 * Builds a signed app-update request with the app version, the server database version and a fixed
 * device type. The request is posted through HttpRestClient with the handler given to the
 * constructor, so sendResquest can be called right after construction.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 升级请求
 */
public class UpdateAppDataRequest extends BaseRequest {

	private String mMethodName = "app.data.update";
	private String mMethodVersion = "1.0";

	private UpdateAppDataRequest() {
	}

	public UpdateAppDataRequest(
			AsyncHttpResponseHandler responseHandler, String serviceDbVer,
			String appVer) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("serviceDbVer", serviceDbVer);
		mParams.put("deviceType", "2");
		mParams.put("appVer", appVer);
		// Signed last, so the signature covers every parameter put above; a parameter added after
		// this line would go unsigned.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
