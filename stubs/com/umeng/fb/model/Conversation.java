/* Feedback SDK replacement: the conversation and the user info are kept in this app's own prefs. */
package com.umeng.fb.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replies of one conversation, stored as JSON. A user reply is unsent until sync, which
 * marks it sent and reports the replies sent by that sync.
 */
public class Conversation {

	private final SharedPreferences prefs;

	public Conversation(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public List<Reply> getReplyList() {
		List<Reply> replies = new ArrayList<Reply>();
		try {
			JSONArray array = new JSONArray(prefs.getString("replies", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				replies.add(new Reply(o.getString("type"), o.getLong("created_at"), o.getString("content"), o.getBoolean("sent")));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return replies;
	}

	private void save(List<Reply> replies) {
		JSONArray array = new JSONArray();
		try {
			for (Reply r : replies) {
				array.put(new JSONObject().put("type", r.type).put("created_at", r.created_at)
						.put("content", r.content).put("sent", r.sent));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString("replies", array.toString()).commit();
	}

	public void addUserReply(String content) {
		List<Reply> replies = getReplyList();
		replies.add(new Reply("user_reply", System.currentTimeMillis(), content, false));
		save(replies);
	}

	public void sync(final SyncListener listener) {
		List<Reply> replies = getReplyList();
		final List<Reply> sent = new ArrayList<Reply>();
		for (Reply r : replies) {
			if (!r.sent) {
				r.sent = true;
				sent.add(r);
			}
		}
		save(replies);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSendUserReply(sent);
				listener.onReceiveDevReply(new ArrayList<Reply>());
			}
		});
	}
}
