/*
 * Shows the contacts the signed-in user has chatted with, newest conversation first, and opens a
 * chat when one is tapped. On create, init rebuilds the application's contact map from every
 * stored conversation and saves it through UserDao; the list is then filled by
 * loadUsersWithRecentChat, which reads that map. onResume rebuilds the adapter each time the
 * screen returns. Clearing deletes each contact's conversation and reloads the list, and mHandler
 * then retries refresh every DELAYTIME ms while the list stays empty, stopping once onStop has set
 * isActivityStop.
 */
package com.torrotor.mobile.shop.scj.chat;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.HanziToPinyin;
import com.torrotor.mobile.shop.scj.BaseActivity;
import com.torrotor.mobile.shop.scj.R;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 聊天记录界面
 */
public class ChatHistoryListActivity extends BaseActivity {

	/**
	 * Replaced, not updated, by refresh and by the clear action, so the click listener always
	 * reads the current adapter through this field.
	 */
	private ListView mHistoryLv;
	private TextView clearTv;
	private ChatHistoryAdapter adapter;
	private static final int REFRESH_HISTORY = 200;
	private static final int DELAYTIME = 5000;
	private ImageView mBackIv;
	/**
	 * 用户列表
	 */
	private Map<String, User> contactList;
	/*
	 * 延迟更新当页面没加载成功时
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == REFRESH_HISTORY) {
				if (isActivityStop) { 	// 已经关闭了该页面
					return;
				}
				// 如果adapter里面没有数据的话
				if (adapter.getCount() == 0) {
					refresh();
					mHandler.sendEmptyMessageDelayed(REFRESH_HISTORY, DELAYTIME);
				}
			}
		}
	};

	/**
	 * Set true in onStop and false in onResume; lets the retry loop end while the activity is not
	 * visible.
	 */
	private boolean isActivityStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// Must run before contactList is read below, because init replaces the application's
		// contact list that the adapter is built from.
		init();
		mBackIv = (ImageView) findViewById(R.id.act_chat_back_iv);
		// 监听返回
        mBackIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        // 清空记录
        clearTv = (TextView) findViewById(R.id.act_chat_history_clear_tv);
        clearTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showConfirm(context, R.string.tips,R.string.delete_chat_tips, 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// 删除和每个user的会话
						for (User user : contactList.values()) {
							EMChatManager.getInstance().deleteConversation(user.getUsername());
						}
						contactList = SCJShopApplication.getInstance().getContactList();
						// Uses resource 1 here, as in onCreate; refresh passes
						// R.layout.row_chat_history instead.
						adapter = new ChatHistoryAdapter(ChatHistoryListActivity.this, 1,loadUsersWithRecentChat());
						mHistoryLv.setAdapter(adapter);
						// Starts the empty-list polling in mHandler after clearing.
						mHandler.sendEmptyMessageDelayed(REFRESH_HISTORY, DELAYTIME);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
			}
		});
		
		mHistoryLv = (ListView) findViewById(R.id.list);
		// 获取好友列表
		contactList = SCJShopApplication.getInstance().getContactList();
		adapter = new ChatHistoryAdapter(this, 1, loadUsersWithRecentChat());
		mHistoryLv.setAdapter(adapter);
		mHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0,View view, int position, long id) {
				EMContact user = (EMContact) adapter.getItem(position);
				EMContact emContact = (EMContact) adapter.getItem(position);
				/* 自己不能和自己聊天 */
				String name = ((EMContact) adapter.getItem(position)).getUsername();
				// Tapping one's own entry only shows a toast and opens nothing.
				if (name.equals(SCJShopApplication.getInstance().getUserName())) {
					Toast.makeText(ChatHistoryListActivity.this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ChatHistoryListActivity.this,ChatActivity.class);
					// 进入聊天页面
					if (emContact instanceof EMGroup) {
						// it's group chat
					} else {
						// it's single chat
						intent.putExtra("userId", user.getUsername());
						
						// Both default to empty strings, which are sent when the conversation has
						// no messages or an attribute read throws.
						String uname = "";
						String planId = "";

						EMConversation conversation = EMChatManager.getInstance().getConversation(emContact.getUsername());
						if (conversation.getMsgCount() != 0) {
							//获取此会话的最后一条消息
							EMMessage message = conversation.getLastMessage();
							try {
								uname = message.getStringAttribute("uname");
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
							try {
								// The plan id is stored as an int attribute on the message and
								// passed on as text, e.g. 42 becomes "42".
								planId = message.getIntAttribute("planId") + "";
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
						}
						//设置聊天对象的名字
						intent.putExtra("uname", uname);
						intent.putExtra("planId", planId);
						intent.putExtra("isFromHistory", true);			// 标识为是从历史记录跳转过去的

					}
					startActivity(intent);
					overridePendingTransition(R.anim.rise, R.anim.rise_out);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so deletions made in ChatActivity show up without
		// polling.
		refresh();
		isActivityStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActivityStop = true;
	}

	private void init() {
		// Builds one User per conversation key, with username and index header set; the map
		// replaces the application's contact list and is also saved through UserDao.
		Hashtable<String, EMConversation> temp = EMChatManager.getInstance().getAllConversations();
		Map<String, User> userlist = new HashMap<String, User>();
		
		Iterator iter=temp.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry=(Map.Entry) iter.next();
			EMConversation EMC = (EMConversation) entry.getValue();
			User user = new User();
			user.setUsername(EMC.getUserName());
			setUserHearder(EMC.getUserName(), user);
			userlist.put(EMC.getUserName(), user);
		}

		SCJShopApplication.getInstance().setContactList(userlist);
		UserDao dao = new UserDao(this);
		List<User> users = new ArrayList<User>(userlist.values());
		dao.saveContactList(users);
	}

	/**
	 * 获取有聊天记录的联系人
	 */
	private List<EMContact> loadUsersWithRecentChat() {
		List<EMContact> resultList = new ArrayList<EMContact>();
		for (User user : contactList.values()) {
			// 获取和某个user的聊天记录
			EMConversation conversation = EMChatManager.getInstance().getConversation(user.getUsername());
			// Contacts whose conversation has no messages are left out, so the sort below only
			// compares contacts that have messages.
			if (conversation.getMsgCount() > 0) {
				resultList.add(user);
			}
		}
		// 根据最后一条消息的时间排序
		sortUserByLastChatTime(resultList);

		return resultList;
	}

	/**
	 * 根据最后一条消息的时间排序
	 */
	private void sortUserByLastChatTime(List<EMContact> contactList) {
		Collections.sort(contactList, new Comparator<EMContact>() {
			@Override
			public int compare(final EMContact user1, final EMContact user2) {
				EMConversation conversation1 = EMChatManager.getInstance().getConversation(user1.getUsername());
				EMConversation conversation2 = EMChatManager.getInstance().getConversation(user2.getUsername());
				EMMessage user2LastMessage = conversation2.getLastMessage();
				EMMessage user1LastMessage = conversation1.getLastMessage();
				// Orders by descending message time: if user1's last message is at 100 and user2's
				// at 200, this returns 1 and user2 is listed first.
				if (user2LastMessage.getMsgTime() == user1LastMessage.getMsgTime()) {
					return 0;
				} else if (user2LastMessage.getMsgTime() > user1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	/**
	 * 设置hearder属性
	 * 
	 * @param username
	 * @param user
	 */
	protected void setUserHearder(String username, User user) {
		// Uses the nickname when it is not empty, otherwise the username.
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			// Takes the first pinyin token of the name's first character and keeps its first
			// letter in upper case; anything outside a to z then falls back to "#".
			user.setHeader(((HanziToPinyin.Token) HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0)).target.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// Builds a new adapter from the current contactList rather than updating the old one in
		// place.
		adapter = new ChatHistoryAdapter(this, R.layout.row_chat_history,loadUsersWithRecentChat());
		mHistoryLv.setAdapter(adapter);
		((ChatHistoryAdapter) mHistoryLv.getAdapter()).notifyDataSetChanged();
	}
}
