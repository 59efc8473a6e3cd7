/* Feedback SDK replacement: the conversation and the user info are kept in this app's own prefs. */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAgent {

	private final SharedPreferences prefs;

	public FeedbackAgent(Context context) {
		prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
	}

	public UserInfo getUserInfo() {
		String contact = prefs.getString("contact", null);
		if (contact == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject o = new JSONObject(contact);
			for (java.util.Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, o.getString(key));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		UserInfo info = new UserInfo();
		info.setContact(map);
		return info;
	}

	public void setUserInfo(UserInfo info) {
		prefs.edit().putString("contact", new JSONObject(info.getContact()).toString()).commit();
	}

	public Conversation getDefaultConversation() {
		return new Conversation(prefs);
	}
}
