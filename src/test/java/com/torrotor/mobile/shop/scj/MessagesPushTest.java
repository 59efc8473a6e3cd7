/*
 * Covers the message screens and the handling of push broadcasts. Message lists are paged newest
 * first, and a failed page is fetched again after its retry dialog is confirmed. Broadcasts sent
 * by push() drive the app's push handling: a payload with the main screen open shows its unread
 * dot, and a payload that is not JSON sends no app broadcast and posts no notification. A new
 * client id starts RegisterService, which stores the id on the server and in preferences, and the
 * same id pushed again starts nothing.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.service.RegisterService;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessagesPushTest extends AppTestSupport {

	private void push(int action, String key, Object value) {
		// The action code selects the kind of push, 10001 for a byte payload and 10002 for a
		// client id in these tests. Strings and byte arrays are put in as their own extra types.
		Intent intent = new Intent("com.igexin.sdk.action.YOUR_APP_ID").putExtra("action", action);
		if (value instanceof String) {
			intent.putExtra(key, (String) value);
		} else {
			intent.putExtra(key, (byte[]) value);
		}
		app.sendBroadcast(intent);
	}

	@Test
	public void messagesAreListedNewestFirstAndPaged() throws Exception {
		login();
		app.setHasSysMessage(true);
		Activity messages = Robolectric.buildActivity(LookOverMessageActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.act_look_over_message_system_lv);
		waitFor(() -> rows(list) == 10);
		// Loading the system message list must clear the flag set on the app just before.
		assertFalse(app.isHasSysMessage());
		pullUpThenDown(list, "messages", 2);
	}

	@Test
	public void messageListKeepsItsRowsOnRefreshAndRetriesTheFailedPage() throws Exception {
		login();
		// Every message gets msgType 0 before the list loads, so the row counts below cover the
		// whole array.
		for (Object row : server.state().getJSONArray("messages")) {
			((com.alibaba.fastjson.JSONObject) row).put("msgType", 0);
		}
		Activity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.act_message_list_lv);
		waitFor(() -> rows(list) == 10);
		pullUpThenDown(list, "messages", 2);
		olderRows("messages", 0, 10);
		// Pointing the server setting at a path that does not answer makes the next page fail and
		// brings up the retry dialog. The setting is restored before confirming, so the retried
		// request reaches the server.
		PrefUtils.writeString(app, "server", server.url() + "/none");
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		list.setRefreshing();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		PrefUtils.writeString(app, "server", server.url());
		confirmDialog();
		// 23 is the 13 rows shown after pullUpThenDown plus the 10 older rows added, all of which
		// the retried page must bring.
		waitFor(() -> rows(list) == 23);
	}

	@Test
	public void pushWithTheAppInFrontRaisesTheMessageDot() throws Exception {
		login();
		// With every message at status 1, the dot is expected to stay hidden after the unread
		// count call, so only the push below can show it.
		for (Object message : server.state().getJSONArray("messages")) {
			((com.alibaba.fastjson.JSONObject) message).put("status", 1);
		}
		final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> server.calls().contains("msg.unreadcount.get"));
		final View dot = main.findViewById(R.id.frg_main_has_message_tv);
		assertEquals(View.GONE, dot.getVisibility());
		push(10001, "payload", "{\"title\":\"新消息\",\"content\":\"您有一条新评价\",\"mt\":4}".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(1, MainActivity.activityCnt);
	}

	@Test
	public void payloadThatIsNotJsonChangesNothing() throws Exception {
		login();
		push(10001, "payload", "not json".getBytes(StandardCharsets.UTF_8));
		// The always-true condition makes waitFor return straight away, after one idle of the
		// looper, so the broadcast is handled before the checks.
		waitFor(() -> true, 200);
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse("com.torrotor.mobile.shop.scj.push_message".equals(sent.getAction()));
		}
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void newClientIdIsSentToTheServerOnceOnly() throws Exception {
		login();
		push(10002, "clientid", "cid-1");
		waitFor(() -> true, 100);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(RegisterService.class.getName(), start.getComponent().getClassName());
		// The shadow only records the start, so the service is built and given a start command
		// here for the token update to be sent.
		Robolectric.buildService(RegisterService.class, start).create().startCommand(0, 1);
		waitFor(() -> server.calls().contains("account.token.update"));
		assertEquals("cid-1", server.state().getJSONArray("accounts").getJSONObject(0).getString("pushToken"));
		assertEquals("cid-1", PrefUtils.getString(app, "push_token", ""));
		// Pushing the same id again must start no service and cause no second update: the first
		// and last index of the call must be the same.
		push(10002, "clientid", "cid-1");
		waitFor(() -> true, 100);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(server.calls().indexOf("account.token.update") == server.calls().lastIndexOf("account.token.update"));
	}
}
