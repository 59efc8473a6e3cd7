/*
 * Runs the first registration screen: the user enters a phone number, asks for an SMS or voice
 * verification code, types a password and the code, and submits them. Button clicks go through
 * onClick, which validates input and then sends one of three HTTP requests, each with its own
 * response handler inner class. A successful code request locks the phone field and the code
 * button and starts CodeRunner, which shares mCount, mText and mHandler to count 30 seconds down
 * on the button before enabling it again. A successful submit records this activity in
 * SCJShopActivityManager and opens RegistStepTwoActivity with the phone number and password as
 * extras.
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
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopActivityManager;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetCheckCodeRequest;
import com.torrotor.mobile.shop.scj.http.request.account.GetVoiceCheckCodeRequest;
import com.torrotor.mobile.shop.scj.http.request.account.RegisterStep1Request;
import com.torrotor.mobile.shop.scj.view.LightDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistStepOneActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Log tag, used only when the voice-code reply cannot be parsed.
	 */
	private static final String TAG = "RegistStepOneActivity";
	private ImageView mBackIv;

	private EditText mCellPhoneEdt;

	private EditText mPasswordEdt;

	private EditText mIdentifyCodeEdt;

	private Button mNextStepBtn;

	private Button mGetIdentityBtn;

	private TextView mShowPasswordTv;
	
	/**
	 * True while the password field masks its text; the show/hide label toggles it and switches
	 * the field's input type to match.
	 */
	private boolean isHidePass = true;
	
	/**
	 * The single countdown task, created in init; it is posted to mHandler and removed from it in
	 * onDestroy.
	 */
	private CodeRunner mRunner;
	
	/**
	 * Ticks done in the current countdown; CodeRunner increments it on each run and resets it to 0
	 * only when the countdown ends.
	 */
	private int mCount;
	
	private TextView mGetPhoneIdentifyTv;
	
	/**
	 * Countdown format string from resources, filled by String.format with the seconds left.
	 */
	private String mText;
	
	/**
	 * Created on the thread that builds the activity, so posted runnables run there; handleMessage
	 * does nothing and the handler only carries CodeRunner through post and postDelayed.
	 */
	@SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg){
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regist_step_1);

		// init must run first because the listeners and handlers use mText and mRunner, and
		// findViews must run before addListeners, which attaches listeners to the views it finds.
		init();
		findViews();
		addListeners();
	}

	private void init()
	{
		mText = getString(R.string.countdown);
		mRunner = new CodeRunner();
	}

	private void findViews()
	{
		mBackIv = (ImageView)findViewById(R.id.act_regist_step_one_back_iv);
		mCellPhoneEdt = (EditText)findViewById(R.id.act_regist_step_one_cell_phone_edt);
		mIdentifyCodeEdt = (EditText)findViewById(R.id.act_regist_step_one_identify_edt);
		mGetIdentityBtn = (Button)findViewById(R.id.act_regist_step_one_get_identify_code_btn);
		mPasswordEdt = (EditText)findViewById(R.id.act_regist_step_one_password_edt);
		mNextStepBtn = (Button)findViewById(R.id.act_regist_step_one_next_btn);
		mShowPasswordTv = (TextView)findViewById(R.id.act_regist_step_one_password_show_tv);
	}

	private void addListeners()
	{
		mBackIv.setOnClickListener(this);
		mGetIdentityBtn.setOnClickListener(this);
		mNextStepBtn.setOnClickListener(this);
		mShowPasswordTv.setOnClickListener(this);
		mPasswordEdt.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// The show/hide label appears only while the password has at least one character
				// and disappears when it is cleared.
				if(s.length() > 0){
					mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_blue));
					mShowPasswordTv.setVisibility(View.VISIBLE);
				} else {
					mShowPasswordTv.setTextColor(getResources().getColor(R.color.scj_hint));
					mShowPasswordTv.setVisibility(View.GONE);
				}
			}
		});
		// This view is looked up here rather than in findViews; it is made visible after an SMS
		// code request succeeds.
		mGetPhoneIdentifyTv = (TextView)findViewById(R.id.act_regist_identify_phone_tv);
		mGetPhoneIdentifyTv.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				LightDialog.Builder builder = new LightDialog.Builder(RegistStepOneActivity.this);
				builder.setTitle(R.string.tips);
				builder.setMessage(R.string.phone_identify_tips);
				builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The voice request uses the same phone check as the SMS button, so an
                        // empty number or one not 11 characters long only shows a toast.
                        if(checkPhoneNumber()){
                            getVoiceIdentifyTask();
                        }
                    }
                });
				builder.setNegativeButton(R.string.not, new android.content.DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                         dialog.dismiss();
                    }
                });
				LightDialog dialog = builder.create();
				// Not cancelable, so the user must choose yes or no to close it.
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.act_regist_step_one_back_iv:
				finish();
				break;
			case R.id.act_regist_step_one_get_identify_code_btn:
				if(checkPhoneNumber()){
					getIdentifyTask();
				} 
				break;
			case R.id.act_regist_step_one_password_show_tv:
				if(isHidePass){
					// Changing the input type moves the cursor, so setSelection puts it back at
					// the end of the text.
					mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
					mShowPasswordTv.setText(R.string.hide_password);
					isHidePass = false;
				} else {
					mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPasswordEdt.setSelection(mPasswordEdt.getText().toString().length());
					mShowPasswordTv.setText(R.string.show_password);
					isHidePass = true;
				}
				break;
			case R.id.act_regist_step_one_next_btn:
				// checkInput shows a toast for the first problem it finds; the request is sent
				// only when every check passes.
				if(checkInput()){
					registStep1();
				}
			default:
				break;
		}
	}

	/**
	 * 检测电话号码
	 */
    private boolean checkPhoneNumber() {
        // Length is checked on the raw text without trimming, so for example "1380013800" (10
        // characters) or an 11-character value with a trailing space is judged by its raw length.
        boolean valid = false;
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
			showToast(R.string.please_input_cell_phone);
		} else if (mCellPhoneEdt.getText().toString().length() != 11) {
			showToast(R.string.please_input_correct_cell_phone);
		} else {
		    valid = true;
		}
        return valid;
    }

    /**
     * 获取短信验证码
     */
	private void getIdentifyTask()
	{
		GetCheckCodeRequest request = new GetCheckCodeRequest(new GetCheckCodeResponseHandler(), mCellPhoneEdt.getText().toString());
		request.sendResquest();
	}
	
	/**
	 * 获取语音验证码
	 */
	private void getVoiceIdentifyTask(){
	    
	    // Sent with the untrimmed phone text; the reply goes to GetVoiceCheckCodeRequestHandler,
	    // which only shows a toast and does not start the countdown.
	    GetVoiceCheckCodeRequest request = new GetVoiceCheckCodeRequest(new GetVoiceCheckCodeRequestHandler(), mCellPhoneEdt.getText().toString());
	    request.sendResquest();
	}

	/**
	 * 注册 第一步
	 */
	private void registStep1()
	{
	    // All three values are trimmed before sending, while checkInput measured the untrimmed
	    // text.
	    RegisterStep1Request request = new RegisterStep1Request(new RegistStep1ResponseHandler(), 
	            mCellPhoneEdt.getText().toString().trim(), 
	            mIdentifyCodeEdt.getText().toString().trim(), 
	            mPasswordEdt.getText().toString().trim());
	    request.sendResquest();
	}

	/**
	 * 检测输入
	 */
    private boolean checkInput() {
        
        // Checks run in this order: phone empty, password empty, code empty, password shorter than
        // 6, code shorter than 4; e.g. a 5-character password with an empty code reports the empty
        // code first.
        boolean valid = false;
		if (TextUtils.isEmpty(mCellPhoneEdt.getText().toString())) {
			showToast(R.string.please_input_cell_phone);
		} else if (TextUtils.isEmpty(mPasswordEdt.getText().toString())) {
			showToast(R.string.please_input_password);
		} else if(TextUtils.isEmpty(mIdentifyCodeEdt.getText().toString())){
			showToast(R.string.please_input_validate_code);
		} else if(mPasswordEdt.getText().length() < 6) {
			showToast(R.string.please_input_password_less_than_6);
		} else if(mIdentifyCodeEdt.getText().length() < 4){
			showToast(R.string.please_input_4_validate_code);
		} else {
		    valid = true;
		}
		return valid;
    }

    /**
     * Handles the submit reply: opens step two only when the JSON field "successful" is true, and
     * closes the progress dialog in onFinish.
     */
    private class RegistStep1ResponseHandler extends MyJsonHttpResponseHandler
    {

        @Override
        public void onStart()
        {
            super.onStart();
            showProgress(getResources().getString(R.string.loading));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            super.onSuccess(statusCode, headers, response);
            
            try
            {
                if(response.getBoolean("successful")){
                    // The activity is registered with the manager before step two starts.
                    SCJShopActivityManager.getManagerInstance().pushActivity(RegistStepOneActivity.this);
                    Intent intent = new Intent(RegistStepOneActivity.this, RegistStepTwoActivity.class);
                    // Step two receives the trimmed phone number and password under these extra
                    // keys.
                    intent.putExtra("com.torrotor.mobile.shop.scj.mobileNO", mCellPhoneEdt.getText().toString().trim());
                    intent.putExtra("com.torrotor.mobile.shop.scj.password", mPasswordEdt.getText().toString().trim());
                    startActivity(intent);
                }
            } catch (JSONException e)
            {
                showToast(R.string.response_json_error_tip);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
        {
            // Failures are passed to the base handler only when isPageStop is false and a JSON
            // error body exists.
            if(!isPageStop && errorResponse != null){
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            if(!isPageStop){
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        }

        @Override
        public void onFinish()
        {
            dissProgress();
        }
        
    }

    /**
     * Handles the SMS code reply; on success it locks the number, starts the countdown and moves
     * input focus to the code field.
     */
    private class GetCheckCodeResponseHandler extends MyJsonHttpResponseHandler{

        @Override
        public void onStart()
        {
            showProgress(getResources().getString(R.string.loading), true);
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            // The reply is ignored when the base class flags isProCanceledCallBackAbort or
            // isPageStop are set.
            if(!isProCanceledCallBackAbort && !isPageStop){
                super.onSuccess(statusCode, headers, response);
                try
                {
                    if(response.getBoolean("successful")){
                        
                        // Locking the phone field keeps the number fixed to the one the code was
                        // sent to until the screen closes.
                        mCellPhoneEdt.setEnabled(false);;
                        mGetIdentityBtn.setEnabled(false);
                        // post runs the first tick at once, so the button immediately shows 29
                        // seconds left.
                        mHandler.post(mRunner);
                        showToast(R.string.identify_code_success_tip);
                        mIdentifyCodeEdt.setFocusable(true);
                        mIdentifyCodeEdt.setFocusableInTouchMode(true);
                        mIdentifyCodeEdt.requestFocus();
                        // Asks for the soft keyboard so the user can type the code at once in the
                        // focused field.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(mIdentifyCodeEdt,
                                        InputMethodManager.SHOW_IMPLICIT);
                                 imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                         InputMethodManager.HIDE_NOT_ALWAYS);
                                 // The voice-code option is shown only after an SMS code has been
                                 // sent successfully.
                                 mGetPhoneIdentifyTv.setVisibility(View.VISIBLE);
                    } 
                } catch (JSONException e)
                {
                    showToast(R.string.response_json_error_tip);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
        {
            if(!isPageStop && errorResponse != null) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            if(!isPageStop){
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        }

        @Override
        public void onFinish()
        {
            dissProgress();
        }     
    }
    
    /**
     * Handles the voice code reply; it shows a success toast but changes no field or button state.
     */
    private class GetVoiceCheckCodeRequestHandler extends MyJsonHttpResponseHandler{
        
        @Override
        public void onStart(){
            showProgress(getString(R.string.loading), true);
            super.onStart();
        };

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            super.onSuccess(statusCode, headers, response);
            // Unlike the SMS handler, super.onSuccess runs before the isPageStop check, and a JSON
            // parse error is only logged, with no toast.
            if(!isPageStop){
                try
                {
                    if(response.getBoolean("successful")){
                        showToast(R.string.phone_identify_code_success_tip);
                    }
                } catch (JSONException e)
                {
                    Log.e(TAG, "json string parse error(getCheckCode)");
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
        {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFinish()
        {
            super.onFinish();
            dissProgress();
        }        
    }
    
    @Override
    protected void onDestroy()
    {
        // Removes any pending countdown tick so CodeRunner does not update the button after the
        // activity is destroyed.
        mHandler.removeCallbacks(mRunner);
        super.onDestroy();
    }

    /**
     * 30 second countdown on the get-code button, ticking once per second
     */
class CodeRunner implements Runnable{

        @Override
        public void run()
        {
            // mCount goes 1 to 30 across the ticks, showing 29 down to 0 one second apart; the
            // 31st run resets the count, restores the label and enables the button.
            mCount++;
            if(mCount <= 30){
                // For example, on the fifth tick mCount is 5 and the button shows 30 - 5 = 25
                // seconds.
                mGetIdentityBtn.setText(String.format(mText, (30 - mCount)));
                // Each tick posts itself again with a one-second delay; the chain stops only at
                // the reset branch or when onDestroy removes it.
                mHandler.postDelayed(this, 1000);
            } else {
                mCount = 0;
                mGetIdentityBtn.setText(R.string.get_identifying_code);
                mGetIdentityBtn.setEnabled(true);
            }
        }
        
    }
}
