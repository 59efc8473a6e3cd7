/*
 * Shows one type of shop message in a pull-to-refresh list that loads pages from the server.
 * Pull-down asks for messages newer than the first row and pull-up for ones older than the last,
 * so msgList is kept newest first. GetMsgListResponseHandler merges each page into msgList, swaps
 * in a fresh adapter and narrows the pull mode when nothing more remains. excuteTask records the
 * time and sort of every request so a retry from the network-error dialog repeats it exactly.
 * onCreate must find views before wiring listeners and the adapter, and it starts the first load
 * last through setRefreshing.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.shop.scj.http.request.core.GetMessageListRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 消息列表
 */
public class MessageListActivity extends BaseActivity implements View.OnClickListener{

	private final static String TAG = "MessageListActivity";
	
	// 载入默认、刷新、加载更多
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_REF = 1;
	private static final int LOAD_MORE = 2;
	
	private TextView mTitleTv;
	private ImageView mBackIv;
	private PullToRefreshListView mListview;
	private LinearLayout mEmptyLl;
	private TextView mEmptyTv;
	private MessageAdapter messageAdapter;
	private List<MessageItem> msgList = new ArrayList<MessageItem>();

	/**
	 * Set from each response; while false, pull-up sends nothing and only ends the pull gesture.
	 */
	private boolean hasMore = false;
	
	/**
	 * Time and sort of the latest request, reused by the retry button of the network-error dialog.
	 */
	private String queryCreated = "";
	private int querySort = LOAD_DEFAULT;
	/**
	 * Message type from the "msgType" extra, 0 when absent; it picks the title and is sent with
	 * every request.
	 */
	private int actListType = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message_list);
		
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		// Puts the list into its refreshing state, which runs the pull-down listener and so issues
		// the first request; with no rows yet that request is LOAD_DEFAULT with an empty time.
		mListview.setRefreshing();
	}
	
	private void init(){
    }
	
	private void getExtraData(){
		actListType = getIntent().getIntExtra("msgType", 0);
	}

	private void findViews() {
		mTitleTv = (TextView) findViewById(R.id.act_message_list_title_tv);
		mBackIv = (ImageView) findViewById(R.id.act_message_list_back_iv);
		mListview = (PullToRefreshListView) findViewById(R.id.act_message_list_lv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_message_list_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_message_list_empty_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The first row is the newest, so its time bounds the refresh; with no rows the
				// request falls back to a plain first page.
				String created = getNewCreateTime(msgList);
				if(TextUtils.isEmpty(created)){
					excuteTask("",LOAD_DEFAULT);
				}else{
					excuteTask(created,LOAD_REF);
				}
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(hasMore){
					String created = getOldCreateTime(msgList);
					// An empty list has no oldest time, so this falls back to a first-page request
					// with an empty time.
					if(TextUtils.isEmpty(created)){
						excuteTask("",LOAD_DEFAULT);
					}else{
						excuteTask(created,LOAD_MORE);
					}
				}else{
					// No request is sent here, so nothing else would call onRefreshComplete; it is
					// posted to run 500 ms later.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mListview.onRefreshComplete();
						}
					}, 500);
				}
			}
		});
	}

	private void initViews() {
		// Type 0 is titled trade messages, 1 system messages, and any other value message records.
		if(actListType==0){
			mTitleTv.setText("交易消息");
		}else if(actListType==1){
			mTitleTv.setText("系统消息");
		}else{
			mTitleTv.setText("消息记录");
		}
		// The adapter holds a reference to msgList, but the response handler may replace that list
		// object, so a new adapter is built after each response.
		messageAdapter = new MessageAdapter(this, msgList);
		mListview.setAdapter(messageAdapter);
	}

	/**
	 * Each call makes its own handler carrying this sort, so a response is merged by the sort of
	 * its own request even if later calls change querySort.
	 */
	private void excuteTask(String created,int sort) {
		queryCreated = created;
		querySort = sort;
		GetMessageListRequest request = new GetMessageListRequest(
				new GetMsgListResponseHandler(sort), application.getShopUser()
						.getSpId(), created, sort,actListType);
		request.sendResquest();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_message_list_back_iv:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 获取当前列表中最早的消息时间
	 * @return 最早消息时间
	 */
	private String getOldCreateTime(List<MessageItem> list){
		if(list == null || list.size() == 0){
			return "";
		}
		return list.get(list.size()-1).getDate();
	}
	/**
	 * 获取当前列表中最新的消息时间
	 * @return 最新消息时间
	 */
	private String getNewCreateTime(List<MessageItem> list){
		if(list == null || list.size() == 0){
			return "";
		}
		return list.get(0).getDate();
	}

	/**
	 * Binds msgList rows to item_message views, reusing each row's ViewHolder through the view
	 * tag.
	 */
	private class MessageAdapter extends BaseAdapter {
		private List<MessageItem> listContent = null;
		private Context mContext;

		public MessageAdapter(Context context, List<MessageItem> list) {
			mContext = context;
			listContent = list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageItem mContent = listContent.get(position);
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_message, null);
				viewHolder.contentTv = (TextView) convertView
						.findViewById(R.id.item_message_content_tv);
				viewHolder.titleTv = (TextView) convertView
						.findViewById(R.id.item_message_title_tv);
				viewHolder.dateTv = (TextView) convertView
						.findViewById(R.id.item_message_date_tv);
				viewHolder.bottomLine = convertView
						.findViewById(R.id.item_message_bottom_line);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.contentTv.setText(mContent.getContent());
			viewHolder.titleTv.setText(mContent.getTitle());
			viewHolder.dateTv.setText(DataUtils.getShortDateYMDDot(mContent.getDate()));
			
			// Hides the divider only under the final row; with 3 items, position 2 hides it and
			// positions 0 and 1 show it.
			if (position == listContent.size() - 1) {
				viewHolder.bottomLine.setVisibility(View.GONE);
			} else {
				viewHolder.bottomLine.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView contentTv;
			TextView titleTv;
			TextView dateTv;
			View bottomLine;
		}

	}

	/**
	 * One parsed message; the adapter shows only title, date and content, while id, status and
	 * type are kept from the JSON.
	 */
	private class MessageItem {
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
	
	/**
	 * Handles one message-list request; sortType decides whether the page is put in front,
	 * appended or replaces the list.
	 */
	private class GetMsgListResponseHandler extends JsonHttpResponseHandler{
		private int sortType = 0;

		public GetMsgListResponseHandler(int sort) {
			super();
			sortType = sort;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Clears the empty view and allows pulling both ways before each request; onSuccess
			// narrows the mode again when needed.
			mEmptyLl.setVisibility(View.GONE);
			mListview.setMode(PullToRefreshBase.Mode.BOTH);
			// A pull already shows its own indicator, so the progress dialog appears only for
			// requests started otherwise, such as a retry.
			if(!mListview.isRefreshing()){
				showProgress();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Responses that arrive after the page has stopped are dropped without touching the
			// views.
			if(isPageStop){
				return;
			}
			JSONArray orders;
			try {
				// Both keys are read before the loop; a missing key in any item throws, skipping
				// the merge and leaving msgList unchanged, though hasMore already holds the new
				// value.
				orders = response.getJSONArray("list");
				hasMore = response.getBoolean("hasMore");	
				
				int idx = 0;
				int listSize =  orders.length();
				List<MessageItem> tempList = new ArrayList<MessageItem>();
				for(int i=0;i<listSize;i++){
					JSONObject msg = orders.getJSONObject(i);
					// JSON keys map to fields here: "created" becomes the date and "text" the
					// content.
					tempList.add(new MessageItem(
							msg.getString("msgId"), 
							msg.getString("title"), 
							msg.getString("created"), 
							msg.getString("text"), 
							msg.getInt("status"), 
							msg.getInt("msgType")));
				}
				
				// LOAD_REF puts the new page in front, LOAD_MORE appends it, and any other sort
				// replaces the whole list.
				if(sortType == LOAD_REF){
					tempList.addAll(msgList);
					msgList = tempList;
				}else if(sortType == LOAD_MORE){
					// After the append, the selection lands two rows before the first new one;
					// with 20 old rows idx is 18. Other sorts keep idx 0 and show the top.
					idx = msgList.size()-2;
					msgList.addAll(tempList);
				}else{
					msgList.clear();
					msgList = tempList;
				}
				
				// A fresh adapter is needed because LOAD_REF and the default branch point msgList
				// at another list object.
				messageAdapter = new MessageAdapter(MessageListActivity.this, msgList);
				mListview.setAdapter(messageAdapter);
				ListView list = mListview.getRefreshableView();
				list.setSelection(idx);
				
				// With no rows, the empty text "暂无数据" (no data) shows and only pull-down stays
				// enabled.
				if(msgList.size() == 0){
					mEmptyLl.setVisibility(View.VISIBLE);
					mEmptyTv.setText("暂无数据");
					mListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);	
				}
				
				// Without more pages, pull-up is turned off by allowing only pull-down, and any
				// pull in progress is ended.
				if(!hasMore){
					mListview.onRefreshComplete();
					mListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
			if(isPageStop){
				return;
			}
			// Retrying calls excuteTask with the stored queryCreated and querySort, so the same
			// page is asked for again.
			showConfirm(MessageListActivity.this, R.string.tips,
					R.string.network_error_tips, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							excuteTask(queryCreated,querySort);
						}
					}, null);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			if(isPageStop){
				return;
			}
			try {
				int errorCode = errorResponse.getInt("code");
				String errorMsg = errorResponse.getString("message");
				// Code 39 shows a timestamp toast when the message mentions "timestamp" and a
				// parameter toast otherwise; other codes show the server's message as is.
				if(errorCode == 39){
					if(errorMsg.contains("timestamp")){
						showToast(R.string.timestamp_invalid);
					}else{
						showToast(R.string.sys_param_invalid);
					}
				}else{
					showToast(errorMsg);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		@Override
		public void onFinish() {
			// Runs after success or failure; the progress dialog is always dismissed, but the pull
			// is ended only while the page is active.
			dissProgress();
			if(!isPageStop){
				mListview.onRefreshComplete();
			}
		}

	}

}
