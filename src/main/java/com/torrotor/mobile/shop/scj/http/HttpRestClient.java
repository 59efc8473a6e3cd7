/*
 * Shares one AsyncHttpClient across the app, so the user agent set through setUserAgent applies to
 * every later request. post sends a BaseRequest with its own params and handler. postSignRouter
 * copies the given params, with the app key and version, into a MapRequestParams, signs that map
 * with SignUtils and posts the signed set. Both methods resolve the server on every call, so a
 * change to the prefs takes effect on the next request.
 */
package com.torrotor.mobile.shop.scj.http;

import android.content.Context;
import android.content.Intent;

import com.torrotor.mobile.shop.scj.LoginActivity;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.request.BaseRequest;
import com.torrotor.mobile.shop.scj.http.request.MapRequestParams;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.utils.SignUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Sends the requests to the server's router: the one from SettingIPActivity's prefs ("sh",
 * "server") when set, else ConstantsUrl.SERVER.
 */
public class HttpRestClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	private static String getServer() {
		Context app = SCJShopApplication.getInstance();
		// The custom address is used only while "sh" is true; a missing "server" entry still gives
		// the default.
		if (PrefUtils.getBoolean(app, "sh", false)) {
			return PrefUtils.getString(app, "server", ConstantsUrl.SERVER);
		}
		return ConstantsUrl.SERVER;
	}

	public static void setUserAgent(String userAgent) {
		client.setUserAgent(userAgent);
	}

	public static void post(BaseRequest request) {
		client.post(getServer() + ConstantsUrl.ROUTER, request.getParams(), request.getResponseHandler());
	}

	/**
	 * Adds appKey, v and sign to params, then posts them.
	 */
	public static void postSignRouter(RequestParams params, String version, AsyncHttpResponseHandler handler) {
		MapRequestParams signed = new MapRequestParams();
		signed.put("appKey", "YOUR_APP_KEY");
		signed.put("v", version);
		try {
			// The params are encoded to a form entity and parsed back into name/value pairs. They
			// are copied in after appKey and v, so a param with either name replaces it.
			for (NameValuePair pair : URLEncodedUtils.parse(params.getEntity(null))) {
				signed.put(pair.getName(), pair.getValue());
			}
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so the caller receives no handler callback.
			throw new IllegalArgumentException(e);
		}
		// The sign covers every entry including appKey and v, and is added afterwards, so it is
		// not part of what it signs.
		signed.put("sign", SignUtils.sign(signed.getMap(), "YOUR_APP_SECRET"));
		client.post(getServer() + ConstantsUrl.ROUTER, signed, handler);
	}

	public static void postSignRouter(RequestParams params, AsyncHttpResponseHandler handler) {
		// Requests that name no version are signed as version "1.0".
		postSignRouter(params, "1.0", handler);
	}

	public static void getFile(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	public static void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}

	public static void startLoginActivity(Context context) {
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
		// application.
		context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
