/*
 * Collects and submits a shop's cash withdrawal. The amount comes from the launching intent. A
 * balance query fills and locks whichever verification-code and bank fields the server returns,
 * and the user can request an SMS or voice code before the input is validated and posted. Response
 * handler classes write the shared fields smsCode, bankAccount, bankNm and bankAccountNm, then
 * post messages to mHandler, which updates the views or opens the success page. The SMS countdown
 * is CodeRunner reposting itself on mHandler each second, with mCount carried between runs, and
 * myWatcher regroups the card number into four-digit blocks while typing.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetVoiceCheckCodeCashRequest;
import com.torrotor.mobile.shop.scj.http.request.core.GetShopBanlanceRequest;
import com.torrotor.mobile.shop.scj.http.request.core.GetSmsCodeRequest;
import com.torrotor.mobile.shop.scj.http.request.core.SubmitShopCashRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.view.LightDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  提现详情页面。
 */
public class ApplyWithdrawDetailActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ApplyWithdrawDetailActivity";
	
	/**
	 * What codes mHandler dispatches on. The balance handler posts the first after parsing; the
	 * submit handler posts the second after a successful submission.
	 */
	private static final int QUERY_BANLANCE_SUCCESS = 400;
	private static final int SUBMIT_SUCCESS = 420;
	
	/**
	 * Used both for the header display and for the submit request, so getExtraData must run before
	 * initViews formats it.
	 */
	private String withdraw;//提现金额
	private String smsCode;//验证码
	private String bankAccount;//银行账号
	private String bankNm;//银行名称
	private String bankAccountNm;//银行帐户名称
	
	//页面控件
	private ImageView mBackIv;
	private TextView mApplyWithdrawTv;
	private Button mIdentifyCodeBtn;
	private EditText mIdentifyCodeEdt,mBankCardNumEdt,mBankNameEdt,mAccountNameEdt;
	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	private TextView mGetPhoneIdentifyTv;//语音验证码按钮
	private CodeRunner mRunner;
	/**
	 * Used as a format string with one int argument, the seconds remaining.
	 */
	private String mText;// 不变的文字,例如 秒（s）
	/**
	 * Incremented once per CodeRunner run and reset to 0 when the countdown ends, so each new
	 * countdown starts from zero.
	 */
	private int mCount;// 倒计时秒数
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
    
		@Override
		public void handleMessage(Message msg) {
			// Messages arrive through the main-thread handler, so view updates here run on the UI
			// thread even though the response handlers only post a code.
			if(msg.what == QUERY_BANLANCE_SUCCESS){
				//提现余额查询成功
				showBalanceInfo();
			}else if (msg.what == SUBMIT_SUCCESS) {
				//提现成功，跳转页面
				//判断当前页面是否处于stop状态
				if(!isPageStop){
					Intent intentSuccess = new Intent(context, ApplyWithdrawSuccessActivity.class);
					// myWatcher inserts spaces, so they are removed before the tail is taken; for
					// example "6222 0212 3456 7890" becomes "6222021234567890", and the extra is
					// "<bank name>  尾号 7890".
					String card = mBankCardNumEdt.getText().toString().replace(" ", "");
					//传递银行卡信息和提现金额到成功页面
					intentSuccess.putExtra("num", mBankNameEdt.getText().toString()+"  "+"尾号 "+card.substring(card.length()-4,card.length()));
					intentSuccess.putExtra("fee", "￥"+DataUtils.getFormatPrice(withdraw));
					startActivity(intentSuccess);
					// The result is set before finish so that a caller that started this page for
					// a result receives RESULT_OK.
					setResult(RESULT_OK);
					//关闭自身
					finish();
				}
			}
    	}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the calls below matters: the views must be found before listeners and text
		// are set, and the balance request goes last so its response can write into existing
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_withdraw_detail);
		//初始化数据
		init();
		//获得参数
		getExtraData();
		//获取控件
		findViews();
		//添加控件监听
		addListeners();
		//初始化控件
		initViews();
		//发送请求查询提现信息
		excuteTask();
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		mText = getString(R.string.countdown);
		// One CodeRunner instance is reused, so every post and repost on mHandler refers to the
		// same runnable.
		mRunner = new CodeRunner();
	}
	
	/**
	 * 获得页面参数
	 */
	private void getExtraData() {
		// getStringExtra returns null when the extra is absent.
		withdraw = getIntent().getStringExtra("com.torrotor.mobile.shop.scj.withdraw");
	}
	
	/**
	 * 获得页面元素
	 */
	private void findViews() {
		mBackIv = (ImageView)findViewById(R.id.act_apply_withdraw_detail_back_iv);
		mApplyWithdrawTv = (TextView)findViewById(R.id.act_apply_withdraw_detail_withdraw_tv);
		mIdentifyCodeBtn = (Button)findViewById(R.id.act_apply_withdraw_detail_get_identify_code_btn);
		mIdentifyCodeEdt = (EditText)findViewById(R.id.act_apply_withdraw_detail_identify_edt);
		mBankCardNumEdt = (EditText)findViewById(R.id.act_apply_withdraw_detail_bank_card_num_edt);
		mBankNameEdt = (EditText)findViewById(R.id.act_apply_withdraw_detail_bank_name_edt);
		mAccountNameEdt = (EditText)findViewById(R.id.act_apply_withdraw_detail_account_name_edt);
		mCommitLl = (LinearLayout)findViewById(R.id.act_apply_withdraw_detail_commit_ll);
		mCommitIv = (ImageView)findViewById(R.id.act_apply_withdraw_detail_commit_loading_iv);
		mCommitTv = (TextView)findViewById(R.id.act_apply_withdraw_detail_commit_tv);
		mGetPhoneIdentifyTv = (TextView)findViewById(R.id.act_apply_withdraw_detail_identify_phone_tv);
		// The countdown makes this link visible in place of the SMS button once it ends. The
		// dialog below cannot be cancelled, so only its two buttons close it.
		mGetPhoneIdentifyTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LightDialog.Builder tipBuilder = new LightDialog.Builder(ApplyWithdrawDetailActivity.this);
					//提示框
					//标题
					tipBuilder.setTitle(R.string.tips);
					//内容
					tipBuilder.setMessage(R.string.phone_identify_tips);
					//确定按钮
					tipBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//发送语音验证码任务
							getVoiceIdentifyTask();
						}
					});
					tipBuilder.setNegativeButton(R.string.not, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					//得到提示dialog，并且设置属性
					LightDialog tipDialog = tipBuilder.create();
					tipDialog.setCancelable(false);
					//显示对话框
					tipDialog.show();
				}
			});
	}

	/**
	 *添加控件监听事件
	*/
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mIdentifyCodeBtn.setOnClickListener(this);
		mCommitLl.setOnClickListener(this);
		mBankCardNumEdt.addTextChangedListener(new myWatcher());
	}
	
	/**
	* 初始化页面数据
	*/
	private void initViews() {
		mApplyWithdrawTv.setText("￥"+DataUtils.getFormatPrice(withdraw));
	}

	/**
	 * Each value the server returned is filled in and locked, and empty values leave the field
	 * editable for the user. Setting the card number also runs myWatcher, which regroups it into
	 * four-digit blocks.
	 */
	private void showBalanceInfo() {
		if(!TextUtils.isEmpty(smsCode)){
			mIdentifyCodeEdt.setText(smsCode);////验证码
			mIdentifyCodeEdt.setEnabled(false);
		}
		if(!TextUtils.isEmpty(bankNm)){
			mBankNameEdt.setText(bankNm);//银行名称
			mBankNameEdt.setEnabled(false);;
		}
		if(!TextUtils.isEmpty(bankAccount)){
			mBankCardNumEdt.setText(bankAccount);//银行帐号
			mBankCardNumEdt.setEnabled(false);;
		}
		if(!TextUtils.isEmpty(bankAccountNm)){
			mAccountNameEdt.setText(bankAccountNm);//账户名称
			mAccountNameEdt.setEnabled(false);;
		}
	}

	//=================请求和相应数据=====================================
	
	/**
	 * 发送网络查询请求
	 */
	private void excuteTask() {
	    // The request is keyed by the id of the application's current shop user, and
	    // GetShopBanlanceResponseHandler consumes the response.
	    GetShopBanlanceRequest request = new GetShopBanlanceRequest(new GetShopBanlanceResponseHandler(), application.getShopUser().getSpId());
		request.sendResquest();
	}
	
	/**
	 * 发送获取语音验证码网络请求
	 */
	private void getVoiceIdentifyTask() {
	    GetVoiceCheckCodeCashRequest request = new GetVoiceCheckCodeCashRequest(new GetVoiceCheckCodeRequestHandler(), application.getShopUser().getSpId());
		request.sendResquest();
	}

	/**
	 * 实现点击监听
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_apply_withdraw_detail_back_iv:
			//返回
			finish();
			break;
		case R.id.act_apply_withdraw_detail_get_identify_code_btn:
			//发送短信获取验证码
			getIdentifyTask();
			break;
		case R.id.act_apply_withdraw_detail_commit_ll:
			//检查输入
			if(checkInput()){
				//输入信息正确提交修改
				submitCash();
			}
			break;
		}
	}
	
	/**
	 * 判断输入是否正确
	 */
	private boolean checkInput() {
		// Checks run in order, and the first failure shows its toast and returns false. The length
		// bounds count the spaces myWatcher inserted, so 16 digits shown as "1234 5678 9012 3456"
		// measure 19 and pass both the 13 and the 23 limit.
		boolean flag = false;
		//验证码判断
		if(TextUtils.isEmpty(mIdentifyCodeEdt.getText().toString())){
			showToast(R.string.identify_empty);
		}
		//银行卡号判断
		else if(TextUtils.isEmpty(mBankCardNumEdt.getText().toString())){
			showToast(R.string.bank_card_num_empty);
		}else if(mBankCardNumEdt.getText().toString().length()<13){
			showToast(R.string.bank_card_short);
		}else if(mBankCardNumEdt.getText().toString().length()>23){
			showToast(R.string.bank_card_long);
		}else if (TextUtils.isEmpty(mBankNameEdt.getText().toString())){
			showToast(R.string.bank_name_empty);
		}else if(TextUtils.isEmpty(mAccountNameEdt.getText().toString())){
			showToast(R.string.account_name_empty);
		}else{
			flag = true;
		}
		return flag;
	}

	/**
	 * 提交提现信息
	 */
	private void submitCash() {
	    // The card number is sent with its display spaces stripped. The name fields are trimmed;
	    // the code field is sent as typed.
	    SubmitShopCashRequest request = new SubmitShopCashRequest(application, mIdentifyCodeEdt.getText().toString(), mBankCardNumEdt.getText().toString().trim().replace(" ", ""), withdraw, mAccountNameEdt.getText().toString().trim(), mBankNameEdt.getText().toString().trim());
        // The handler keeps the request so it can resend it when the session expires, which is why
        // the handler is attached after construction rather than passed to the request's
        // constructor.
        SubmitSpCashResponseHandler cashResponseHandler = new SubmitSpCashResponseHandler(request);
        request.setResponseHandler(cashResponseHandler);
		request.sendResquest();
		// The commit button stays in its loading state until SubmitSpCashResponseHandler calls
		// clearCommitAnimation.
		commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中");
	}

	/**
	 * 获取验证码
	 */
	private void getIdentifyTask() {
	    GetSmsCodeRequest request = new GetSmsCodeRequest(new GetSMSCodeResponseHandler(), application.getShopUser().getSpId());
		request.sendResquest();
	}
	/**
	 * 倒计时
	 */
	class CodeRunner implements Runnable {
		@Override
		public void run() {
			// mCount is incremented before it is compared. The first run is posted immediately and
			// shows 29, the thirtieth run shows 0 about 29 seconds later, and the thirty-first run
			// resets the button.
			mCount += 1;
			int DELAY = 1000;//延迟时间为1秒
			int PERIOD = 30;//倒计时为 30秒,0秒之后为 获取验证码
			if (mCount <= PERIOD) {
				mIdentifyCodeBtn.setText(String.format(mText, PERIOD - mCount));
				mHandler.postDelayed(this, DELAY);
			} else {
				mCount = 0;
				mIdentifyCodeBtn.setText(R.string.get_identifying_code);
				mIdentifyCodeBtn.setEnabled(true);
				// The SMS button is re-enabled but hidden, and the voice-code link takes its
				// place.
				mIdentifyCodeBtn.setVisibility(View.GONE);
				mGetPhoneIdentifyTv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//=======================请求/响应内部类===============================================
	/**
	 * 查询信息响应器
	 */
	private class GetShopBanlanceResponseHandler extends MyJsonHttpResponseHandler {

		@Override
		public void onStart() {
			//显示进度条
			showProgress(getResources().getString(R.string.loading), true);
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			//判断当前页面是否处于stop状态
			if(!isProCanceledCallBackAbort && !isPageStop){
				super.onSuccess(statusCode, headers, response);
				try {
					// getString throws when any key is missing. In that case the toast is shown
					// and no message is posted, so the fields stay editable, although keys read
					// before the missing one are already stored.
					JSONObject json = response.getJSONObject("spBanlance");
					smsCode = json.getString("smsCode");
					bankAccount = json.getString("bankAccount");
					bankNm = json.getString("bankNm");
					bankAccountNm = json.getString("bankAccountNm");
					mHandler.sendEmptyMessage(QUERY_BANLANCE_SUCCESS);
				} catch (JSONException e) {
					showToast(R.string.response_json_error_tip);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFinish() {
			//隐藏进度条
			dissProgress();
		}
		
	}
	
	/**
	 * 语音验证码获取数据
	 */
	private class GetVoiceCheckCodeRequestHandler extends MyJsonHttpResponseHandler{
		@Override
		public void onStart() {
			//开启进度条
			showProgress(getString(R.string.loading), true);
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			//判断当前页面是否处于stop状态
			if(!isPageStop){
				try {
					// Only a true value gives feedback; false or a missing key shows nothing to
					// the user.
					boolean succ = response.getBoolean("successful");
					if(succ){
						showToast(R.string.phone_identify_code_success_tip);
					}
				} catch (JSONException e) {
					Log.e(TAG, "json string parse error(getCheckCode)");
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			//关闭进度条
			dissProgress();
		}
	}
	
	/**
	 * 发送验证码网络请求相应器 
	 */
	private class GetSMSCodeResponseHandler extends MyJsonHttpResponseHandler{
		@Override
		public void onStart() {
			//开启进度条
			showProgress(getResources().getString(R.string.loading), true);
			super.onStart();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			//判断当前页面是否处于stop状态
			if(!isProCanceledCallBackAbort && !isPageStop){
				super.onSuccess(statusCode, headers, response);
				try {
					boolean succ = response.getBoolean("successful");
					if(succ){
						// Disabling the button prevents repeated requests during the countdown;
						// CodeRunner enables it again at the end.
						mIdentifyCodeBtn.setEnabled(false);
						//发送计数器
						mHandler.post(mRunner);
						//发送成功提示信息
						showToast(R.string.identify_code_success_tip);
						// The field is made focusable and focused first so that the forced soft
						// keyboard attaches to it.
						mIdentifyCodeEdt.setFocusable(true);
						mIdentifyCodeEdt.setFocusableInTouchMode(true);
						mIdentifyCodeEdt.requestFocus();
						//自动弹出系统软键盘
						InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mIdentifyCodeEdt, InputMethodManager.SHOW_FORCED);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				} catch (JSONException e) {
					Log.e(TAG, "json string parse error(getCheckCode)");
				}
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			//关闭进度条
			dissProgress();
		}
	}
	
	/**
	 * 发送提现网络请求的响应器
	 */
	private class SubmitSpCashResponseHandler extends MyJsonHttpResponseHandler{
		/**
		 * The request is kept so that a session-expired failure can resend the same request
		 * through this same handler.
		 */
		private SubmitShopCashRequest request;
		
		public SubmitSpCashResponseHandler(SubmitShopCashRequest req){
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
			//判断当前页面是否处于stop状态
			if(!isPageStop){
				super.onSuccess(statusCode, headers, response);
				try{
					// org.json's getString turns a boolean true into "true", so both a boolean and
					// a string value pass this comparison.
					String result = response.getString("successful");
					if(result.equals("true")){
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交成功", true);
						// The 1200 ms delay keeps the "提交成功" state visible before SUBMIT_SUCCESS
						// opens the success page.
						mHandler.sendEmptyMessageDelayed(SUBMIT_SUCCESS, 1200);
					}else{
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交", false);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			//判断当前页面是否处于stop状态
			if(!isPageStop){
				//错误的情况：服务器错误(400)和session过期错误(21)
				if(errorResponse != null){
					// Only status 400 with code 21 triggers a resend. For example, 400 with
					// {"code":21} resends, while 400 with {"code":5}, a 400 without "code"
					// (errorCode stays 0), or a 500 resets the button.
					if(statusCode == 400){
						int errorCode = 0;
						try {
							errorCode = errorResponse.getInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(errorCode == 21){
							// The button is not reset here; it stays in the loading state while
							// the resent request reports back to this handler.
							request.failedSessionReSend(application, this);
						}else {
							clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交", false);
						}
					}else{
						clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交", false);
					}
				}else{
					clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交", false);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			//判断当前页面是否处于stop状态
			if(!isPageStop){
				super.onFailure(statusCode, headers, responseString, throwable);
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交", false);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}

	/**
	 * 银行卡号输入验证，4位空格,间隔分离
	 *
	 */
	class myWatcher implements TextWatcher {
		/**
		 * beforeTextChanged counts the existing spaces, onTextChanged copies the new text into
		 * buffer, and afterTextChanged regroups it and restores the cursor.
		 */
		private char[] tempChar;
		int beforeTextLength = 0;
		int onTextLength = 0;
		boolean isChanged = false;

		int location = 0;// 记录光标的位置
		private StringBuffer buffer = new StringBuffer();
		int konggeNumberB = 0;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onTextLength = s.length();
			buffer.append(s.toString());
			// Regrouping is skipped when the length did not change or the text is three characters
			// or fewer. The isChanged check also absorbs the nested callbacks caused by setText in
			// afterTextChanged: isChanged is still true there, so it is cleared, and the nested
			// afterTextChanged does nothing.
			if (onTextLength == beforeTextLength || onTextLength <= 3|| isChanged) {
				isChanged = false;
				return;
			}
			isChanged = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeTextLength = s.length();
			if (buffer.length() > 0) {
				buffer.delete(0, buffer.length());
			}
			konggeNumberB = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ' ')
					konggeNumberB++;
			}
		}

		public void afterTextChanged(Editable s) {
			if (isChanged) {
				location = mBankCardNumEdt.getSelectionEnd();
				int index = 0;
				while (index < buffer.length()) {
					if (buffer.charAt(index) == ' ') {
						buffer.deleteCharAt(index);
					} else {
						index++;
					}
				}

				index = 0;
				int konggeNumberC = 0;
				while (index < buffer.length()) {
					// Positions are five apart because each earlier block already gained its
					// space. For example, "1234567890" gets a space at 4 ("1234 567890") and then
					// at 9 ("1234 5678 90").
					if (index==4||index==9||index==14||index==19||index==24||index==29) {
						buffer.insert(index, ' ');
						konggeNumberC++;
					}
					index++;
				}

				// The cursor shifts right by the number of new spaces. Typing a 5th digit into
				// "1234" moves it from 5 to 6, past the inserted space.
				if (konggeNumberC > konggeNumberB) {
					location += (konggeNumberC - konggeNumberB);
				}

				tempChar = new char[buffer.length()];
				buffer.getChars(0, buffer.length(), tempChar, 0);
				String str = buffer.toString();
				// The cursor is clamped to the text bounds before setSelection uses it.
				if (location > str.length()) {
					location = str.length();
				} else if (location < 0) {
					location = 0;
				}

				mBankCardNumEdt.setText(str);
				Editable etable = mBankCardNumEdt.getText();
				Selection.setSelection(etable, location);
				// isChanged is cleared only after setText, which keeps the nested callbacks from
				// regrouping again.
				isChanged = false;
			}
		}
	}
}
