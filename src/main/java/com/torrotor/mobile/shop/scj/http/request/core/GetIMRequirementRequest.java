/*
 * Fetches the data for one planId under the current session with a signed "core.im.req.get" call.
 * The constructor fills mParams and signs it last but sets no handler, so the handler comes from
 * setResponseHandler before sendResquest. failedSessionReSend handles an expired session: if the
 * app still counts as logged on, it auto-logs in with the saved auth code. On success it re-signs
 * mParams with the fresh session id and posts again; any login failure sends the user to the login
 * screen.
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
 * 需求单过程追踪列表信息
 */
public class GetIMRequirementRequest extends BaseRequest {

	private String mMethodName = "core.im.req.get";
	private String mMethodVersion = "1.0";

	private GetIMRequirementRequest() {
		super();
	}

	public GetIMRequirementRequest(SCJShopApplication app, String mPlanId) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("planId", mPlanId);
		// The signature is taken over the map at this point, so it includes planId and sessionId.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler) {
		this.mResponseHandler = responseHandler;
	}

	@Override
	public void sendResquest() {
		HttpRestClient.post(this);
	}

	public void failedSessionReSend(final Context context, final AsyncHttpResponseHandler responseHandler) {
		final SCJShopApplication app = (SCJShopApplication) context.getApplicationContext();
		RequestParams params = new RequestParams();
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			// A missing auth_code preference is sent as an empty string.
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					if (app.loginWriteUserInfo(response)) {
						// Only sessionId and sign are replaced; planId, timestamp and the other
						// entries stay as they were built.
						mParams.put("sessionId", app.getSessionId());

						// Removing sign before recomputing keeps the stale value out of the signed
						// map.
						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));

						// The retried call answers to this handler.
						mResponseHandler = responseHandler;
						sendResquest();
					} else {
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Shows the session-failure toast, then HttpRestClient opens the login
					// activity.
					super.onFailure(statusCode, headers, throwable, errorResponse);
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
		} else {
			Toast.makeText(context, "请退出重新登录", Toast.LENGTH_SHORT).show();
		}
	}

}
