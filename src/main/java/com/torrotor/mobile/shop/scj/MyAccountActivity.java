/*
 * Shows the shop account screen. It reads the shop user's score and displays it both as text and
 * as five half-step star images. Taps on each row open another screen or start logout. Logout
 * sends a LogoutRequest and starts the button's loading animation, and LogoutRequestHandler
 * handles the reply. On success that handler posts a delayed LOGOUT_SUCCESS message to mHandler,
 * which sets the result, raises MainActivity.isQuit, overwrites the stored shop-user preference
 * and finishes the activity; the failure paths instead restore the button with the logout label.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.LogoutRequest;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MyAccountActivity";
	/**
	 * Message code that LogoutRequestHandler posts and mHandler checks; handleMessage ignores any
	 * other what value.
	 */
	private static final int LOGOUT_SUCCESS = 400;
	private ImageView mBackIv;
	private RelativeLayout mShopInfoRl;
	private RelativeLayout mQualityInfoRl;
	private RelativeLayout mModifyPasswordRl;
	private RelativeLayout mEvaluateRl;
	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	private TextView mEvaluateTv;
	private ImageView mEvaluateStar1Iv;
	private ImageView mEvaluateStar2Iv;
	private ImageView mEvaluateStar3Iv;
	private ImageView mEvaluateStar4Iv;
	private ImageView mEvaluateStar5Iv;
	/**
	 * Created by the field initializer on the thread that builds the activity, so the delayed
	 * logout message is handled on that thread's looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOGOUT_SUCCESS) {
				// RESULT_OK reaches the caller only if this activity was started for a result.
				setResult(Activity.RESULT_OK);
				MainActivity.isQuit = true;
				// Overwrites the saved shop-user preference entry; this class itself never reads
				// it back, since the score comes from application.getShopUser().
				PrefUtils.writeString(application,
						"com.torrotor.mobile.shop.scj.shop_user", "");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		init();
		getExtraData();
		// findViews must run before addListeners and initViews, because both dereference the view
		// fields it fills; calling them earlier throws a NullPointerException.
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	private void init() {
	}

	private void getExtraData() {
	}

	/**
	 * Each cast assumes the id has that widget type in activity_my_account; a mismatch throws
	 * ClassCastException.
	 */
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_my_account_back_iv);
		mShopInfoRl = (RelativeLayout) findViewById(R.id.act_my_account_shop_info_rl);
		mQualityInfoRl = (RelativeLayout) findViewById(R.id.act_my_account_quality_info_rl);
		mModifyPasswordRl = (RelativeLayout) findViewById(R.id.act_my_account_modify_password_rl);
		mEvaluateRl = (RelativeLayout) findViewById(R.id.act_my_account_evaluate_rl);
		mCommitLl = (LinearLayout) findViewById(R.id.act_my_account_logout_commit_ll);
		mCommitIv = (ImageView) findViewById(R.id.act_my_account_logout_commit_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_my_account_logout_commit_tv);
		mEvaluateTv = (TextView) findViewById(R.id.act_my_account_evaluate_score_tv);
		mEvaluateStar1Iv = (ImageView) findViewById(R.id.act_my_account_evaluate_star1_iv);
		mEvaluateStar2Iv = (ImageView) findViewById(R.id.act_my_account_evaluate_star2_iv);
		mEvaluateStar3Iv = (ImageView) findViewById(R.id.act_my_account_evaluate_star3_iv);
		mEvaluateStar4Iv = (ImageView) findViewById(R.id.act_my_account_evaluate_star4_iv);
		mEvaluateStar5Iv = (ImageView) findViewById(R.id.act_my_account_evaluate_star5_iv);
	}

	private void addListeners() {
		// All six clickable views share this activity as listener, and onClick tells them apart by
		// view id.
		mBackIv.setOnClickListener(this);
		mShopInfoRl.setOnClickListener(this);
		mQualityInfoRl.setOnClickListener(this);
		mModifyPasswordRl.setOnClickListener(this);
		mCommitLl.setOnClickListener(this);
		mEvaluateRl.setOnClickListener(this);
	}

	private void initViews() {
		initEvaluateViews();
	}

	private void initEvaluateViews() {
		// The score is taken as a string from getShopUser(). It is shown with the "分" suffix and
		// also drawn as stars.
		String score = application.getShopUser().getScore();
		mEvaluateTv.setText(score + "分");
		showShopScoreStar(score);
	}

	private void excuteTask() {
	}

	@Override
	public void onClick(View v) {
		// Ids with no case are ignored. The back icon only finishes, the four row cases open
		// another activity on top of this one, and only the logout case stays on this screen.
		switch (v.getId()) {
		case R.id.act_my_account_back_iv:
			finish();
			break;
		case R.id.act_my_account_shop_info_rl:
			startActivity(new Intent(MyAccountActivity.this,
					ShopInfoActivity.class));
			break;
		case R.id.act_my_account_quality_info_rl:
			startActivity(new Intent(MyAccountActivity.this,
					QualityInfoActivity.class));
			break;
		case R.id.act_my_account_modify_password_rl:
			startActivity(new Intent(MyAccountActivity.this,
					ModifyPasswordActvity.class));
			break;
		case R.id.act_my_account_evaluate_rl:
			startActivity(new Intent(MyAccountActivity.this,
					EvaluateListActivity.class));
			break;
		case R.id.act_my_account_logout_commit_ll:
			logoutTask();
			break;
		}
	}

	private void logoutTask() {
		// The request is sent first and the animation starts right after; the reply arrives later
		// in LogoutRequestHandler, which ends the animation through clearCommitAnimation.
		LogoutRequest request = new LogoutRequest(
				new LogoutRequestHandler());
		request.sendResquest();
		commitAnimation(mCommitLl, mCommitIv, mCommitTv, "正在退出...");
	}

	/**
	 * 半颗星的情况
	 * 
	 * @param score
	 *            评分
	 */
	private void showShopScoreStar(String score) {
		// Score must be a numeric string: parseDouble throws NumberFormatException otherwise, and
		// because this runs from initEvaluateViews the exception leaves onCreate.
		double tempScore = Double.parseDouble(score);
		// Doubling and casting counts half stars, truncating toward zero: 3.7 gives 7.4, then 7,
		// which draws three full stars and a half fourth; 4.99 gives 9, not 10.
		int star = (int) (tempScore * 2);
		// Each case sets all five stars. Results outside 0 to 10, such as 5.5 giving 11, match no
		// case and leave the stars as the layout drew them; a score above -0.5 and below 0 casts
		// to 0 and shows all empty.
		switch (star) {
		case 0:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		// An odd count puts the half image on star (star + 1) / 2, with full stars before it and
		// empty ones after; here that is the first star.
		case 1:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 2:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 3:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 4:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 5:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 6:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_empty_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 7:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_half_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 8:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 9:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_half_md);
			break;
		case 10:
			mEvaluateStar1Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar2Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar3Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar4Iv.setBackgroundResource(R.drawable.star_md);
			mEvaluateStar5Iv.setBackgroundResource(R.drawable.star_md);
			break;
		}
	}

	/**
	 * Handles the logout response and drives the commit button animation. The delayed finish is
	 * scheduled only when the server reports success; otherwise the button is restored.
	 */
	private class LogoutRequestHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// The callback acts only while isPageStop is false; otherwise the reply is dropped
			// without touching the views or posting the message.
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);
				try {
					// getBoolean throws if successful is missing or not a boolean; then only the
					// catch's log line runs and clearCommitAnimation is not called.
					if (response.getBoolean("successful")) {
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv,
								"退出成功", true);
						// The success label is set first, and mHandler finishes the screen 1200 ms
						// later.
						mHandler.sendEmptyMessageDelayed(LOGOUT_SUCCESS, 1200);
					} else {
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "退出登录",
								false);
					}
				} catch (JSONException e) {
					Log.e(TAG, "json string parse error(getCheckCode)");
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Runs when the error body parses as JSON; the other overload covers a plain-text
			// body, and both restore the logout label with false.
			if (!isPageStop) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "退出登录",
						false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, responseString, throwable);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "退出登录",
						false);
			}
		}

		/**
		 * Empty and with no super call, so the base handler's onFinish does not run for this
		 * request.
		 */
		@Override
		public void onFinish() {
		}
	}
}
