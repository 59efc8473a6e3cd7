/*
 * Builds a signed, session-bound request that submits an accepted plan ("plan.request.submit",
 * version 1.0) and posts it through HttpRestClient. The constructor sets no handler, so callers
 * use setResponseHandler before sendResquest. When the session has expired, failedSessionReSend
 * logs in again with the stored auth code. It then puts the fresh session id into the same
 * parameters, re-signs them and resends with the given handler.
 */
package com.torrotor.mobile.shop.scj.http.request.core;

import android.content.Context;
import android.widget.Toast;

import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 添加受理计划任务
 */
public class SubmitPlanRequest extends BaseRequest {
	
	// method
	private String mMethodName = "plan.request.submit";
	// method 版本号
	private String mMethodVersion = "1.0";

	private SubmitPlanRequest() {};

	public SubmitPlanRequest(SCJShopApplication app, String items, String totalFee, String carModel, String reqId) {
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("items", items);
		mParams.put("totalFee", totalFee);
		mParams.put("carModel", carModel);
		mParams.put("reqId", reqId);
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}
	
	public void setResponseHandler(AsyncHttpResponseHandler mResponseHandler){
		this.mResponseHandler = mResponseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}
	
	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler){
		//session 过期，重新登录
		
		final SCJShopApplication app = (SCJShopApplication)context.getApplicationContext();
		RequestParams params = new RequestParams();
		// Without a logged-on state, no auto-login is tried, and the user only gets a toast asking
		// to log in again.
		if(app.isLogon()){
			params.put("method", "account.autoLogin");
			// A missing stored auth code is sent as an empty string rather than failing here.
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// The resend happens only when loginWriteUserInfo reports success. Otherwise a
					// toast is shown and nothing is sent.
					boolean isWrited = app.loginWriteUserInfo(response);
					if(isWrited){
						mParams.put("sessionId", app.getSessionId());
						// The old sign is removed first, so it is not in the map handed to
						// SignUtils.sign for the new signature.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						// The handler given to this method replaces the current one before the
						// resend, so the retry's result goes to it.
						SubmitPlanRequest.this.mResponseHandler = responseHandler;
						sendResquest();
					}else{
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}
				// Both failure overloads are needed. The JSON variant runs when the error body
				// parses as JSON, and the String variant runs when it does not. Each one sends the
				// user to the login screen.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}
			});
		}else{
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}
}
