/*
 * Signs a shop user in by phone number and password and routes them by the server's answer. A
 * click on the login button validates the fields, then sends a LoginRequest whose
 * LoginResponseHandler reacts to the reply. A successful reply whose user info the application
 * accepts goes to MainActivity. An error naming an account with no shop goes to registration step
 * two, carrying the typed credentials. Both routes post a message to mHandler, so navigation
 * always runs in handleMessage and never directly inside the HTTP callbacks.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopActivityManager;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.LoginRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Message codes that LoginResponseHandler posts to mHandler; they only need to differ from
	 * each other.
	 */
	private static final int LOGIN_SUCCESS = 400;
	private static final int ADD_SHOP_INFO = 420;
	/**
	 * Compared with the code of the first sub-error in a failed login reply.
	 */
	private static final String ACCOUNT_NO_SHOP = "isv.account-service-error:sp_not_exists";
	private EditText mCellPhoneEdt;
	private EditText mPasswordEdt;
	private TextView mForgetPasswordTv;
	private Button mRegistBtn;
	private Button mLoginBtn;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==LoginActivity.LOGIN_SUCCESS) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
				// Runs after this activity is finished; the register path pushes this activity
				// onto the same manager.
				SCJShopActivityManager.getManagerInstance().popAllActivity();
			} else if (msg.what==LoginActivity.ADD_SHOP_INFO) {
				startRegistStep2Activity();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViews();
		addListeners();
	}
	
	private void findViews() {
		mCellPhoneEdt=(EditText)findViewById(R.id.act_login_cell_phone_number_edt);
		mForgetPasswordTv=(TextView)findViewById(R.id.act_login_forget_password);
		mPasswordEdt=(EditText)findViewById(R.id.act_login_password_edt);
		mRegistBtn=(Button)findViewById(R.id.act_login_regist_btn);
		mLoginBtn=(Button)findViewById(R.id.act_login_login_btn);
	}

	private void addListeners() {
		mForgetPasswordTv.setOnClickListener(this);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_login_forget_password:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		case R.id.act_login_login_btn:
			// A failed check has already shown its own toast, so nothing else happens then.
			if (checkInput()) {
				hideSoftInput();
				application.createHttpUserLoginAgent("1");
				excuteLoginTask();
			}
			break;
		case R.id.act_login_regist_btn:
			SCJShopActivityManager.getManagerInstance().pushActivity(this);
			startActivity(new Intent(this, RegistStepOneActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Dismisses any progress shown by the login callbacks before the page stops.
	 */
	@Override
	protected void onStop() {
		dissProgress();
		super.onStop();
	}

	/**
	 * Checks run in order and only the first failure is shown. An empty phone wins over an empty
	 * password, and a phone of 10 characters, for example, fails the length check.
	 */
	private boolean checkInput() {
		boolean check=false;
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
			showToast(R.string.please_input_cell_phone);
		} else if (TextUtils.isEmpty(mPasswordEdt.getText().toString())) {
			showToast(R.string.please_input_password);
		} else if (mCellPhoneEdt.getText().length()<11) {
			showToast(R.string.please_input_correct_cell_phone);
		}else {
			check=true;
		}
		return check;
	}

	private void excuteLoginTask() {
		// Both fields are trimmed before sending, and startRegistStep2Activity trims them the same
		// way.
		LoginRequest request = new LoginRequest(new LoginResponseHandler(),
				mCellPhoneEdt.getText().toString().trim(), mPasswordEdt
						.getText().toString().trim());
		request.sendResquest();
	}
	
	private class LoginResponseHandler extends MyJsonHttpResponseHandler {

		public LoginResponseHandler() {
		}

		@Override
		public void onStart() {
			showProgress(getResources().getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (!isProCanceledCallBackAbort && !isPageStop) {
				super.onSuccess(statusCode, headers, response);
				if (application.loginWriteUserInfo(response)) {
					mHandler.sendEmptyMessage(LoginActivity.LOGIN_SUCCESS);
				} else {
					showToast(R.string.response_json_error_tip);
				}
				// Set after handling, so a later success callback on this handler fails the guard
				// above and does nothing.
				isProCanceledCallBackAbort = true;
			}
		}

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			if (!isPageStop) {
				if (errorResponse != null) {
					super.onFailure(statusCode, headers, throwable,
							errorResponse);
					try {
						// account exists but has no shop yet: continue with registration step two
						if (errorResponse.getInt("code") == 9 && ACCOUNT_NO_SHOP.equals(errorResponse.getJSONArray("subErrors").getJSONObject(0).get("code"))) {
							mHandler.sendEmptyMessage(ADD_SHOP_INFO);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
		}

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				String responseString, Throwable throwable) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		}

		/**
		 * Skipped once the page has stopped, because onStop has already dismissed the progress.
		 */
		@Override
		public void onFinish() {
			if (!isPageStop) {
				dissProgress();
			}
		}

	}
	
	private void startRegistStep2Activity() {
		showToast(R.string.login_jump_to_regist2);
		Intent intent=new Intent(this,RegistStepTwoActivity.class);
		// The typed phone and password go to step two as extras, and this login page is finished.
		intent.putExtra("com.torrotor.mobile.shop.scj.mobileNO", mCellPhoneEdt.getText().toString().trim());
		intent.putExtra("com.torrotor.mobile.shop.scj.password", mPasswordEdt.getText().toString().trim());
		startActivity(intent);
		finish();
	}
}
