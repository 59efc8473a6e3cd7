/*
 * Validates the two password fields when the commit button is tapped and sends the change. The
 * request and its handler are built as a pair: the handler keeps the request so that a failure
 * with code 21 can resend that same request through failedSessionReSend. Each success and failure
 * callback closes the progress dialog opened in onStart before it toasts, finishes or defers to
 * the base handler.
 */
package com.torrotor.mobile.shop.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.UpdateAccountPasswordRequest;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Changes the account's password: the old one and a new one of at least six characters go to
 * account.password.update; an expired session is renewed and the change resent.
 */
public class ModifyPasswordActvity extends BaseActivity implements View.OnClickListener {

	private EditText mOldPasswordEdt;
	private EditText mNewPasswordEdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		mOldPasswordEdt = (EditText) findViewById(R.id.act_modify_password_old_edt);
		mNewPasswordEdt = (EditText) findViewById(R.id.act_modify_password_new_edt);
		findViewById(R.id.act_modify_password_back_iv).setOnClickListener(this);
		findViewById(R.id.act_modify_password_commit_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back image and the commit button are registered, so every other click here is a
		// commit.
		if (v.getId() == R.id.act_modify_password_back_iv) {
			finish();
			return;
		}
		// Both values are trimmed, so spaces around a password are dropped and an all-space entry
		// counts as empty. Example: "  abc12 " becomes "abc12", five characters, and gets the
		// six-character toast.
		String oldPassword = mOldPasswordEdt.getText().toString().trim();
		String newPassword = mNewPasswordEdt.getText().toString().trim();
		if (oldPassword.length() == 0 || newPassword.length() == 0) {
			showToast(R.string.please_input_password);
		} else if (newPassword.length() < 6) {
			showToast(R.string.please_input_password_less_than_6);
		} else {
			UpdateAccountPasswordRequest request = new UpdateAccountPasswordRequest(application, oldPassword, newPassword);
			// The handler is set after construction because it needs a reference to the request it
			// may resend.
			request.setResponseHandler(new UpdatePasswordResponseHandler(request));
			request.sendResquest();
		}
	}

	private class UpdatePasswordResponseHandler extends MyJsonHttpResponseHandler {

		private final UpdateAccountPasswordRequest request;

		UpdatePasswordResponseHandler(UpdateAccountPasswordRequest request) {
			this.request = request;
		}

		@Override
		public void onStart() {
			showProgress(getString(R.string.loading));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			dissProgress();
			showToast(R.string.modify_password_success);
			finish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			dissProgress();
			// Code 21 in the JSON error body renews the session and resends, passing this same
			// handler so the retry's outcome comes back here. A null body or any other code goes
			// to the base handler.
			if (errorResponse != null && errorResponse.optInt("code") == 21) {
				request.failedSessionReSend(application, this);
			} else {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			dissProgress();
			super.onFailure(statusCode, headers, responseString, throwable);
		}
	}
}
