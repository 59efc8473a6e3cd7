/*
 * Shows the shop's system messages in a pull-to-refresh list that pages by each message's creation
 * time. Every load goes through excuteSysMsgTask with a sort mode. Pulling down asks for items
 * newer than the first row (LOAD_REF). Pulling up asks for items older than the last row
 * (LOAD_MORE). An empty list loads from scratch (LOAD_DEFAULT). GetMsgListResponseHandler merges
 * each page into msgList according to that mode, rebuilds the adapter, and sets the list's pull
 * mode from the server's hasMore flag. That mode in turn gates the automatic load-more in the
 * scroll listener.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetMessageListRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LookOverMessageActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Sort modes sent with the request and kept by each response handler to decide how the page is
	 * merged.
	 */
	private final static int LOAD_REF = 1;
	private final static int LOAD_DEFAULT = 0;
	private final static int LOAD_MORE = 2;
	private final static int QUERY_UNREAD_SUCCESS = 600;
	private ImageView mBackIv;
	private PullToRefreshListView mSysMessageLv;
	private LinearLayout mEmptyLl;
	private TextView mEmptyTv;
	private int mSysUnreadCount = 0; 			//系统消息的未读量
	private MessageAdapter messageAdapter;
	private List<MessageItem> msgList = new ArrayList<MessageItem>();
	/**
	 * Set from each successful reply; pull-up only fetches while it is true.
	 */
	private boolean hasMore = false;
	/**
	 * Used here only to post the delayed end of a pull-up when no more pages exist.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_UNREAD_SUCCESS:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_over_message);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void init() {
	}
	private void getExtraData() {
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_look_over_message_back_iv);
		mSysMessageLv = (PullToRefreshListView) findViewById(R.id.act_look_over_message_system_lv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_look_over_message_list_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_look_over_message_list_empty_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
	}

	/**
	 * Each request gets its own handler instance carrying the sort mode, so the merge matches the
	 * request that produced it.
	 */
	private void excuteSysMsgTask(String created, int sort) {
		GetMessageListRequest request = new GetMessageListRequest(
				new GetMsgListResponseHandler(sort), application.getShopUser()
						.getSpId(), created, sort, 1);
		request.sendResquest();
	}
	
	private void initViews () {
		messageAdapter = new MessageAdapter(context, msgList);
		mSysMessageLv.setAdapter(messageAdapter);
		// Item clicks are accepted but do nothing.
		mSysMessageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		mSysMessageLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String created = getNewCreateTime(msgList);
				// With no rows there is no cursor, so both pull directions fall back to a full
				// LOAD_DEFAULT load.
				if (TextUtils.isEmpty(created)) {
					excuteSysMsgTask("", LOAD_DEFAULT);
				} else {
					excuteSysMsgTask(created, LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasMore) {
					String created = getOldCreateTime(msgList);
					if (TextUtils.isEmpty(created)) {
						excuteSysMsgTask("", LOAD_DEFAULT);
					} else {
						excuteSysMsgTask(created, LOAD_MORE);
					}
				} else {
					// Nothing to fetch; the pull indicator is still closed after 500 ms so it does
					// not stay spinning.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mSysMessageLv.onRefreshComplete();
						}
					}, 500);
				}
			}
		});
		mSysMessageLv.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page automatically when the end of the list is almost reached
				if (firstVisibleItem +  visibleItemCount==totalItemCount-1) {
					// Mode BOTH means more pages exist and no automatic load is running. Switching
					// to PULL_FROM_END first stops this firing again on every scroll event, and
					// the reply then sets the mode again.
					if (mSysMessageLv.getMode()==PullToRefreshBase.Mode.BOTH) {
						mSysMessageLv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						mSysMessageLv.setRefreshing();
					}
				}
			}
			
		});
		// Starts the first load through onPullDownToRefresh; msgList is empty then, so it becomes
		// a LOAD_DEFAULT request.
		mSysMessageLv.setRefreshing();
	}
	
	/**
	 * The last row is the oldest, since refreshes are prepended and pages of older items are
	 * appended.
	 */
	private String getOldCreateTime(List<MessageItem> list) {
		if (list == null || list.size() == 0) {
			return "";
		}
		return list.get(list.size() - 1).getDate();
	}

	private String getNewCreateTime(List<MessageItem> list) {
		if (list == null || list.size() == 0) {
			return "";
		}
		return list.get(0).getDate();
	}
	
	private void excuteTask() {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_look_over_message_back_iv:
			finish();
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("InflateParams")
	private class MessageAdapter extends BaseAdapter {
		/**
		 * Holds the same list object as the activity, so the handler builds a new adapter whenever
		 * msgList is replaced.
		 */
		private List<MessageItem> listContent  = null;
		private Context mContext;
		public MessageAdapter(Context mContext, List<MessageItem> list) {
			this.mContext = mContext;
			this.listContent = list;
		}
		
		@Override
		public int getCount() {
			return listContent == null ? 0 : listContent.size();
		}
		
		@Override
		public Object getItem(int position) {
			return listContent.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			MessageItem mContent= listContent.get(position);
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.item_message, null);
				viewHolder.contentTv = (TextView) view.findViewById(R.id.item_message_content_tv);
				viewHolder.titleTv = (TextView) view.findViewById(R.id.item_message_title_tv);
				viewHolder.dateTv = (TextView) view.findViewById(R.id.item_message_date_tv);
				viewHolder.bottomLine = view.findViewById(R.id.item_message_bottom_line);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.contentTv.setText(mContent.getContent());
			viewHolder.titleTv.setText(mContent.getTitle());
			viewHolder.dateTv.setText(DataUtils.getShortDateYMDDot(mContent.getDate()));
			// Hides the divider on the final row only; with 5 items, position 4 has no line.
			if (position == listContent.size()-1) {
				viewHolder.bottomLine.setVisibility(View.GONE);
			} else {
				viewHolder.bottomLine.setVisibility(View.VISIBLE);
			}
			return view;
		}

		class ViewHolder {
			TextView contentTv;
			TextView titleTv;
			TextView dateTv;
			View bottomLine;
		}
	}
	
	private class GetMsgListResponseHandler extends MyJsonHttpResponseHandler {
		private int sortType;
		
		public GetMsgListResponseHandler(int sort) {
			sortType = sort;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			mEmptyLl.setVisibility(View.GONE);
			// A pull gesture already shows its own indicator, so the progress dialog appears only
			// for loads started without one.
			if (!mSysMessageLv.isRefreshing()) {
			showProgress();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);
				try {
					JSONArray arr = response.getJSONArray("list");
					// Read before the items, so a reply without hasMore skips the whole merge
					// through the catch below.
					hasMore = response.getBoolean("hasMore");
					int size = arr.length();
					List<MessageItem> tempList = new ArrayList<MessageItem>();
					for (int i = 0; i < size; i++) {
						JSONObject obj = arr.getJSONObject(i);
						tempList.add(new MessageItem(obj.getString("msgId"),obj.getString("title"),obj.getString("created"),obj.getString("text"),obj.getInt("status"),obj.getInt("msgType")));						
					}
					// LOAD_REF puts the new page before existing items. LOAD_MORE appends and keeps
					// the selection at the old last row, e.g. 20 rows selects index 19. Any other
					// value replaces the list and selects row 0.
					int listSelection = 0;
					if (sortType == LOAD_REF) {
						tempList.addAll(msgList);
						msgList = tempList;
					} else if (sortType == LOAD_MORE) {
						// LOAD_MORE is only sent with a non-empty list, so this index is at least
						// 0.
						listSelection = msgList.size() - 1;
						msgList.addAll(tempList);
					} else {
						msgList.clear();
						msgList = tempList;
					}
					// A new adapter is needed because LOAD_REF and the default case replace
					// msgList with a new list object that the old adapter does not hold.
					messageAdapter = new MessageAdapter(LookOverMessageActivity.this, msgList);
					mSysMessageLv.setAdapter(messageAdapter);
					ListView actualListView = mSysMessageLv.getRefreshableView();
					actualListView.setSelection(listSelection);
					// An empty result shows the empty view and allows only pull-down from then on.
					if (msgList.size()==0) {
						mEmptyLl.setVisibility(View.VISIBLE);
						mEmptyTv.setText("暂无数据");
						mSysMessageLv.onRefreshComplete();
						mSysMessageLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					if (!hasMore) {
						mSysMessageLv.onRefreshComplete();
						mSysMessageLv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						
					} else {
						mSysMessageLv.setMode(PullToRefreshBase.Mode.BOTH);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after the try, so it happens even when parsing the reply failed.
				SCJShopApplication.getInstance().setHasSysMessage(false);
			}
		}

		@Override
		public void onFinish() {
				dissProgress();
				mSysMessageLv.onRefreshComplete();
		}
	}
	
	/**
	 * Holds one message as parsed from the reply. Its date holds the raw created value, which
	 * serves both as the paging cursor and, formatted, as the shown date.
	 */
	private class MessageItem  {
		private String title;
		private String date;
		private String content;
		private String msgId;
		private int status;
		private int messageType;

		public MessageItem(String msgId,String title, String date, String content,int status,int messageType) {
			this.msgId = msgId;
			this.title = title;
			this.date = date;
			this.content = content;
			this.status = status;
			this.messageType = messageType;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getMsgId() {
			return msgId;
		}

		public void setMsgId(String msgId) {
			this.msgId = msgId;
		}
		
		
		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
		
		public int getMessageType() {
			return messageType;
		}

		public void setMessageType(int messageType) {
			this.messageType = messageType;
		}
	}
}
