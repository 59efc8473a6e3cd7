/*
 * Takes the available balance as the string extra "banlance", shows it formatted, and checks the
 * typed withdrawal amount. A valid amount is passed as its raw text to ApplyWithdrawDetailActivity
 * under request code 98. When that screen returns RESULT_OK, this one returns RESULT_OK to its own
 * caller and closes, so the whole flow ends together.
 */
package com.torrotor.mobile.shop.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

public class ApplyWithdrawActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mBackIv;
	private Button mNextStepBtn;
	private EditText mWithdrawEdt;
	private TextView availableBanlanceTv;
	private String banlance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_withdraw);
		// Must run before initViews, which formats banlance.
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void getExtraData() {
		banlance = getIntent().getStringExtra("banlance");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_apply_withdraw_back_iv);
		mNextStepBtn = (Button) findViewById(R.id.act_apply_withdraw_next_step_btn);
		mWithdrawEdt = (EditText) findViewById(R.id.act_apply_withdraw_edt);
		availableBanlanceTv = (TextView) findViewById(R.id.act_apply_withdraw_available_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mNextStepBtn.setOnClickListener(this);
	}

	private void initViews() {
		availableBanlanceTv.setText("￥" + DataUtils.getFormatPrice(banlance));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_apply_withdraw_back_iv:
			finish();
			break;
		case R.id.act_apply_withdraw_next_step_btn:
			if (checkBanlance()) {
				Intent intent = new Intent(this, ApplyWithdrawDetailActivity.class);
				// The unparsed text is sent, for example "50.5", not the double value.
				intent.putExtra("com.torrotor.mobile.shop.scj.withdraw", mWithdrawEdt.getText().toString());
				startActivityForResult(intent, 98);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any OK result closes this screen. A cancelled result
		// leaves the user here to change the amount.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private boolean checkBanlance() {
		boolean canWithdraw = false;
		// The empty check comes first so parseDouble never sees an empty string; text that is no
		// number, such as a lone ".", is asked for again.
		try {
			if (TextUtils.isEmpty(mWithdrawEdt.getText().toString())) {
				this.showToast(R.string.withdraw_input_empty);
			} else if (Double.parseDouble(mWithdrawEdt.getText().toString()) <= 0) {
				this.showToast(R.string.withdraw_input_less_than_0);
			} else if (Double.parseDouble(mWithdrawEdt.getText().toString()) > Double.parseDouble(banlance)) {
				this.showToast(R.string.withdraw_over_limit);
			} else {
				canWithdraw = true;
			}
		} catch (NumberFormatException e) {
			this.showToast(R.string.withdraw_input_empty);
		}
		return canWithdraw;
	}
}
