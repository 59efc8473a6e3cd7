/*
 * Builds a signed plan-list request ("plan.list.get", version 1.1) from the shop user's location
 * and id, both held by the application object. It then posts the request through HttpRestClient.
 * The constructor does all the work, including turning sort and queryType into text.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;

/**
 * 获取计划任务列表
 */
public class GetPlanListRequest extends BaseRequest {
	// method
	private String mMethodName = "plan.list.get";
	// method 版本号
	private String mMethodVersion = "1.1";

	private GetPlanListRequest() {};

	public GetPlanListRequest(AsyncHttpResponseHandler mResponseHandler,
			SCJShopApplication app, String created, int sort, int queryType) {
		this.mResponseHandler = mResponseHandler;
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("timestamp", DataUtils.getTimeStamp());
		// This pattern always gives six decimals and no forced integer digit. For example, 31.2
		// becomes "31.200000" and 0.5 becomes ".500000". The decimal separator follows the default
		// locale.
		DecimalFormat formater = new DecimalFormat("#.000000");
		// Double.parseDouble throws if the stored latitude is null or not numeric, and that aborts
		// construction; the same holds for longitude below.
		mParams.put("lat", formater.format(Double.parseDouble(app.getShopUser().getLat())));
		mParams.put("lng", formater.format(Double.parseDouble(app.getShopUser().getLng())));
		mParams.put("spId", app.getShopUser().getSpId());
		mParams.put("created", created);
		mParams.put("sort", sort + "");
		mParams.put("queryType", queryType + "");
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
}
