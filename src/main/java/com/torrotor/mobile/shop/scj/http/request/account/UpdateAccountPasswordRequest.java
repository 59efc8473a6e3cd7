/*
 * Sends a signed "account.password.update" call with the old password, the new password and the
 * current session id. The constructor fills the inherited mParams and signs it last.
 * setResponseHandler supplies the callback, and sendResquest posts the object through
 * HttpRestClient. When the session has expired, failedSessionReSend auto-logs in with the stored
 * auth code, re-signs mParams with the new session id and posts the call again.
 */
package com.torrotor.mobile.shop.scj.http.request.account;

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

public class UpdateAccountPasswordRequest extends BaseRequest {

	private String mMethodName = "account.password.update";
	private String mMethodVersion = "1.0";

	private UpdateAccountPasswordRequest() {
		super();
	}

	public UpdateAccountPasswordRequest(SCJShopApplication app, String origPwd, String newPwd) {
		this();
		mParams.put("appKey", "YOUR_APP_KEY");
		mParams.put("method", mMethodName);
		mParams.put("v", mMethodVersion);
		mParams.put("sessionId", app.getSessionId());
		mParams.put("timestamp", DataUtils.getTimeStamp());

		mParams.put("origPwd", origPwd);
		mParams.put("newPwd", newPwd);
		// Sign goes in last because it is computed from the map as it stands at this point; a
		// parameter added later would not be covered by it.
		mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));
	}

	/**
	 * The constructor sets no handler, so the handler is supplied here before sendResquest is
	 * called.
	 */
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
		// If the app is not logged on, nothing is sent and the user only sees a toast.
		if (app.isLogon()) {
			params.put("method", "account.autoLogin");
			params.put("authCode", PrefUtils.getString(app, "auth_code", ""));
			params.put("timestamp", DataUtils.getTimeStamp());

			HttpRestClient.postSignRouter(params, "1.0", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					if (app.loginWriteUserInfo(response)) {
						// Only sessionId and sign change on the retry; timestamp and the other
						// entries keep their constructor values. The old sign is removed first so
						// that it stays out of the map the new signature is computed from.
						mParams.put("sessionId", app.getSessionId());

						mParams.remove("sign");
						mParams.put("sign", SignUtils.sign(mParams.getMap(), "YOUR_APP_SECRET"));

						mResponseHandler = responseHandler;
						sendResquest();
					} else {
						Toast.makeText(context, R.string.login_response_error_tip, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Both failure overloads, one with a JSON error body and one with a
					// plain-string error body, show a toast and then open the login screen.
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
