/*
 * Builds a signed, session-bound request that submits an order service code
 * ("service.code.submit", version 1.1) and posts it through HttpRestClient. The constructor leaves
 * the handler unset, so setResponseHandler must come before sendResquest. If the session has
 * expired, failedSessionReSend runs an auto-login. It then refreshes the session id in the
 * existing parameters, re-signs them and resends this same object with the handler passed in.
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
 * 提交查询订单服务码
 */
public class SubmitServiceCodeRequest extends BaseRequest {
	// method
	private String mMethodName = "service.code.submit";
	// method 版本号
	private String mMethodVersion = "1.1";

	private SubmitServiceCodeRequest() {};

	public SubmitServiceCodeRequest(SCJShopApplication app, String orderServiceCode) {
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		// The session id is read once here. A later expiry is handled by replacing it in place in
		// failedSessionReSend.
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("orderServiceCode", orderServiceCode);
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
		// When not logged on, no auto-login request is made; only a toast asks the user to log in
		// again.
		if(app.isLogon()){
			params.put("method", "account.autoLogin");
			// Falls back to an empty auth code when none is stored.
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					boolean isWrited = app.loginWriteUserInfo(response);
					// Retries only when loginWriteUserInfo reports success; otherwise it shows an
					// error toast and stops.
					if(isWrited){
						mParams.put("sessionId", app.getSessionId());
						// Removing the stale sign before signing keeps it out of the map used to
						// compute the new one.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						// Swaps in the handler passed to this method, so the resend reports to it
						// and not to the previous handler.
						SubmitServiceCodeRequest.this.mResponseHandler = responseHandler;
						sendResquest();
					}else{
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}
				// The JSON overload fires when the error body parses as JSON, and the String
				// overload below fires otherwise. Both show a toast and open the login screen.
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
