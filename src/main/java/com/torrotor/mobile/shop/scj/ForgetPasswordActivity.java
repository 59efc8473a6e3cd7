/*
 * Runs the forgot-password screen in two steps: the user asks for a verification code for a phone
 * number, then submits phone, code and new password to reset the account. A code request goes
 * through ApplyPasswordRequest; a successful reply locks the phone field and the button and starts
 * CodeRunner, which counts down on mHandler and then re-enables the button. Submitting validates
 * with checkInput, starts the commit animation and sends ResetPasswordRequest. Its handler ends
 * the animation and, on success, posts a delayed message that mHandler turns into finish().
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.ApplyPasswordRequest;
import com.torrotor.mobile.shop.scj.http.request.account.ResetPasswordRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBackIv;
	private EditText mCellPhoneEdt, mIdentifyCodeEdt, mPasswordEdt;
	private Button mGetIdentityBtn;
	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv,mShowPasswordTv;
	private CodeRunner mRunner;
	/**
	 * Countdown format string from resources, filled by CodeRunner with the seconds left.
	 */
	private String mText;
	/**
	 * Ticks since the countdown started; CodeRunner sets it back to 0 at the end so the next
	 * countdown starts fresh.
	 */
	private int mCount;
	private boolean isHidePass = true;// 是否隐藏密码,默认隐藏密码
	/**
	 * Message code that mHandler treats as "reset done, close the screen".
	 */
	private static final int RESET_SUCCESS = 400;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		init();
		// findViews must run before addListeners, which uses the views it finds.
		findViews();
		addListeners();
	}
	private void init() {
		mText = getString(R.string.countdown);
		mRunner = new CodeRunner();
	}
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_forget_password_back_iv);
		mCellPhoneEdt = (EditText) findViewById(R.id.act_forget_password_cell_phone_edt);
		mIdentifyCodeEdt = (EditText) findViewById(R.id.act_forget_password_identify_edt);
		mGetIdentityBtn = (Button) findViewById(R.id.act_forget_password_get_identify_code_btn);
		mPasswordEdt = (EditText) findViewById(R.id.act_forget_password_password_edt);
		mCommitLl = (LinearLayout) findViewById(R.id.act_forget_password_commit_ll);
		mCommitIv = (ImageView) findViewById(R.id.act_forget_password_commit_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_forget_password_commit_tv);
		mShowPasswordTv = (TextView) findViewById(R.id.act_forget_password_password_show_tv);
	}
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mGetIdentityBtn.setOnClickListener(this);
		mCommitLl.setOnClickListener(this);
		mShowPasswordTv.setOnClickListener(this);
		// Recolors the show/hide toggle on every edit: blue when the field holds text, hint color
		// when it is empty.
		mPasswordEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 啥也不干
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// 啥也不干
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 监听密码输入框里是否输入，输入了，显示蓝色（显示密码），否则，显示灰色（显示密码或则隐藏密码）
				if(s.length() > 0){ 
					mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_blue));
				}else{
					mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_hint));
				}
				
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_forget_password_back_iv:
			finish();
			break;
		case R.id.act_forget_password_get_identify_code_btn:
			// A code is requested only for an 11-character phone number; otherwise
			// checkPhoneNumber shows a toast and nothing is sent.
			if (checkPhoneNumber()) {
				getIdentifyTask();
			}
			break;
			
		case R.id.act_forget_password_password_show_tv:// 显示/隐藏密码
			// isHidePass tracks which input type is set, so each tap flips between visible and
			// masked text and changes the label to the opposite action.
			if(isHidePass){
				mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);   
				// Changing the input type can move the cursor, so it is put back after the last
				// character.
				mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());   
				mShowPasswordTv.setText(getResources().getString(R.string.hide_password));
				isHidePass = false;
			}else{
				mPasswordEdt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |InputType.TYPE_CLASS_TEXT);//隐藏密码
				mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length()); 
				mShowPasswordTv.setText(getResources().getString(R.string.show_password));
				isHidePass = true;
			}
			break;
			
		case R.id.act_forget_password_commit_ll:
			// The animation starts only after validation passes; ResetPasswordRequestHandler is
			// what stops it.
			if (checkInput()) {
				commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中...");
				resetPassword();
			}
			break;

		default:
			break;
		}
	}

	/** 重置密码 */
	private void resetPassword() {
		// Trims all three fields before sending, so whitespace around them is not sent.
		ResetPasswordRequest request = new ResetPasswordRequest(
				new ResetPasswordRequestHandler(), mCellPhoneEdt.getText()
						.toString().trim(), mIdentifyCodeEdt.getText()
						.toString().trim(), mPasswordEdt.getText().toString()
						.trim());
		request.sendResquest();
	}

	/** 手机号码格式判断 */
	private boolean checkPhoneNumber() {
		// Checks run in order and only the first failure is shown. Only the untrimmed character
		// count is tested, so "13800000000" passes and the 10-character "1380000000" gets the
		// correct-number toast.
		boolean result = false;
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) { // 手机号码为空
			showToast(R.string.please_input_cell_phone);
		} else if (mCellPhoneEdt.getText().toString().length() != 11) {
			showToast(R.string.please_input_correct_cell_phone);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A progress dialog shows from onStart until onFinish, which runs after success and failure
	 * alike.
	 */
	private class GetCheckCodeRequestHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			showProgress(getResources().getString(R.string.loading), true);
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// When either flag is true, everything is skipped, including the countdown start.
			if (!isProCanceledCallBackAbort && !isPageStop) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A missing "successful" key throws JSONException, which shows the JSON error
					// toast instead of either result toast.
					if (response.getBoolean("successful")) {
						showToast(R.string.identify_code_success_tip);
						// The phone field and button are disabled so the number cannot change
						// while a code is pending; CodeRunner later re-enables only the button.
						mCellPhoneEdt.setEnabled(false);
						mGetIdentityBtn.setEnabled(false);
						// Runs the first countdown tick at once; each tick reposts itself.
						mHandler.post(mRunner);
						// 验证码输入框
					    mIdentifyCodeEdt.setFocusable(true);
				        // Moves focus to the code field and forces the soft keyboard up so the
				        // code can be typed.
				        mIdentifyCodeEdt.setFocusableInTouchMode(true);
				        mIdentifyCodeEdt.requestFocus();
				        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(mIdentifyCodeEdt, InputMethodManager.SHOW_FORCED);
				        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);						
					} else {
						showToast(R.string.get_identity_failure);
					}

				} catch (JSONException e) {
					showToast(R.string.response_json_error_tip);
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
		}
	}

	/**
	 * Bound to the thread that creates the activity. Only RESET_SUCCESS is acted on, and it closes
	 * the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == RESET_SUCCESS){
				finish();
			}
		};
	};

	private class ResetPasswordRequestHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Replies that arrive once isPageStop is true are ignored.
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);

				try {
					if (response.getBoolean("successful")) {
						clearCommitAnimation(mCommitLl, mCommitIv,mCommitTv, "提交成功", true);
						// The 1200 ms delay keeps the "提交成功" label visible before RESET_SUCCESS
						// makes mHandler finish the activity.
						mHandler.sendEmptyMessageDelayed(RESET_SUCCESS, 1200);
					} else {
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
					}

				} catch (JSONException e) {
					showToast(R.string.response_json_error_tip);
					e.printStackTrace();
				}

			}
		}

		/**
		 * Both failure overloads restore the button with the "重新提交" label so the user can submit
		 * again.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, responseString, throwable);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
			}
		}
	}

	/** 定时任务 */
	class CodeRunner implements Runnable {
		/**
		 * Each call adds one to mCount. Calls 1 to 30 show 29 down to 0 and repost after 1000 ms.
		 * Call 31 resets mCount, restores the label and enables the button, so a countdown lasts
		 * about 30 seconds.
		 */
		@Override
		public void run() {
			mCount++;
			if (mCount <= 30) {
				mGetIdentityBtn.setText(String.format(mText, (30 - mCount)));
				mHandler.postDelayed(this, 1000);
			} else {
				mCount = 0;
				mGetIdentityBtn.setText(R.string.get_identifying_code);
				mGetIdentityBtn.setEnabled(true);
			}
		}
	}

	/** 请求验证码 */
	private void getIdentifyTask() {
		// Sends the phone number untrimmed, as checkPhoneNumber checked it.
		ApplyPasswordRequest request = new ApplyPasswordRequest(
				new GetCheckCodeRequestHandler(), mCellPhoneEdt.getText()
						.toString());
		request.sendResquest();
	}

	/** 确定按钮输入合法性判断 */
	private boolean checkInput() {
		// Returns true only when every check passes, and only the first failure is toasted. For
		// example, code "123" with password "abc" reports the 4-character code rule, not the
		// password length. The phone is only checked for emptiness here.
		boolean result = false;
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
			showToast(R.string.please_input_cell_phone);
		} else if (TextUtils.isEmpty(mPasswordEdt.getText().toString())) {
			showToast(R.string.please_input_password);
		} else if (TextUtils.isEmpty(mIdentifyCodeEdt.getText().toString())) {
			showToast(R.string.please_input_validate_code);
		} else if (mIdentifyCodeEdt.getText().length() != 4) {
			showToast(R.string.please_input_4_validate_code);
		} else if (mPasswordEdt.getText().length() < 6) {
			showToast(R.string.please_input_password_less_than_6);
		} else {
			result = true;
		}
		return result;
	}
}
