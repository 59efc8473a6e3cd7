/*
 * Builds a signed "vip.qrcode.check" call that sends a qrCode together with the current session
 * id, and posts it via HttpRestClient. Entries are collected in the inherited mParams, and the
 * sign entry is computed over that map after every other entry is set. For an expired session,
 * failedSessionReSend runs account.autoLogin with the stored auth code. After a successful login
 * it replaces sessionId, re-signs, and resends this same object with the caller's handler.
 */
package com.torrotor.mobile.shop.scj.http.request.vip;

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

public class CheckVipQrcodeRequest extends BaseRequest {

	private String mMethodName = "vip.qrcode.check";
	private String mMethodVersion = "1.0";

	private CheckVipQrcodeRequest() {
		super();
	}

	public CheckVipQrcodeRequest(SCJShopApplication app, String qrCode) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());
		mParams.put("qrCode", qrCode);
		// Signature is computed last, over the entries present at this point, so qrCode and
		// sessionId are both covered.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * 发送请求进行其它处理
	 * 
	 * @param responseHandler
	 */
	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	/**
	 * 发送请求
	 */
	@Override
	public void sendResquest() {
		// Sends this object rather than a copy of its params, so edits to mParams, as made during
		// the retry, apply on the next send.
		HttpRestClient.post(this);
	}

	/**
	 * 请求失败时，尝试重新登录
	 * 
	 */
	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJShopApplication app = (SCJShopApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		// If the app is not logged on, only a toast is shown and no login or resend happens.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			String authCode = PrefUtils.getString(app, "auth_code", "");
			params.put("authCode", authCode);
			params.put("timestamp", DataUtils.getTimeStamp());
			HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// The session id is re-read only after loginWriteUserInfo returns true; on
					// false the user sees an error toast and the check is not retried.
					if (app.loginWriteUserInfo(response)) {
						mParams.put("sessionId", app.getSessionId());
						// The old signature is removed first so it does not feed into the new one.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
						// The handler passed to this method replaces the current one, so the
						// retried response goes to the caller.
						mResponseHandler = responseHandler;
						sendResquest();
					} else {
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// Whether the error body is JSON here or plain text below, the outcome is the
					// same: a toast and HttpRestClient.startLoginActivity.
					Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Toast.makeText(context, R.string.session_failure, Toast.LENGTH_LONG).show();
					HttpRestClient.startLoginActivity(context);
				}

			});
		} else
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
	}

}
