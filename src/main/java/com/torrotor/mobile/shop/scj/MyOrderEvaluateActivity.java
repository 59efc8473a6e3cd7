/*
 * Shows one customer review of an order (title, content, nickname, date and a 1–5 star score),
 * taken from the "comment" Parcelable in the launching intent, and lets the shop send one reply to
 * it. onCreate runs getExtraData, findViews, addListeners and initViews in that order, because
 * initViews reads both mComment and the found views. A reply goes out through
 * UpdateShopCommentRequest with a CommitResponseHandler. That handler restores the commit button
 * on failure, or on success posts a delayed COMMIT_SUCCESS message. mHandler then returns the
 * reply text to the caller in the "reply" extra and closes the screen.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.UpdateShopCommentRequest;
import com.torrotor.mobile.shop.scj.model.Comment;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderEvaluateActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message code that CommitResponseHandler sends to mHandler once the server reports the reply
	 * as accepted.
	 */
	private static final int COMMIT_SUCCESS = 120;
	/**
	 * Review on display, read from the intent before any view is filled; initViews and
	 * excuteCommitTask both dereference it without a null check, so the launching intent must
	 * carry a "comment" extra.
	 */
	private Comment mComment;

	private ImageView mBackIv;
	private TextView mTitleTv;
	private TextView mContentTv;
	private TextView mCustomerTv;
	private TextView mDateTv;
	private ImageView mEvaluateStar1Iv;
	private ImageView mEvaluateStar2Iv;
	private ImageView mEvaluateStar3Iv;
	private ImageView mEvaluateStar4Iv;
	private ImageView mEvaluateStar5Iv;
	private LinearLayout mCommitReplyLl;
	private LinearLayout mReplyConll;
	private TextView mCommitTv;
	private LinearLayout mReplyll;
	private TextView mReplyContentTv;
	private ImageView mCommitIv;
	private EditText mReplyEdt;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == COMMIT_SUCCESS) {
				hideSoftInput();
				Intent resultIntent = new Intent();
				// The reply is read from the edit box when the message arrives, and returned with
				// RESULT_OK so the calling screen can pick it up in onActivityResult.
				resultIntent.putExtra("reply", mReplyEdt.getText().toString());
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				int what = msg.what;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_evaluate);
		// getExtraData must come before initViews, which reads mComment to fill the views.
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void getExtraData() {
		mComment = (Comment) getIntent().getParcelableExtra("comment");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_my_order_evaluate_back_iv);
		mTitleTv = (TextView) findViewById(R.id.act_my_order_evaluate_title_tv);
		mContentTv = (TextView) findViewById(R.id.act_my_order_evaluate_content_tv);
		mCustomerTv = (TextView) findViewById(R.id.act_my_order_evaluate_customer_tv);
		mDateTv = (TextView) findViewById(R.id.act_my_order_evaluate_date_tv);
		mEvaluateStar1Iv = (ImageView) findViewById(R.id.act_my_order_evaluate_star1_iv);
		mEvaluateStar2Iv = (ImageView) findViewById(R.id.act_my_order_evaluate_star2_iv);
		mEvaluateStar3Iv = (ImageView) findViewById(R.id.act_my_order_evaluate_star3_iv);
		mEvaluateStar4Iv = (ImageView) findViewById(R.id.act_my_order_evaluate_star4_iv);
		mEvaluateStar5Iv = (ImageView) findViewById(R.id.act_my_order_evaluate_star5_iv);
		mReplyEdt = (EditText) findViewById(R.id.act_my_order_evaluate_reply_content_edt);
		mCommitReplyLl = (LinearLayout) findViewById(R.id.act_my_order_evaluate_reply_commit_ll);
		mCommitIv = (ImageView) findViewById(R.id.act_my_order_evaluate_reply_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_my_order_evaluate_reply_commit_tv);
		mReplyConll = (LinearLayout) findViewById(R.id.act_my_order_evaluate_reply_con_ll);
		mReplyll = (LinearLayout) findViewById(R.id.act_my_order_evaluate_reply_ll);
		mReplyContentTv = (TextView) findViewById(R.id.act_my_order_evaluate_reply_content_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mCommitReplyLl.setOnClickListener(this);
		// Focus changes alone would miss a tap on a field that is already focused, since no new
		// focus event fires; the click listener below covers that case.
		mReplyEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 输入回复时滚动到底部
				scrollToBottom(
						(ScrollView) findViewById(R.id.act_my_order_evaluate_sc),
						findViewById(R.id.act_my_order_evaluate_inner));
			}
		});
		mReplyEdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 输入回复时滚动到底部
				scrollToBottom(
						(ScrollView) findViewById(R.id.act_my_order_evaluate_sc),
						findViewById(R.id.act_my_order_evaluate_inner));
			}
		});
	}

	/**
	 * With no reply yet, the commit row is shown. With an existing reply, the edit box is filled,
	 * disabled and greyed, the input and commit rows are hidden, and the reply is shown as plain
	 * text, so no second reply can be sent from here.
	 */
	private void initViews() {
		showShopScoreStar(mComment.getScore());
		mTitleTv.setText(mComment.getTitle());
		// An empty review body hides its text view instead of leaving a blank gap.
		if(TextUtils.isEmpty(mComment.getContent())){
			mContentTv.setVisibility(View.GONE);
		}else{
			mContentTv.setText(mComment.getContent());
		}
		mCustomerTv.setText(mComment.getNick());
		mDateTv.setText(DataUtils.getShortDateYMDDot(mComment
				.getCreated()));
		if (TextUtils.isEmpty(mComment.getReply())) {
			mCommitReplyLl.setVisibility(View.VISIBLE);
		} else {
			mReplyEdt.setText(mComment.getReply());
			mReplyEdt.setEnabled(false);
			mReplyEdt.setTextColor(getResources().getColor(R.color.scj_grey));
			mCommitReplyLl.setVisibility(View.GONE);
			mReplyConll.setVisibility(View.GONE);
			mReplyll.setVisibility(View.VISIBLE);
			mReplyContentTv.setText(mComment.getReply());
		}
	}

	/**
	 * The commit animation starts before the request is built. The handler keeps a reference to
	 * the request so it can resend the same reply after a session failure.
	 */
	private void excuteCommitTask(String reply) {
		// 开启提交动画
		commitAnimation(mCommitReplyLl, mCommitIv, mCommitTv, "提交中...");
		UpdateShopCommentRequest request = new UpdateShopCommentRequest(
				application, mComment.getTradeCode(), reply);
		CommitResponseHandler responseHandler = new CommitResponseHandler(
				request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_my_order_evaluate_back_iv: {
			finish();
		}
			break;
		case R.id.act_my_order_evaluate_reply_commit_ll: {
			// An empty reply is ignored: no request is sent and the button keeps its state.
			if (!TextUtils.isEmpty(mReplyEdt.getText().toString())) {
				excuteCommitTask(mReplyEdt.getText().toString());
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Turns the server response into the button's final state; only a response whose "successful"
	 * field reads "true" leads to the activity finishing.
	 */
	private class CommitResponseHandler extends MyJsonHttpResponseHandler {
		private UpdateShopCommentRequest request;

		public CommitResponseHandler(UpdateShopCommentRequest request) {
			this.request = request;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			try {
				// getString also turns a JSON boolean true into "true". A missing field throws
				// JSONException, which is only printed, and no clearCommitAnimation call is made.
				if (response.getString("successful").equals("true")) {
					// 提交成功
					clearCommitAnimation(mCommitReplyLl, mCommitIv, mCommitTv,
							"提交成功", true);
					// Finishing is deferred by 1200 ms through mHandler instead of happening here,
					// so the screen stays up briefly after the success call.
					mHandler.sendEmptyMessageDelayed(COMMIT_SUCCESS, 1200);
				} else {
					clearCommitAnimation(mCommitReplyLl, mCommitIv, mCommitTv, "提交",
							false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// A 400 whose body has "code" 21 resends the request, passing this same handler so the
			// retry's result lands here again. Any other code resets the button, including 0 when
			// the body has no "code" field.
			if (statusCode == 400) {
				int code = 0;
				try {
					code = errorResponse.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code == 21) {
					// 会话失效，重新发送请求
					request.failedSessionReSend(application, this);
				} else {
					clearCommitAnimation(mCommitReplyLl, mCommitIv, mCommitTv,
							"提交", false);
				}
			} else {
				clearCommitAnimation(mCommitReplyLl, mCommitIv, mCommitTv, "提交",
						false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Failures with a non-JSON body always reset the button to its submit label.
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitReplyLl, mCommitIv, mCommitTv, "提交",
					false);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * Fills stars from the left, e.g. score 3 gives stars 1–3 the star drawable and 4–5
	 * star_empty. Scores outside 1–5 leave the backgrounds as they were.
	 */
	private void showShopScoreStar(int score) {
		// 设置店铺评分
		switch (score) {
		case 1: {
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty);
		}
			break;
		case 2: {
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty);
		}
			break;
		case 3: {
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty);
		}
			break;
		case 4: {
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty);
		}
			break;
		case 5: {
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 滚动到屏幕底部
	 */
	private void scrollToBottom(final ScrollView scroll, final View inner) {
		// This local Handler is separate from the mHandler field and only runs the delayed scroll,
		// 300 ms later, after the focus or click has been handled.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				// Scroll distance is the content height minus the viewport height, e.g. 1500 − 900
				// scrolls to y=600. Content shorter than the viewport, e.g. 700 − 900, clamps to
				// 0.
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollTo(0, offset);
			}
		}, 300L);
	}
}
