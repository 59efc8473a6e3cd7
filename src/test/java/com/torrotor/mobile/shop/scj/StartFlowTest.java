/*
 * Follows the app's start paths: the splash screen leads to the guide on a first run, to login
 * when the server cannot be reached or no valid login is stored, and to the main screen for a
 * stored login. A flag kept under the app's version name marks the first run, and the splash also
 * replaces the local service database when the server offers a newer one. Login checks its fields
 * on the device before sending, shows the server's error for a wrong password, and logout sends
 * the main screen back to login.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartFlowTest extends AppTestSupport {

	private Activity splash() throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	@Test
	public void firstRunGoesThroughTheGuideToLogin() throws Exception {
		// A true flag under the current version name marks a first run, which sends the splash to
		// the guide.
		PrefUtils.writeBoolean(app, app.getAppVerName(), true);
		splash();
		Activity guide = next();
		assertEquals(GuiderActivity.class, guide.getClass());
		guide.findViewById(R.id.guider_close_tv).performClick();
		assertEquals(LoginActivity.class, next().getClass());
		// getBoolean defaults to true here, so a false result shows that closing the guide wrote
		// the flag.
		assertFalse(PrefUtils.getBoolean(app, app.getAppVerName(), true));
	}

	@Test
	public void guideShowsItsLastPictureAndGoesToLoginWhenTheServerCannotBeReached() throws Exception {
		login();
		PrefUtils.writeBoolean(app, app.getAppVerName(), true);
		splash();
		Activity guide = next();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guider);
		// Selects page 3, which the loop below expects to be the guide's last page.
		pager.setCurrentItem(3);
		// Idling the main looper lets the pager lay out the selected page and its neighbours, so
		// the loop can find the page's children.
		shadowOf(Looper.getMainLooper()).idle();
		View last = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The last page is found by its button label, because the pager's children are not in
			// page order.
			if ("我知道了！".equals(((TextView) pager.getChildAt(i).findViewById(R.id.vp_exp_btn)).getText().toString())) {
				last = pager.getChildAt(i);
			}
		}
		assertNotNull(last.findViewById(R.id.img).getBackground());
		// The server is stopped only after the guide is shown, so the tap goes to login even
		// without a reachable server.
		server.stop();
		last.findViewById(R.id.vp_exp_btn).performClick();
		assertEquals(LoginActivity.class, next().getClass());
	}

	@Test
	public void splashGoesToLoginWhenTheServerCannotBeReached() throws Exception {
		login();
		server.stop();
		splash();
		assertEquals(LoginActivity.class, next().getClass());
	}

	@Test
	public void storedLoginGoesToMainWithTheServersCounts() throws Exception {
		login();
		JSONObject income = new JSONObject();
		income.put("spId", "sp1001");
		income.put("transType", 1);
		income.put("money", "35.50");
		// The transaction is dated now, so it counts toward today's figures on the main screen.
		income.put("created", DataUtils.getTimeStamp());
		server.state().getJSONArray("transactions").add(income);
		// Dropping the cached user info makes the splash load it again, so the main screen shows
		// the server's current counts, including the new 35.50.
		app.clearAppUserInfoCache();
		splash();
		final Activity main = next();
		assertEquals(MainActivity.class, main.getClass());
		waitFor(() -> ((TextView) main.findViewById(R.id.tv3)).getText().toString().contains("35.50"));
		assertEquals("今日订单：1", ((TextView) main.findViewById(R.id.tv1)).getText().toString());
	}

	@Test
	public void newerServiceDatabaseIsDownloadedAndReplacesTheLocalOne() throws Exception {
		server.state().getJSONObject("app").put("serviceDbVer", "20150101");
		splash();
		// The stored serviceDbVer changes only after the new database is in place, so waiting for
		// it comes before the byte comparison.
		waitFor(() -> "20150101".equals(PrefUtils.getString(app, "serviceDbVer", "")));
		assertArrayEquals(server.file("db/service_v4.db"), Files.readAllBytes(app.getDatabasePath("service_v4.db").toPath()));
	}

	@Test
	public void loginWithGoodCredentialsReachesMain() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.act_login_cell_phone_number_edt)).setText("13800000000");
		((EditText) login.findViewById(R.id.act_login_password_edt)).setText("123456");
		login.findViewById(R.id.act_login_login_btn).performClick();
		assertEquals(MainActivity.class, next().getClass());
		assertEquals("sp1001", app.getShopUser().getSpId());
	}

	@Test
	public void loginChecksTheFieldsBeforeSending() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.act_login_password_edt)).setText("123456");
		login.findViewById(R.id.act_login_login_btn).performClick();
		assertEquals(login.getString(R.string.please_input_cell_phone), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.act_login_cell_phone_number_edt)).setText("1380000");
		login.findViewById(R.id.act_login_login_btn).performClick();
		assertEquals(login.getString(R.string.please_input_correct_cell_phone), ShadowToast.getTextOfLatestToast());
		waitFor(() -> true, 300);
		// The extra 300 ms gives a stray request time to arrive before checking that neither
		// failed attempt reached the server.
		assertTrue(server.calls().isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.act_login_cell_phone_number_edt)).setText("13800000000");
		((EditText) login.findViewById(R.id.act_login_password_edt)).setText("1234567");
		login.findViewById(R.id.act_login_login_btn).performClick();
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login stores no shop user.
		assertTrue(app.getShopUser() == null);
	}

	@Test
	public void logoutFromMyAccountReturnsToLogin() throws Exception {
		login();
		// The main screen is running before logout so that its later resume can react to the
		// cleared login.
		org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.act_my_account_logout_commit_ll).performClick();
		waitFor(account::isFinishing);
		// Pausing and resuming the main screen makes it notice the logout, start LoginActivity and
		// finish itself.
		main.pause().resume();
		assertEquals(LoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		assertEquals("", app.getAuthCode());
	}
}
