/*
 * Shows the outcome of a QR or service-code validation from the Intent extras. The success flag
 * picks the icon and wording, and the ServiceValidate extra switches between QR wording and
 * service-code wording. On success it also broadcasts an action that makes the home page refresh.
 */
package com.torrotor.mobile.shop.scj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.utils.DataUtils;

public class ScanWashCarQrcodeResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 回退
     */
    private ImageView mBackIv;

    /**
     * 成功或失败
     */
    private ImageView mResultIv;

    /**
     * 验证结果标题
     */
    private TextView mTv1;

    /**
     * 验证结果说明,或提示文案
     */
    private TextView mTv2;
    
    private TextView mMoneyTv;
    
    /**
     * true:成功;false:失败
     */
    private boolean isSuccess = false; 
    
    /**
     * Overwritten in getExtraData; getStringExtra yields null when the sender put no tips, as on a
     * successful scan.
     */
    private String mTips = "";
    
    /**
     * Overwritten in getExtraData, so it is null when no money extra was sent; only the success
     * branches read it.
     */
    private String mMoney = "0.00";
    
	private boolean isFromServiceValidate = false; // 是否从服务码验证界面跳转过来的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_result);
        // Extras must be read before initViews, which branches on them.
        getExtraData();
        findViews();

        addListeners();

        initViews();
    }

    private void getExtraData() {
        isSuccess = getIntent().getBooleanExtra("success", false);
        mTips = getIntent().getStringExtra("tips");
        mMoney = getIntent().getStringExtra("money");
        // ScanWashCarQrcodeActivity never sets this extra, so its results use the QR wording.
        isFromServiceValidate = getIntent().getBooleanExtra("ServiceValidate", false);
    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_validate_result_back_iv);
        mResultIv = (ImageView) findViewById(R.id.act_validate_result_iv);
        mTv1 = (TextView) findViewById(R.id.act_validate_result_tv1);
        mTv2 = (TextView) findViewById(R.id.act_validate_result_tv2);
        mMoneyTv = (TextView) findViewById(R.id.act_validate_result_money_tv);
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
    }

    private void initViews() {
    	
    	// The two halves differ only in their title and description texts.
    	if(!isFromServiceValidate){
	        if (isSuccess) {
	            sendAppIndexBroadcast(); // 刷新首页
	            mResultIv.setBackgroundResource(R.drawable.ic_suc);
	            mTv1.setText("二维码验证成功");
	            mTv2.setText("请为我们的会员进行洗车服务");
	            // Shows the server's data string from the scan reply, after it is formatted by
	            // DataUtils.getFormatPrice.
	            mMoneyTv.setText("￥" + DataUtils.getFormatPrice(mMoney));
	        } else {
	            mResultIv.setBackgroundResource(R.drawable.ic_ero);
	            mTv1.setText("二维码验证失败");
	            mTv2.setText(mTips);
	            // A failure always shows the formatted "0.00" rather than any money extra.
	            mMoneyTv.setText("￥" + DataUtils.getFormatPrice("0.00"));
	        }
    	}else{
    		if (isSuccess) {
	            sendAppIndexBroadcast(); // 刷新首页
	            mResultIv.setBackgroundResource(R.drawable.ic_suc);
	            mTv1.setText("服务码验证成功");
	            mTv2.setText("请为我们的会员进行服务");
	            mMoneyTv.setText("￥" + DataUtils.getFormatPrice(mMoney));
	        } else {
	            mResultIv.setBackgroundResource(R.drawable.ic_ero);
	            mTv1.setText("服务码验证失败");
	            mTv2.setText(mTips);
	            mMoneyTv.setText("￥" + DataUtils.getFormatPrice("0.00"));
	        }
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_validate_result_back_iv:
                finish();
                break;

            default:
                break;
        }
    }


    /**
     * Sends an implicit broadcast with this action; whatever listens for it refreshes the home
     * page.
     */
    private void sendAppIndexBroadcast() {
        Intent intentBrocast = new Intent();
        intentBrocast.setAction("com.torrotor.appIndexChange");
        context.sendBroadcast(intentBrocast);
    }
}
