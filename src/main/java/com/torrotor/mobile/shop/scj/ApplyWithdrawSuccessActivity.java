package com.torrotor.mobile.shop.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 *  提现成功页面。
 */
public class ApplyWithdrawSuccessActivity extends BaseActivity{

	private TextView mBankNumTv;
	private TextView mBankFeeTv;
	private LinearLayout mCompleteLl;

	private String num = "";
	private String fee = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_withdraw_success);
		// Both extras come from ApplyWithdrawDetailActivity: num is the bank name plus the last
		// four digits of the card number, and fee is the amount prefixed with "￥".
		num = getIntent().getStringExtra("num");
		fee = getIntent().getStringExtra("fee");
		
		mBankNumTv = (TextView) findViewById(R.id.bank_number_tv);
		mBankFeeTv = (TextView) findViewById(R.id.bank_fee_tv);
		mBankNumTv.setText(num);
		mBankFeeTv.setText(fee);
		
		//“完成”按钮点击事件
		mCompleteLl = (LinearLayout) findViewById(R.id.act_apply_withdraw_complete_commit_ll);
		mCompleteLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//关闭自身
				finish();
			}
		});
	}
}
