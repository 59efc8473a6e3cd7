/*
 * Builds a signed request that updates a shop's certificate details: shop id, business-licence
 * picture, certificate picture and licence number. It is sent under method version 1.1, and the
 * handler is set in the constructor, so sendResquest can follow construction directly.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 更新证照信息
 */
public class UpdateCertFileRequest extends BaseRequest {

	private String mMethodName = "sp.certfile.update";
	/**
	 * Goes out as the v parameter and is part of the signed map.
	 */
	private String mMethodVersion = "1.1";

	private UpdateCertFileRequest() {
	}

	public UpdateCertFileRequest(
			AsyncHttpResponseHandler responseHandler, String spId,
			String bisLicPic, String certPic, String bisLicNO) {
		this();

		mResponseHandler = responseHandler;

		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("spId", spId);
		mParams.put("bisLicPic", bisLicPic);
		mParams.put("certPic", certPic);
		mParams.put("bisLicNO", bisLicNO);
		// Computed after every other put so the signature covers all of them.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	public void sendResquest() {
		HttpRestClient.post(this);
	}

}
