/*
 * Drives the chat screens after logging in. A message typed and sent in a ChatActivity is checked
 * in the history list and in its conversation. Clearing the history is confirmed through its
 * dialog. A location picked on the map screen comes back to the chat as a location message. The
 * chat() helper builds each chat with a user id, a customer name and plan id 100 as extras, and
 * the history row and the intent it opens are expected to carry these back unchanged.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.torrotor.mobile.shop.scj.chat.ChatActivity;
import com.torrotor.mobile.shop.scj.chat.ChatHistoryListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ChatTest extends AppTestSupport {

	private Activity chat(String userId) {
		// Each test uses its own user id, so the conversation it reads back holds only what its
		// own chat sent.
		return Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", userId).putExtra("uname", "张先生").putExtra("planId", "100")).setup().get();
	}

	private static void send(Activity chat, String text) {
		type(chat, R.id.act_chat_content_edt, text);
		chat.findViewById(R.id.act_chat_send_btn).performClick();
	}

	private static View row(Activity history, int position) {
		ListView list = (ListView) history.findViewById(R.id.list);
		// The row view is built straight from the adapter with no convert view, so position 0 can
		// be read even if the list has not laid out its children.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void sentMessageAppearsInTheHistoryWithItsPlan() throws Exception {
		login();
		send(chat("u_2001"), "明天上午可以到店");
		Activity history = Robolectric.buildActivity(ChatHistoryListActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("明天上午可以到店", ((TextView) row(history, 0).findViewById(R.id.message)).getText().toString());
		assertEquals("张先生", ((TextView) row(history, 0).findViewById(R.id.name)).getText().toString());
		// Clicking position 0 with a null view makes the history open the chat again, and its
		// extras must equal those the chat was first built with.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals("u_2001", open.getStringExtra("userId"));
		assertEquals("100", open.getStringExtra("planId"));
		assertEquals("张先生", open.getStringExtra("uname"));
	}

	@Test
	public void clearEmptiesTheHistory() throws Exception {
		login();
		send(chat("u_2002"), "您好");
		Activity history = Robolectric.buildActivity(ChatHistoryListActivity.class).setup().get();
		history.findViewById(R.id.act_chat_history_clear_tv).performClick();
		confirmDialog();
		assertEquals(0, ((ListView) history.findViewById(R.id.list)).getAdapter().getCount());
		// Clearing must empty the stored conversation as well, not only the adapter behind the
		// list.
		assertEquals(0, EMChatManager.getInstance().getConversation("u_2002").getMsgCount());
	}

	@Test
	public void pickedLocationIsSentToTheChat() throws Exception {
		login();
		Activity chat = chat("u_2003");
		chat.findViewById(R.id.act_chat_location_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		Activity map = launch(pick.intent);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(38.9);
		fix.setLongitude(121.6);
		// The fix reaches the map screen through the shadowed location manager. Because the wait
		// condition is always true, waitFor returns at once, only idling the looper so the fix is
		// delivered before the completion tap.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> true, 200);
		map.findViewById(R.id.act_chat_map_location_complete_tv).performClick();
		waitFor(map::isFinishing);
		// The map's result code and intent are handed to the chat by hand, and the chat then sends
		// the location message read below.
		shadowOf(chat).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		EMMessage last = EMChatManager.getInstance().getConversation("u_2003").getLastMessage();
		assertEquals(EMMessage.Type.LOCATION, last.getType());
		// The address is built from the coordinates with six decimals each, so 38.9 and 121.6
		// become 38.900000,121.600000, followed by the suffix the app appends.
		assertEquals("38.900000,121.600000附近", ((LocationMessageBody) last.getBody()).getAddress());
		assertEquals(38.9, ((LocationMessageBody) last.getBody()).getLatitude(), 1e-9);
	}
}
