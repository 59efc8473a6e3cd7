/*
 * Feedback screen built on FeedbackAgent. init first writes the current shop user's contact to the
 * agent and loads the default conversation's replies, and it must run before initView, which
 * builds the list adapter from those replies. Sending checks for non-empty text, adds a user
 * reply, shows a cancelable progress dialog and syncs the conversation. When the sent list is
 * non-empty, the input is cleared, the list is rebuilt and it scrolls to the newest reply.
 * Developer replies that arrive during the sync only trigger a toast.
 */
package com.torrotor.mobile.shop.scj;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
* Package: com.torrotor.mobile.shop.scj 
* ClassName: FeedBackActivity 
* Annotation： 意见反馈页面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView mBackIv;
	private TextView mQuestionTv;
	private EditText mContentEdt;
	private Button mSendBtn;
	private ListView mFeedBackLv;
	private FeedBackAdapter mAdapter;
    private FeedbackAgent mFeedbackAgent;
    /**
     * Default conversation of the agent; sends and syncs go through it.
     */
    private Conversation mConversation;
    /**
     * Replaced after each successful send, which is why the adapter is rebuilt rather than
     * notified.
     */
    private List<Reply> mListReply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_new);
        init();
		getExtraData();
		findViews();
		addListeners();
		initView();
	}
	
	/**
	 * Keeps the feedback contact in step with the logged-in user. The plain entry gets getSpId()
	 * when getShopUser has a non-empty uid, otherwise an empty string. User info is written back
	 * only when that value changed.
	 */
	private void init(){
        mFeedbackAgent = new FeedbackAgent(application);
        String contact = "";
        // With no user or an empty uid the contact stays empty, so after a logout the next open
        // overwrites the stored contact with an empty string.
        if(application.getShopUser() != null && !TextUtils.isEmpty(application.getShopUser().getUid()))
        	contact = application.getShopUser().getSpId();
        
        UserInfo info = mFeedbackAgent.getUserInfo();
        if(info == null)
        	info = new UserInfo();
        Map<String, String> contactMap = info.getContact();
        if(contactMap == null)
        	contactMap = new HashMap<String, String>();
        // A map with no plain entry returns null, which never equals contact, so the first visit
        // always writes. If a stored empty value meets a logged-out user, nothing is written.
        if(!contact.equals(contactMap.get("plain"))){
        	contactMap.put("plain", contact);
        	info.setContact(contactMap);
        	mFeedbackAgent.setUserInfo(info);
        }
        
       mConversation = mFeedbackAgent.getDefaultConversation();
       mListReply = mConversation.getReplyList();
	}
	
	private void getExtraData(){
		
	}
	
	private void findViews(){
		mQuestionTv = (TextView) findViewById(R.id.act_feedback_question_tv);
		mContentEdt = (EditText) findViewById(R.id.act_feedback_content_edt);
		mSendBtn = (Button) findViewById(R.id.act_feedback_send_btn);
		mFeedBackLv = (ListView) findViewById(R.id.act_feedback_lv);
		mBackIv = (ImageView) findViewById(R.id.act_feedback_back_iv);
	}
	
	private void addListeners(){
		mBackIv.setOnClickListener(this);
		mQuestionTv.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mContentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}
	
	private void initView(){
		mAdapter = new FeedBackAdapter(context, mListReply);
		mFeedBackLv.setAdapter(mAdapter);
		// Row 0 is a header, so index size is the last row. For example, with 3 replies the rows
		// are 0 to 3 and selecting 3 shows the newest.
		if(mListReply != null)
			mFeedBackLv.setSelection(mListReply.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_feedback_back_iv:
			finish();
			break;
		case R.id.act_feedback_question_tv:
			showToast("常见问题");
			break;
		case R.id.act_feedback_send_btn:
			if(checkInput()){
				// The reply is added locally before the sync that sends it.
				mConversation.addUserReply(mContentEdt.getText().toString());
				// A cancel only sets isProCanceledCallBackAbort; the sync continues and its
				// callback still runs.
				showProgress(true);
				mConversation.sync(new SyncListener() {
                    @Override
                    public void onSendUserReply(List<Reply> replyList) {
                    	// An empty sent list, as after a failed send, only dismisses the progress.
                    	if(replyList.size() != 0){
                    		showToast("反馈发送成功");
                    		mContentEdt.setText("");
                    		dissProgress();
                    		mListReply = mConversation.getReplyList();
                    		// mListReply now refers to a new list, so a fresh adapter is built
                    		// around it.
                    		mAdapter = new FeedBackAdapter(context, mListReply);
                    		mFeedBackLv.setAdapter(mAdapter);
                    		mFeedBackLv.setSelection(mListReply.size());
                    	} else {
                    		dissProgress();
                    	}
                    }

                    @Override
                    public void onReceiveDevReply(List<Reply> replyList) {
                    	// Arriving developer replies are only announced here; the list is not
                    	// refreshed by them.
                    	if(replyList.size() != 0){
                    		showToast("问题反馈有新回复啦~");
                    	}
                    }
                });
			}
			break;
		default:
			break;
		}
	}
	
	//==================================func=========================================
	
	private boolean checkInput(){
		boolean result = true;
		
		// TextUtils.isEmpty checks only length, so text made only of spaces passes and is sent.
		if(TextUtils.isEmpty(mContentEdt.getText().toString())){
			result = false;
			showToast("请输入反馈内容");
		}
		
		return result;
	}
	
	//==================================inner=========================================
	
	class FeedBackAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<Reply> listContent = null;
		
		public FeedBackAdapter(Context mContext, List<Reply> list) {
			this.mContext = mContext;
			this.listContent = list;
		}

		@Override
		public int getCount() {
			// For example, 3 replies give 4 rows; a null list gives 1.
			return listContent == null ? 1 : listContent.size() + 1;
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
			Reply mContent = null;
			// convertView is ignored, so each call inflates a new row.
			final ViewHolder viewHolder = new ViewHolder();
			View rowView = null;
			if (position == 0) {
				rowView = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_top, null);
			} else {
				// The header offset is removed here: row 1 shows reply 0.
				mContent = listContent.get(position-1);
				rowView = LayoutInflater.from(mContext).inflate(R.layout.item_feedback, null);
			}
			if(position != 0) {
				viewHolder.nameTv = (TextView) rowView.findViewById(R.id.item_feedback_name_tv);
				viewHolder.dateTimeTv = (TextView) rowView.findViewById(R.id.item_feedback_datetime_tv);
				viewHolder.contentTv = (TextView) rowView.findViewById(R.id.item_feedback_content_tv);
				
				// Only these three types set the name; any other type keeps the layout's default
				// text.
				if(mContent.type.equals("user_reply"))
					viewHolder.nameTv.setText("用户");
				else if(mContent.type.equals("dev_reply"))
					viewHolder.nameTv.setText("客服妹子回复");
				else if(mContent.type.equals("new_feedback"))
					viewHolder.nameTv.setText("用户");
				Date date = new Date(mContent.created_at);
				// The creation time is turned into a Date and shown in DataUtils' short
				// year-month-day form.
				viewHolder.dateTimeTv.setText(DataUtils.getShortDateTimeYMDDotDate(date));
				viewHolder.contentTv.setText(mContent.content);
			}
			return rowView;
		}
		
		class ViewHolder {
			TextView tipTv;
			TextView nameTv;
			TextView dateTimeTv;
			TextView contentTv;
		}
		
	}
	
}
