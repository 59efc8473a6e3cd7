/*
 * Walks shop registration across its screens: step two collects the name, address, city, map
 * point, services, car brands and a photo, then hands its answers to step three as intent extras.
 * Step three adds the licence and registers, after which the new account must be logged in.
 * Screens opened for a result are launched from the caller's queued intent, and their result is
 * fed back by answer. The other tests cover uploads failing while the server is down and the
 * shop-name check that runs before anything is sent.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed 360x640 dp screen keeps layout-dependent lookups, such as the visible list rows below,
 * the same on every run.
 */
@Config(qualifiers = "w360dp-h640dp")
public class RegistrationTest extends AppTestSupport {

	/** Runs the screen started for result and hands its result back. */
	private static void answer(Activity caller, Activity callee) {
		// The caller's started-for-result queue entry is consumed here. Callers only peek at it
		// when launching, so this get returns that same entry, and answer must run once per
		// launched screen.
		ShadowActivity shadow = shadowOf(callee);
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Taps the row of the named brand, as the picker shows it. */
	private static void tapBrandRow(Activity brands, String name) {
		ListView list = (ListView) brands.findViewById(R.id.act_pick_service_vehicle_brand_lv);
		// Only rows that are currently laid out are searched, so a brand scrolled out of view
		// fails the test rather than being found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				tap(row.findViewById(R.id.item_brand_container_ll));
				return;
			}
		}
		fail(name + " not shown");
	}

	private Intent newAccountIntent() {
		JSONObject account = new JSONObject();
		account.put("mobileNO", "13700000000");
		account.put("password", "abc123");
		account.put("uid", "u2001");
		// Adds the account on the server side before step two runs, because step two carries only
		// the phone number and password forward. Registration later completes this account.
		server.state().getJSONArray("accounts").add(account);
		return new Intent(RuntimeEnvironment.getApplication(), RegistStepTwoActivity.class)
				.putExtra("com.torrotor.mobile.shop.scj.mobileNO", "13700000000")
				.putExtra("com.torrotor.mobile.shop.scj.password", "abc123");
	}

	@Test
	public void stepsTwoAndThreeRegisterTheShopAndLogIn() throws Exception {
		Activity two = Robolectric.buildActivity(RegistStepTwoActivity.class, newAccountIntent()).setup().get();
		type(two, R.id.act_regist_step_two_shop_name_edt, "新店");
		type(two, R.id.act_regist_step_two_detail_address_edt, "人民路1号");
		type(two, R.id.act_regist_step_two_tel_edt, "041100000000");
		two.findViewById(R.id.act_regist_step_two_select_city_ll).performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The city picker must show its province, city and district wheels before confirming, or
		// the confirmed area ids would not yet be set.
		waitFor(() -> visibleText(picker).contains("辽宁\n大连\n市辖区"));
		picker.findViewById(R.id.pca_popup_confirm_tv).performClick();

		two.findViewById(R.id.act_regist_step_two_map_location_btn).performClick();
		Activity map = launch(shadowOf(two).peekNextStartedActivityForResult().intent);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(38.9);
		fix.setLongitude(121.6);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Gives the map screen time to take in the simulated fix before Complete is tapped.
		waitFor(() -> true, 200);
		map.findViewById(R.id.act_select_map_location_complete_tv).performClick();
		answer(two, map);

		GridView services = (GridView) two.findViewById(R.id.act_regist_step_two_service_gv);
		// A GridView builds no child views until it is measured and laid out, so getChildAt(0)
		// would be null without these two calls.
		services.measure(0, 0);
		services.layout(0, 0, 480, 800);
		((ViewGroup) services.getChildAt(0)).findViewById(R.id.item_service_gv_conrainer).performClick();

		two.findViewById(R.id.act_regist_step_two_select_vehicle_model_ll).performClick();
		Activity brands = launch(shadowOf(two).peekNextStartedActivityForResult().intent);
		waitFor(() -> true, 200);
		tapBrandRow(brands, "宝马");
		tapBrandRow(brands, "丰田");
		TextView confirm = (TextView) brands.findViewById(R.id.act_pick_service_vehicle_brand_right_select_all_tv);
		assertEquals("确定", confirm.getText().toString());
		tap(confirm);
		answer(two, brands);

		takePhoto(two, R.id.act_regist_step_two_shop_photo_add_iv);
		final Intent[] started = new Intent[1];
		// Next is tapped repeatedly until step three starts. Each round drains every started
		// intent and keeps the last one, so earlier screens, such as upload progress, do not end
		// the wait.
		waitFor(() -> {
			two.findViewById(R.id.act_regist_step_two_next_btn).performClick();
			for (Intent i; (i = shadowOf(two).getNextStartedActivity()) != null;) {
				started[0] = i;
			}
			return started[0] != null && started[0].getComponent().getClassName().equals(RegistStepThreeActivity.class.getName());
		});
		Intent toThree = started[0];
		// The three area ids are joined with slashes so a single assertion checks all of them.
		assertEquals("7/141/473", toThree.getStringExtra("mReqProvince") + "/" + toThree.getStringExtra("mReqCity") + "/" + toThree.getStringExtra("mReqArea"));
		// The latitude of 38.9 from the simulated fix arrives formatted with six decimals, as
		// 38.900000.
		assertEquals("38.900000", toThree.getStringExtra("mReqLat"));
		assertEquals("B01,F01", toThree.getStringExtra("mReqSupportCarBrand"));
		assertEquals("10", toThree.getStringExtra("mReqSupportBsts"));
		assertNotNull(server.file(toThree.getStringExtra("mReqCover")));

		Activity three = launch(toThree);
		type(three, R.id.act_regist_step_three_licence_edt, "210200000099999");
		takePhoto(three, R.id.act_regist_step_three_licence_photo_add_iv);
		waitFor(() -> { three.findViewById(R.id.act_regist_step_three_start_btn).performClick(); return server.calls().contains("account.register.step2"); });
		assertEquals(MainActivity.class, next().getClass());
		assertEquals("新店", app.getShopUser().getSpNm());
		// Index 2 is where the account added by newAccountIntent is expected to sit in the
		// server's accounts array, and its shop records the city id 141 chosen in the picker.
		assertEquals("141", server.state().getJSONArray("accounts").getJSONObject(2).getJSONObject("shop").getString("city"));
	}

	@Test
	public void photosThatCannotBeUploadedLetTheStepsGoOnButNotRegister() throws Exception {
		// The server is down from the start, so every photo upload in this test fails.
		server.stop();
		Activity two = Robolectric.buildActivity(RegistStepTwoActivity.class, newAccountIntent()).setup().get();
		takePhoto(two, R.id.act_regist_step_two_shop_photo_add_iv);
		// Waits until the photo slot is shown and the progress dialog has closed, which means the
		// failed upload has finished.
		waitFor(() -> two.findViewById(R.id.act_regist_step_two_shop_photo_one_rl).isShown() && !ShadowDialog.getLatestDialog().isShowing());
		// Clears step three's static data so values left by an earlier test do not count as an
		// uploaded licence photo.
		RegistStepThreeActivity.clearData();
		Activity three = launch(new Intent(RuntimeEnvironment.getApplication(), RegistStepThreeActivity.class).putExtra("mReqCover", "cover"));
		type(three, R.id.act_regist_step_three_licence_edt, "210200000099999");
		takePhoto(three, R.id.act_regist_step_three_licence_photo_add_iv);
		waitFor(() -> three.findViewById(R.id.act_regist_step_three_licence_photo_one_rl).isShown() && !ShadowDialog.getLatestDialog().isShowing());
		three.findViewById(R.id.act_regist_step_three_start_btn).performClick();
		assertEquals("营业执照照片未上传成功，请稍候或重新上传", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stepTwoAsksForTheShopNameFirst() throws Exception {
		Activity two = Robolectric.buildActivity(RegistStepTwoActivity.class, newAccountIntent()).setup().get();
		two.findViewById(R.id.act_regist_step_two_next_btn).performClick();
		assertEquals("请输入店铺名称", ShadowToast.getTextOfLatestToast());
		// A peek that finds nothing proves that the name check stopped the flow before any screen
		// was started.
		assertTrue(shadowOf(two).peekNextStartedActivity() == null);
	}
}
