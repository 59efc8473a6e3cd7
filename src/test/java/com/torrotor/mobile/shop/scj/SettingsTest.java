/*
 * Exercises the settings screens against the fake server and the app's file directories. Cache
 * clearing needs a confirm and must both empty the cache files and blank the size label. Feedback
 * refuses empty text and lists a sent message. The update check starts at the splash screen, and
 * the update service is then run by hand to download the package.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.service.UpdateService;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

	@Test
	public void cacheWithFilesIsClearedAfterTheConfirm() throws Exception {
		File dir = new File(DataUtils.getCacheDirectory(app), "temp");
		dir.mkdirs();
		// Writes a 2 KB file into the cache, so the size label has something to show in KB.
		FileOutputStream out = new FileOutputStream(new File(dir, "a_sm.png"));
		out.write(new byte[2048]);
		out.close();
		final Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView size = (TextView) setting.findViewById(R.id.act_setting_clear_cache_rl).findViewById(R.id.act_setting_clear_cache_tv);
		waitFor(() -> size.getText().toString().endsWith("KB"));
		setting.findViewById(R.id.act_setting_clear_cache_rl).performClick();
		confirmDialog();
		waitFor(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", size.getText().toString());
		// Only the files are removed; the temp directory itself stays, so listFiles returns an
		// empty array rather than null.
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void feedbackIsSentAndListedAfterSyncButNotWhenEmpty() throws Exception {
		login();
		Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.act_feedback_send_btn).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.act_feedback_content_edt, "希望增加夜间服务时段");
		feedback.findViewById(R.id.act_feedback_send_btn).performClick();
		waitFor(() -> "反馈发送成功".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = (ListView) feedback.findViewById(R.id.act_feedback_lv);
		// The sent reply is expected second from the end of the list, one entry before the last.
		Object last = list.getAdapter().getItem(list.getAdapter().getCount() - 2);
		assertEquals("希望增加夜间服务时段", ((com.umeng.fb.model.Reply) last).content);
	}

	@Test
	public void newerAppIsFoundAndItsPackageDownloaded() throws Exception {
		// Setting the server's app version to 1.1 before the splash runs makes the version check
		// find a newer release.
		server.state().getJSONObject("app").put("appVer", "1.1");
		login();
		launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		next();
		assertTrue(SplashActivity.hasUpdate);
		Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.act_about_us_update_app_rl).performClick();
		confirmDialog();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// captured intent and its start command is called directly.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		final File apk = new File(DataUtils.getExternalDirectory(app) + "update.apk");
		waitFor(apk::exists);
		// The downloaded update.apk must match the server's package byte for byte.
		assertArrayEquals(server.file("app/shop.apk"), Files.readAllBytes(apk.toPath()));
	}
}
