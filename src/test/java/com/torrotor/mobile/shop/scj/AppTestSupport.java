package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.LoginRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		PrefUtils.writeString(app, "upload", server.url() + "/upload");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("timed out", waitFor(condition, 10000));
	}

	/** Runs the main looper, its clock going on, until the condition holds or time is up. */
	protected static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Starts the activity the given intent names, as the system would, and shows it. */
	protected static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next activity the app starts and shows it. */
	protected static Activity next() throws Exception {
		Intent started = nextStarted(10000);
		assertTrue("no activity started", started != null);
		return launch(started);
	}

	/** The next activity intent the app starts within millis, or null. */
	protected static Intent nextStarted(long millis) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return started[0];
	}

	/** The text of every shown TextView (buttons and fields too) under view. */
	protected static String visibleText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(visibleText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * Taps the add-photo view, picks the camera in the app's dialog and answers the camera's
	 * request with a real picture written where the app asked.
	 */
	protected static void takePhoto(Activity activity, int addViewId) throws Exception {
		activity.findViewById(addViewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Writes a real picture where the camera was asked to put it. */
	protected static void writePicture(Uri output) throws Exception {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(output.getPath());
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The rows of a pull-to-refresh list, less its header and footer. */
	protected static int rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Gives the server n more rows like the given one of its array, each older than all others. */
	protected void olderRows(String array, int row, int n) {
		JSONArray rows = server.state().getJSONArray(array);
		for (int i = 0; i < n; i++) {
			com.alibaba.fastjson.JSONObject older = (com.alibaba.fastjson.JSONObject) rows.getJSONObject(row).clone();
			older.put("created", String.format("2020-01-01 00:00:%02d", i));
			rows.add(older);
		}
	}

	/** Pulls a list up and then, once the server has one row newer than all, down, waiting for each. */
	protected void pullUpThenDown(PullToRefreshListView list, String array, int more) throws Exception {
		int shown = rows(list);
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list.setRefreshing();
		waitFor(() -> rows(list) == shown + more);
		JSONArray rows = server.state().getJSONArray(array);
		Thread.sleep(1000); // created counts seconds: the new row must be newer than one written this second
		com.alibaba.fastjson.JSONObject newer = (com.alibaba.fastjson.JSONObject) rows.getJSONObject(0).clone();
		newer.put("created", DataUtils.getTimeStamp());
		rows.add(newer);
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setRefreshing();
		waitFor(() -> rows(list) == shown + more + 1);
	}

	/** Taps a view that the screen shows, failing if no part of it is on screen. */
	protected static void tap(View view) {
		assertTrue(view + " not on screen", view.isShown() && view.getGlobalVisibleRect(new Rect()));
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a commit button, which its request disables, and waits for it to be enabled again. */
	protected static void tapUntilEnabledAgain(View button) throws Exception {
		button.performClick();
		assertFalse(button.isEnabled());
		waitFor(button::isEnabled);
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirmDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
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
