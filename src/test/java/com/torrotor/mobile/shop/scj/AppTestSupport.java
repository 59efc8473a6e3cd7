package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.LoginRequest;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ShopApiServer;

/**
 * Starts the server replacement for each test and points the app's settings at it, as
 * SettingIPActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected ShopApiServer server;
	protected SCJShopApplication app;

	@Before
	public void startServer() throws Exception {
		server = ShopApiServer.start();
		app = (SCJShopApplication) RuntimeEnvironment.getApplication();
		PrefUtils.writeBoolean(app, "sh", true);
		PrefUtils.writeString(app, "server", server.url());
		PrefUtils.writeBoolean(app, app.getAppVerName(), false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the seeded shop in, as LoginActivity does. */
	protected void login() throws Exception {
		final boolean[] done = new boolean[1];
		new LoginRequest(new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				done[0] = app.loginWriteUserInfo(response);
			}
		}, "13800000000", "123456").sendResquest();
		waitFor(() -> done[0]);
	}
}
