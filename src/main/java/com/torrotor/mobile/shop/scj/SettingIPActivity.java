/*
 * Lets the user pick a server address and a web page address, each from two preset buttons or by
 * typing after its edit button enables the field, and saves both to preferences on confirm.
 * Confirm sets RESULT_OK for the caller before finishing. Cancel finishes without setting a
 * result.
 */
package com.torrotor.mobile.shop.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrotor.mobile.shop.scj.utils.PrefUtils;

/**
 * 设置IP和域名
 */

public class SettingIPActivity extends BaseActivity implements View.OnClickListener {

	public static final int SETTING_IP_REQUEST = 990;
	
	private Button mServerEdtBtn;
	private Button mServer1Btn;
	private Button mServer2Btn;
	private EditText mServerEdt;
	private Button mCancelBtn;
	private Button mConfirmBtn;
	
	private Button mPage1Btn;
	private Button mPage2Btn;
	private Button mPageEdtBtn;
	private EditText mPageEdt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ip);
		findViews();
		addListeners();
		initViews();
	}

	private void findViews() {
		mServerEdtBtn = (Button) findViewById(R.id.ip_server_btn);
		mServer1Btn = (Button) findViewById(R.id.ip_server_1_btn);
		mServer2Btn = (Button) findViewById(R.id.ip_server_2_btn);
		mServerEdt = (EditText) findViewById(R.id.ip_server_edt);
		mCancelBtn = (Button) findViewById(R.id.ip_cancel_btn);
		mConfirmBtn = (Button) findViewById(R.id.ip_confirm_btn);
		
		mPage1Btn = (Button) findViewById(R.id.ip_web_page_1_btn);
		mPage2Btn = (Button) findViewById(R.id.ip_web_page_2_btn);
		mPageEdtBtn = (Button) findViewById(R.id.ip_web_page_btn);
		mPageEdt = (EditText) findViewById(R.id.ip_web_page_edt);
	}

	private void addListeners() {
		mServerEdtBtn.setOnClickListener(this);
		mServer1Btn.setOnClickListener(this);
		mServer2Btn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		mPage1Btn.setOnClickListener(this);
		mPage2Btn.setOnClickListener(this);
		mPageEdtBtn.setOnClickListener(this);
	}

	private void initViews() {
		// Fixed starting values, replaced either by a preset button's label or by the user's
		// typing once the matching edit button enables the field.
		mServerEdt.setText("http://server.example");
		mPageEdt.setText("http://server.example/");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip_server_btn:
			mServerEdt.setEnabled(true);
			break;
		case R.id.ip_server_1_btn:
			// Copies the preset button's own label into the field, so the preset addresses are
			// whatever text the layout gives those buttons.
			mServerEdt.setText(mServer1Btn.getText().toString());
			break;
		case R.id.ip_server_2_btn:
			mServerEdt.setText(mServer2Btn.getText().toString());
			break;
			
		case R.id.ip_web_page_btn:
			mPageEdt.setEnabled(true);
			break;
		case R.id.ip_web_page_1_btn:
			mPageEdt.setText(mPage1Btn.getText().toString());
			break;
		case R.id.ip_web_page_2_btn:
			mPageEdt.setText(mPage2Btn.getText().toString());
			break;
			
		case R.id.ip_cancel_btn:
			finish();
			break;
		case R.id.ip_confirm_btn:
			// Preferences are written before setResult and finish, so the caller handling the
			// result can already read the new values.
			saveServerAndHost();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private void saveServerAndHost() {
		// Values are trimmed but not otherwise checked; an empty field is saved as an empty
		// string.
		String server = mServerEdt.getText().toString().trim();
		String page = mPageEdt.getText().toString().trim();
		final String SHARE_HOST = "sh";
		final String SHARE_SERVER = "server";
		final String SHARE_PAGE = "page";
		// The sh flag is set to true on every save, alongside the two addresses.
		PrefUtils.writeBoolean(application, SHARE_HOST, true);
		PrefUtils.writeString(application, SHARE_SERVER, server);
		PrefUtils.writeString(application, SHARE_PAGE, page);
	}

}
