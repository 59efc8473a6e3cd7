/*
 * Edits the shop profile and quality info through their screens and checks what the fake server
 * stores. shop returns the first account's shop record, which the assertions read after each save.
 * A photo added while the screen was recreated must still be added when the camera result arrives.
 * Saving needs a confirm dialog, and an empty shop name is stopped before any request is sent.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.lang.reflect.Method;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShopProfileTest extends AppTestSupport {

	private JSONObject shop() {
		// Reads the first account's shop entry afresh on every call, so the assertions see the
		// state written after the save.
		return server.state().getJSONArray("accounts").getJSONObject(0).getJSONObject("shop");
	}

	@Test
	public void shopInfoIsEditedWithANewPhotoAndSaved() throws Exception {
		login();
		final Activity info = Robolectric.buildActivity(ShopInfoActivity.class).setup().get();
		final EditText name = (EditText) info.findViewById(R.id.act_shop_info_shop_name_edt);
		waitFor(() -> name.getText().toString().equals("星光汽车服务"));
		name.setText("星光汽车服务中心");
		takePhoto(info, R.id.act_shop_info_enviroment_photo_add_iv);
		final java.lang.reflect.Field key = ShopInfoActivity.class.getDeclaredField("mEnvironmentPhotoKey2");
		key.setAccessible(true);
		// The new photo's upload key is read by reflection, and saving waits for it, so the save
		// includes the uploaded photo.
		waitFor(() -> key.get(info) != null && !key.get(info).toString().isEmpty());
		// Save and confirm are retried until the update call shows up within 2000 ms; the inner
		// waitFor's boolean result drives the outer loop.
		waitFor(() -> {
			tap(info.findViewById(R.id.act_shop_info_save_btn));
			confirmDialog();
			return waitFor(() -> server.calls().contains("sp.info.update"), 2000);
		});
		waitFor(info::isFinishing);
		assertEquals("星光汽车服务中心", shop().getString("spNm"));
		// The environment picture list grows from one entry to two, and the second one names the
		// new photo, which must exist on the server.
		assertEquals(2, shop().getJSONArray("envPic").size());
		assertNotNull(server.file(shop().getJSONArray("envPic").getString(1)));
	}

	@Test
	public void shopInfoAsksForTheNameBeforeSending() throws Exception {
		login();
		final Activity info = Robolectric.buildActivity(ShopInfoActivity.class).setup().get();
		final EditText name = (EditText) info.findViewById(R.id.act_shop_info_shop_name_edt);
		waitFor(() -> name.getText().length() > 0);
		name.setText("");
		info.findViewById(R.id.act_shop_info_save_btn).performClick();
		assertEquals("请输入店铺名称", ShadowToast.getTextOfLatestToast());
		assertTrue(!server.calls().contains("sp.info.update"));
	}

	@Test
	public void qualityPhotoTakenWhileTheScreenWasRecreatedComesBack() throws Exception {
		login();
		ActivityController<QualityInfoActivity> controller = Robolectric.buildActivity(QualityInfoActivity.class).setup();
		waitFor(() -> controller.get().findViewById(R.id.act_quality_info_quality_photo_one_rl).isShown());
		controller.get().findViewById(R.id.act_quality_info_quality_photo_add_iv).performClick();
		// Item 0 of the source dialog starts a capture activity, and its EXTRA_OUTPUT uri is where
		// the photo has to be written.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The activity is recreated while the capture is pending; the new instance must still
		// accept the result and add the photo.
		controller.recreate();
		final Activity quality = controller.get();
		waitFor(() -> quality.findViewById(R.id.act_quality_info_quality_photo_one_rl).isShown());
		writePicture(output);
		// onActivityResult is protected, so it is called through reflection on the new instance
		// with request code 60, RESULT_OK and no data intent, since the photo is already at the
		// output uri.
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(quality, 60, Activity.RESULT_OK, null);
		// The second photo slot appearing shows that the result was added after the existing
		// picture.
		waitFor(() -> quality.findViewById(R.id.act_quality_info_quality_photo_two_rl).isShown());
	}

	@Test
	public void qualityInfoShowsAndSavesTheLicence() throws Exception {
		login();
		final Activity quality = Robolectric.buildActivity(QualityInfoActivity.class).setup().get();
		final EditText licence = (EditText) quality.findViewById(R.id.act_quality_info_licence_edt);
		waitFor(() -> licence.getText().toString().equals("210200000012345"));
		licence.setText("210200000054321");
		tap(quality.findViewById(R.id.act_quality_info_save_btn));
		confirmDialog();
		waitFor(quality::isFinishing);
		assertEquals("210200000054321", shop().getJSONObject("cert").getString("bisLicNO"));
		assertEquals("cert/lic.png", shop().getJSONObject("cert").getString("bisLicPic"));
		// Only the licence number changes; both certificate picture paths must keep their stored
		// values through the save.
		assertEquals("cert/c1.png", shop().getJSONObject("cert").getString("certPic"));
	}
}
