/*
 * Sends the device's push token to the server for the logged-in session and saves it locally on
 * success. onStart checks the intent, session, token and login state in turn, stopping the service
 * at the first failed check. Otherwise register posts a signed request whose success and both
 * failure callbacks stop the service.
 */
package com.torrotor.mobile.shop.scj.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterService extends Service {

	private static final String TAG = "RegisterService";

	private SCJShopApplication mApplication;

	private String mToken;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (SCJShopApplication) getApplication();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			stopSelf();
		} else {
			Bundle bundle = intent.getExtras();
			// An intent carrying a "token" extra is ignored when no session exists; the token sent
			// is always the application's, not the extra.
			if (bundle != null && bundle.containsKey("token") && TextUtils.isEmpty(mApplication.getSessionId())) {
				stopSelf();
			} else {
				mToken = mApplication.getPushToken();
				if (TextUtils.isEmpty(mToken)) {
					stopSelf();
				} else {
					if(mApplication.isLogon()){
						register();
					} else {
						stopSelf();
					}
				}
			}
		}
	}

	private void register() {
		RequestParams rp = new RequestParams();
		rp.put("method", "account.token.update");
		rp.put("sessionId", mApplication.getSessionId());
		rp.put("token", mToken);
		rp.put("deviceType", "2");
		// Timestamp in whole seconds: 12,345,678 ms becomes "12345".
		rp.put("timestamp", String.valueOf((System.currentTimeMillis() / 1000)));
		HttpRestClient.postSignRouter(rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				// The token is saved under "push_token" only after the server accepts it.
				PrefUtils.writeString(mApplication, "push_token", RegisterService.this.mToken);
				RegisterService.this.stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				RegisterService.this.stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				RegisterService.this.stopSelf();
			}

		});
	}
}
