/*
 * Sends a signed "sp.certfile.get" call for one spId with no sessionId. The handler and parameters
 * are set in the constructor, and sendResquest posts this object through HttpRestClient.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 服务商获资质认证文件
 * 
 */
public class GetCertFileRequest extends BaseRequest {

	private String mMethodName = "sp.certfile.get";
	private String mMethodVersion = "1.0";

	private GetCertFileRequest() {
		super();
	}

	public GetCertFileRequest(AsyncHttpResponseHandler responseHandler, String spId) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("spId", spId);
		// Computed from the map after spId is added, so any field added later must be put before
		// this line.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
