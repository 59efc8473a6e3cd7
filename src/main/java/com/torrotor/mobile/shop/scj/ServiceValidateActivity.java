/*
 * Validates a service code typed on this screen. Tapping the validate area starts a busy animation
 * and sends the code with the shop's sp id. On success the response fields are copied into public
 * static fields and the success state is shown. After 1.2 seconds mHandler opens
 * ServiceValidateDetailNewActivity with the trimmed code and closes this screen. isPageStop, set
 * in onStop and cleared in onResume, stops failure callbacks and the delayed message from acting
 * on a stopped page.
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
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.CheckServiceCodeRequest;

import org.json.JSONException;

/**
 * 服务验证类
 */
public class ServiceValidateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBackIv; // 返回
    private EditText mValidateEdt; // 服务码验证
    private LinearLayout mValidateLl;
    private ImageView mValidateLoadingIv;
    private TextView mValidateTv;
    private LinearLayout mScanLl;

    // 服务验证返回信息
    public static String tradeCode, title, description, img, serviceCode, p2, totalFee, created, url;
    public static int source;
    // The order shown by ServiceDetailActivity.
    public static String tVoice, tSec, tServiceTime, tSeriesNm, tModelNm, tTotalFee, tTradeCode, tCreated;
    public static int tSource, tStatus;
    public static java.util.List<com.torrotor.mobile.shop.scj.model.RequireItem> tReqList;
    public static java.util.List<com.torrotor.mobile.shop.scj.model.CommitPlan> tPlanList;

    private static final int SCAN_CODE = 200;

    private static final int CHECK_CODE_SUCCESS = 400;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHECK_CODE_SUCCESS) {
                if (!isPageStop) {
                    startServiceDetailActivity();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_validate);
        init();
        getExtraData();
        findViews();
        addListeners();
        initViews();
    }

    @Override
    protected void onResume() {
        // Every return to the screen starts from empty result fields and source 1, before
        // isPageStop is cleared.
        clearServiceValidateInfo();
        isPageStop = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        isPageStop = true;
        super.onStop();
    }

    private void init() {

    }

    private void getExtraData() {

    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_service_validate_back_iv);
        mValidateLl = (LinearLayout) findViewById(R.id.act_service_validate_validate_ll);
        mValidateLoadingIv = (ImageView) findViewById(R.id.act_service_validate_validate_loading_iv);
        mValidateTv = (TextView) findViewById(R.id.act_service_validate_validate_tv);
        mValidateEdt = (EditText) findViewById(R.id.act_service_validate_edt);
        mScanLl = (LinearLayout) findViewById(R.id.act_service_validate_scan_ll);
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mValidateLl.setOnClickListener(this);
        mScanLl.setOnClickListener(this);
    }

    private void initViews() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.act_service_validate_back_iv:
                finish();
                break;
            case R.id.act_service_validate_validate_ll:
                if (checkInput()) {
                    // The busy animation starts before the request is sent. Success or failure
                    // callbacks end it through clearCommitAnimation.
                    commitAnimation(mValidateLl, mValidateLoadingIv, mValidateTv, "验证中...");
                    excuteValidateTask();
                }
                break;
            case R.id.act_service_validate_scan_ll:
                intent = new Intent(this, ScanWashCarQrcodeActivity.class);
                startActivityForResult(intent, SCAN_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 输入校验
     */
    private boolean checkInput() {
        boolean flag = true;
        if (TextUtils.isEmpty(mValidateEdt.getText().toString())) {
            showToast(R.string.service_code_cant_empty);
            flag = false;
            return flag;
        }
        return flag;
    }

    /**
     * 服务验证任务
     */
    private void excuteValidateTask() {
        CheckServiceCodeRequest request = new CheckServiceCodeRequest(new CheckServiceValidateResponseHandler(),
                mValidateEdt.getText().toString(), application.getShopUser().getSpId());
        request.sendResquest();
    }

    private class CheckServiceValidateResponseHandler extends MyJsonHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
            // Unlike the failure callbacks, this one has no isPageStop check, so the static fields
            // update even after the page stops. Only the delayed message checks that flag.
            super.onSuccess(statusCode, headers, response);
            try {
                tradeCode = response.getString("tradeCode");
                title = response.getString("title");
                description = response.getString("description");
                img = response.getString("img");
                serviceCode = response.getString("serviceCode");
                p2 = response.getString("p2");
                totalFee = response.getString("totalFee");
                // A missing key throws here. The catch then skips clearCommitAnimation and the
                // delayed message, so no navigation happens.
                source = response.getInt("source");
                created = response.getString("created");
                url = response.getString("url");
                clearCommitAnimation(mValidateLl, mValidateLoadingIv, mValidateTv, "验证成功", true);
                // The 1200 ms delay leaves the success state on screen before the detail screen
                // opens.
                mHandler.sendEmptyMessageDelayed(CHECK_CODE_SUCCESS, 1200);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable,
                              org.json.JSONObject errorResponse) {
            if (isPageStop) {
                return;
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Both failure variants restore the idle label with false, so the code can be
            // submitted again.
            clearCommitAnimation(mValidateLl, mValidateLoadingIv, mValidateTv, "服务码验证", false);
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                              java.lang.Throwable throwable) {
            if (isPageStop) {
                return;
            }
            super.onFailure(statusCode, headers, responseString, throwable);
            clearCommitAnimation(mValidateLl, mValidateLoadingIv, mValidateTv, "服务码验证", false);
        }

        @Override
        public void onFinish() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code returning RESULT_OK closes this screen, not only SCAN_CODE.
        if (resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 清理服务码验证信息
     */
    private void clearServiceValidateInfo() {
        tradeCode = "";
        title = "";
        description = "";
        img = "";
        serviceCode = "";
        p2 = "";
        totalFee = "";
        // source is reset to 1, not 0.
        source = 1;
        created = "";
        url = "";
    }

    private void startServiceDetailActivity() {
        Intent intent = new Intent(this, ServiceValidateDetailNewActivity.class);
        // The extra carries the trimmed text, while excuteValidateTask sent the untrimmed text.
        intent.putExtra("orderServiceCode", mValidateEdt.getText().toString().trim());
        startActivity(intent);
        finish();
    }
}
