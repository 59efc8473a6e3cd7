/*
 * Opens the chat SDK conversation for the userId extra, marks it read and lists its messages as
 * plain text, rebuilding the list after each send. send builds an outgoing message of the given
 * type addressed to that user, attaches the extra attributes, hands it to EMChatManager and
 * refreshes. The location button starts ChatMapActivity for a result, and a RESULT_OK reply
 * becomes a location message. mMessages is replaced on each refresh and is what the item click
 * reads, so list positions and messages stay in step.
 */
package com.torrotor.mobile.shop.scj.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.torrotor.mobile.shop.scj.BaseActivity;
import com.torrotor.mobile.shop.scj.ChatMapActivity;
import com.torrotor.mobile.shop.scj.R;

import java.util.List;

/**
 * The conversation with one customer ("userId"). Each message sent carries the customer's name
 * ("uname"), photo ("uphoto") and the plan it is about ("planId", an int), which the chat history
 * reads back. A location is picked on ChatMapActivity; tapping a location message shows it there.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult to recognise the reply from the location picker.
	 */
	private static final int REQUEST_LOCATION = 1;

	private String mUserId;
	private String mUname;
	private String mPlanId;
	private EMConversation mConversation;
	private List<EMMessage> mMessages;
	private ListView mMessageLv;
	private EditText mContentEdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mUserId = getIntent().getStringExtra("userId");
		mUname = getIntent().getStringExtra("uname");
		mPlanId = getIntent().getStringExtra("planId");
		mConversation = EMChatManager.getInstance().getConversation(mUserId);
		mConversation.resetUnreadMsgCount();
		((TextView) findViewById(R.id.act_chat_title_tv)).setText(TextUtils.isEmpty(mUname) ? mUserId : mUname);
		mMessageLv = (ListView) findViewById(R.id.act_chat_lv);
		mContentEdt = (EditText) findViewById(R.id.act_chat_content_edt);
		findViewById(R.id.act_chat_send_btn).setOnClickListener(this);
		findViewById(R.id.act_chat_location_btn).setOnClickListener(this);
		mMessageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mMessages directly; this works because refresh adds exactly
				// one adapter row per message, in the same order.
				MessageBody body = mMessages.get(position).getBody();
				if (body instanceof LocationMessageBody) {
					Intent intent = new Intent(ChatActivity.this, ChatMapActivity.class);
					// These extras open the map on a given point, unlike the "send" extra used to
					// pick a location.
					intent.putExtra("currentPosition", true);
					intent.putExtra("lat", ((LocationMessageBody) body).getLatitude());
					intent.putExtra("lng", ((LocationMessageBody) body).getLongitude());
					startActivity(intent);
				}
			}
		});
		refresh();
	}

	private void refresh() {
		mMessages = mConversation.getAllMessages();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (EMMessage message : mMessages) {
			MessageBody body = message.getBody();
			// Text bodies show their text; every other body is treated as a location and shown as
			// the location label followed by its address.
			adapter.add(body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage()
					: getString(R.string.msg_loc) + ((LocationMessageBody) body).getAddress());
		}
		mMessageLv.setAdapter(adapter);
		// Selecting the message count, one past the last index, scrolls the list to its end.
		mMessageLv.setSelection(mMessages.size());
	}

	private void send(EMMessage.Type type, MessageBody body) {
		EMMessage message = EMMessage.createSendMessage(type);
		message.addBody(body);
		message.setReceipt(mUserId);
		// A missing name is sent as "", and the photo attribute is always empty.
		message.setAttribute("uname", mUname == null ? "" : mUname);
		message.setAttribute("uphoto", "");
		// The plan id is attached only when it is all digits. Example: "42" becomes the int 42,
		// while null or "A42" leaves the attribute off.
		if (mPlanId != null && mPlanId.matches("\\d+")) {
			message.setAttribute("planId", Integer.parseInt(mPlanId));
		}
		EMChatManager.getInstance().sendMessage(message);
		refresh();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.act_chat_send_btn) {
			String content = mContentEdt.getText().toString();
			// Content that is blank after trimming is not sent; anything else is sent untrimmed,
			// and the field is then cleared.
			if (!TextUtils.isEmpty(content.trim())) {
				send(EMMessage.Type.TXT, new TextMessageBody(content));
				mContentEdt.setText("");
			}
		} else {
			// Only the send and location buttons are registered, so any other click opens the
			// location picker.
			startActivityForResult(new Intent(this, ChatMapActivity.class).putExtra("send", true), REQUEST_LOCATION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
			// Missing latitude or longitude extras become 0.
			send(EMMessage.Type.LOCATION, new LocationMessageBody(data.getStringExtra("address"),
					data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
		}
	}
}
