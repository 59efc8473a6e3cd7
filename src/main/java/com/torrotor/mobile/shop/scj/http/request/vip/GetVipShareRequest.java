/*
 * Builds a signed "vip.share.get" call for a share type and spId and posts it through
 * HttpRestClient. No session id is sent, and the response handler is fixed when the request is
 * constructed.
 */
package com.torrotor.mobile.shop.scj.http.request.vip;

import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class GetVipShareRequest extends BaseRequest {
	private String mMethodName = "vip.share.get";
	private String mMethodVersion = "1.0";

	private GetVipShareRequest() {
		super();
	}

	public GetVipShareRequest(AsyncHttpResponseHandler responseHandler, String sharaType, String spId) {
		this();
		this.mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// The sharaType argument is sent under the key "shareType"; both it and spId are put
		// before signing, so both are signed.
		mParams.put("shareType", sharaType);
		mParams.put("spId", spId);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求
	 */
	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
