/*
 * Requests "app.index.get" data for the logged-in shop user. spId and cityId come from the
 * application's shop user rather than from arguments, and no sessionId is sent. The handler and
 * the signed parameters are set in the constructor, and sendResquest posts the object.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 商户权限运营数据展示
 * 
 */
public class GetAppIndexRequest extends BaseRequest {

	private String mMethodName = "app.index.get";
	private String mMethodVersion = "1.0";

	private GetAppIndexRequest() {
		super();
	}

	/**
	 * spId and cityId are read from app.getShopUser(), so a null user from it throws here.
	 */
	public GetAppIndexRequest(AsyncHttpResponseHandler responseHandler, SCJShopApplication app) {
		this();
		mResponseHandler = responseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("spId", app.getShopUser().getSpId());
		mParams.put("cityId", app.getShopUser().getCityId());
		// The sign covers spId and cityId because it is computed after they are put.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
