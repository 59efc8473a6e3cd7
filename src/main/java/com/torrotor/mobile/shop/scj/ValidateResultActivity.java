/*
 * Shows the result of a QR code check. onCreate reads the success flag, tip text and amount from
 * the launching Intent, binds the views, wires the back button, then fills the icon and texts for
 * success or failure. The order matters because initViews reads both the extras and the view
 * fields set by the earlier steps.
 */
package com.torrotor.mobile.shop.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

/**
 * 二维码验证结果页面
 *
 */
public class ValidateResultActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBackIv ;
	private ImageView mResultIv ;
	
	private TextView mTv1 ;
	private TextView mTv2 ;
	
	private TextView mMoneyTv ;
	
	/**
	 * These defaults are replaced in getExtraData; a missing "success" extra reads as false, so
	 * the failure layout is shown.
	 */
	private boolean isSuccess = false ;
	private String mTips = "" ;
	private String mMoney = "0.00" ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_result);
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}
	
	private void getExtraData(){
		isSuccess = getIntent().getBooleanExtra("success", false);
		mTips = getIntent().getStringExtra("tips");
		mMoney = getIntent().getStringExtra("money");
	}

	private void findViews() {
		mBackIv = (ImageView)findViewById(R.id.act_validate_result_back_iv);
		mResultIv = (ImageView)findViewById(R.id.act_validate_result_iv);
		mTv1 = (TextView)findViewById(R.id.act_validate_result_tv1);
		mTv2 = (TextView)findViewById(R.id.act_validate_result_tv2);
		mMoneyTv = (TextView)findViewById(R.id.act_validate_result_money_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
	}

	private void initViews() {
		// On success the Intent's amount is formatted; on failure the tips text replaces the
		// service prompt and the amount is formatted from "0.00".
		if (isSuccess) {
			mResultIv.setBackgroundResource(R.drawable.ic_suc);
			mTv1.setText("二维码验证成功");
			mTv2.setText("请为我们的会员进行洗车服务");
			mMoneyTv.setText("￥"+DataUtils.getFormatPrice(mMoney));
		}else{
			mResultIv.setBackgroundResource(R.drawable.ic_ero);
			mTv1.setText("二维码验证失败");
			mTv2.setText(mTips);
			mMoneyTv.setText("￥"+DataUtils.getFormatPrice("0.00"));
		}
	}

	@Override
	public void onClick(View v) {
		// addListeners registers only the back icon, so a click on it ends the screen through
		// finish.
		switch (v.getId()) {
		case R.id.act_validate_result_back_iv:
			finish();
			break;

		default:
			break;
		}
	}
}
