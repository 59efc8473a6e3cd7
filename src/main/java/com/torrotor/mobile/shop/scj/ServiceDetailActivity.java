/*
 * Shows one order's details so a shop can confirm a service code, then submits that code. onCreate
 * builds the image fetcher and player, reads the code from the intent, binds views, wires clicks
 * and fills the screen from static fields of ServiceValidateActivity. Tapping confirm spins a
 * loading icon, disables the button and sends SubmitServiceCodeRequest. The nested handler either
 * marks success and finishes after a delay through mHandler, or restores the button with a toast
 * or a retry dialog. The voice clip is downloaded once to a cache file and played with a fresh
 * MediaPlayer, and isPageStop and isPlaying are shared by the lifecycle callbacks, the player and
 * the response handler.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.SubmitServiceCodeRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity implements OnClickListener{
	
	private ImageView mBackIv;
	private LinearLayout mConfirmValidateLl;
	private TextView mConfirmValidateTv;
	private ImageView mConfirmValidateLoadingIv;
	private LinearLayout mRequirementContainerLl;
	private LinearLayout mProgramContainerLl;
	private RelativeLayout mBigPhotoRl;
	private ImageView mBigImageView;
	private ImageFetcher mImageFetcher;
	private TextView mCarInfoTv;
	private TextView mTotalPrice;
	private TextView mPayWayTv;
	private TextView mOrderStateTv;
	private TextView mOrderCodeTv;
	private TextView mOrderCreatedTimeTv;
	
	private LinearLayout mVoiceContainerLl;
	private ImageView mVoicePlayIv;
	private TextView mVoiceLengthTv;
	/**
	 * Replaced on each playback and set to null whenever it is released, so every use checks for
	 * null or goes through playVoice, which creates a new one.
	 */
	private MediaPlayer mp;
	private TextView mServiceTimeTv;
	
	/**
	 * Service code from the launching intent; it is the only input sent by the confirm request.
	 */
	private String orderServiceCode;
	
	private static final String TAG = "ServiceDetailActivity";
	/**
	 * Sub-error codes compared verbatim against subErrors[0].code when a failure response has code
	 * 9.
	 */
	private static final String INVALID_SERVICECODE = "isv.core-service-error:invalid-serviceCode";
	private static final String ORDER_STATUS_ERROR = "isv.core-service-error:order_status_error"; //订单状态不对
	
	/**
	 * Message id posted to mHandler after a successful submit; it only needs to differ from other
	 * message ids on this handler.
	 */
	private static final int SUBMIT_SUCCESS = 600;
	
	/**
	 * True between onStop and the next onResume; playback, the success branch and the delayed
	 * finish all check it, so nothing starts once the page is hidden.
	 */
	private boolean isPageStop = false;
	/**
	 * Tracks whether mp is started; cleared by stopPlay and by the completion listener so the
	 * voice button knows whether a tap means stop or play.
	 */
	private boolean isPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail);

		// init must run before initViews, because initViews loads thumbnails through
		// mImageFetcher; findViews must run before addListeners and initViews, which use the bound
		// views.
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isPageStop = false;
	}
	
	@Override
	protected void onStop() {
		isPageStop = true;
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Leaving the page stops any playing clip, resets the play icon and frees the player; a
		// later tap creates a new one through playVoice.
		super.onPause();
		if(mp != null){
			if(isPlaying){
				mp.stop();
				stopPlay();
			}
			mp.release();
			mp = null;
		}
	}
	
	private void init(){
		// Fetcher size is 360 by 640 scaled by screen density, so a density of 2.0 gives 720 by
		// 1280.
		mImageFetcher = new ImageFetcher(context, (int)(360 * SCJShopApplication.appDensity), (int)(640 * SCJShopApplication.appDensity));
		mp = new MediaPlayer();
	}
	
	private void getExtraData(){
		orderServiceCode = getIntent().getStringExtra("orderServiceCode");
	}
	
	private void findViews(){
		mBackIv = (ImageView)findViewById(R.id.act_service_detail_back_iv);
		mConfirmValidateLl = (LinearLayout)findViewById(R.id.act_service_detail_confirm_validate_ll);
		mConfirmValidateLoadingIv = (ImageView)findViewById(R.id.act_service_detail_confirm_validate_loading_iv);
		mConfirmValidateTv = (TextView)findViewById(R.id.act_service_detail_confirm_validate_tv);
		mRequirementContainerLl = (LinearLayout)findViewById(R.id.act_service_detail_service_item_container_ll);
		mProgramContainerLl = (LinearLayout)findViewById(R.id.act_service_detail_service_item_shop_container_ll);
		mBigPhotoRl = (RelativeLayout)findViewById(R.id.act_service_detail_confirm_big_photo_rl);
		mBigImageView = (ImageView)findViewById(R.id.act_service_detail_confirm_big_photo_iv);
		mCarInfoTv = (TextView)findViewById(R.id.act_service_detail_car_info_tv);
		mTotalPrice = (TextView)findViewById(R.id.act_service_detail_total_price_tv);
		mPayWayTv = (TextView)findViewById(R.id.act_service_detail_pay_way_tv);
		mOrderStateTv = (TextView)findViewById(R.id.act_service_detail_pay_state_tv);
		mOrderCodeTv = (TextView)findViewById(R.id.act_service_detail_order_number_tv);
		mOrderCreatedTimeTv = (TextView)findViewById(R.id.act_service_detail_order_time_tv);
		
		mVoiceContainerLl = (LinearLayout)findViewById(R.id.act_service_detail_voice_container_ll);
		mVoicePlayIv = (ImageView)findViewById(R.id.act_service_detail_voice_iv);
		mVoiceLengthTv = (TextView)findViewById(R.id.act_service_detail_voice_length_tv);
		mServiceTimeTv = (TextView)findViewById(R.id.act_service_detail_time_tv);
	}
	
	private void addListeners(){
		mBackIv.setOnClickListener(this);
		mConfirmValidateLl.setOnClickListener(this);
		mVoicePlayIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While playing, a tap stops and frees the player and resets the icon; otherwise
				// it plays the clip, downloading it first if needed.
				if(isPlaying){
					mp.stop();
					mp.release();
					mp = null;
					stopPlay();
				}else{
					// The cache path is the cache directory plus the file name from the voice URL
					// plus ".dat", so the same clip maps to the same file and is downloaded only
					// once.
					final String path = DataUtils.getCacheDirectory(ServiceDetailActivity.this)+
							DataUtils.getUrlFileName((ServiceValidateActivity.tVoice))+".dat";
					final File file = new File(path);
					if(file.exists()){
						playVoice(file);
					}else{
						showProgress(true);
						HttpRestClient.getFile(application.getShopUser().getPicHost()+ServiceValidateActivity.tVoice, new MyBinaryHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				                try {
									// The bytes are written to the cache path before playing; if
									// writing fails, the progress indicator is still dismissed and
									// nothing plays.
									final FileOutputStream os = new FileOutputStream(file);
									os.write(binaryData);
									os.flush();
									os.close();
									dissProgress();
									playVoice(file);
								} catch (Exception e) {
									e.printStackTrace();
									dissProgress();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
								dissProgress();
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Fills the page entirely from static fields of ServiceValidateActivity, so they must already
	 * hold this order; tServiceTime in particular must be non-null for the contains checks.
	 */
	private void initViews(){
		if(!TextUtils.isEmpty(ServiceValidateActivity.tVoice)){
			mVoiceContainerLl.setVisibility(View.VISIBLE);
			
			// The voice length gets a trailing double quote as a seconds mark, so a tSec of 12
			// shows as 12".
			mVoiceLengthTv.setText(ServiceValidateActivity.tSec+"\"");
		}else{
			mVoiceContainerLl.setVisibility(View.GONE);
			
			findViewById(R.id.act_service_detail_voice_top_line).setVisibility(View.GONE);
			findViewById(R.id.act_service_detail_voice_bottom_line).setVisibility(View.GONE);
		}
		// For example, "10:30" contains a colon and is shown with the shop suffix, while text with
		// neither a dash nor a colon is shown unchanged.
		if(ServiceValidateActivity.tServiceTime.contains("-")||ServiceValidateActivity.tServiceTime.contains(":")){  // a date or time means an appointment at the shop
			mServiceTimeTv.setText(ServiceValidateActivity.tServiceTime+" 到店");
		}else{
			mServiceTimeTv.setText(ServiceValidateActivity.tServiceTime);
		}
		mCarInfoTv.setText(ServiceValidateActivity.tSeriesNm+"  "+ServiceValidateActivity.tModelNm);
		mTotalPrice.setText("￥"+DataUtils.getFormatPrice(ServiceValidateActivity.tTotalFee));
		// Each tSource value picks one payment label; 4 also turns the text orange, and any value
		// outside 1 to 4 gets a placeholder label.
		if(ServiceValidateActivity.tSource == 4){
			mPayWayTv.setTextColor(getResources().getColor(R.color.scj_orange));
			mPayWayTv.setText("到店支付");
		}else if(ServiceValidateActivity.tSource == 3){
			mPayWayTv.setText("支付宝网页支付");
		}else if(ServiceValidateActivity.tSource == 2){
			mPayWayTv.setText("微信支付");
		}else if(ServiceValidateActivity.tSource == 1){
			mPayWayTv.setText("支付宝支付");
		}else{
			mPayWayTv.setText("??支付");
		}
		// Only statuses 3, 4 and 5 set a label; any other status leaves the text as the layout
		// defined it.
		if(ServiceValidateActivity.tStatus==3){
			mOrderStateTv.setText("已取消");
		}else if(ServiceValidateActivity.tStatus==4){
			mOrderStateTv.setText("已支付");
		}else if(ServiceValidateActivity.tStatus==5){
			mOrderStateTv.setText("已服务");
		}
		mOrderCodeTv.setText(ServiceValidateActivity.tTradeCode);
		mOrderCreatedTimeTv.setText(DataUtils.getShortDateTimeYMDDot(ServiceValidateActivity.tCreated));
		// Each pass inflates one requirement row and one plan row, and reads tPlanList at the same
		// index i as tReqList.
		for(int i=0;i<ServiceValidateActivity.tReqList.size();i++){
			LayoutInflater mInflater = LayoutInflater.from(this);
			View view = mInflater.inflate(R.layout.item_sub_requirement, null);
			TextView title = (TextView)view.findViewById(R.id.item_sub_requirement_title);
			title.setText("需求"+(i+1)+":"+ServiceValidateActivity.tReqList.get(i).getItemNm());
			TextView remark = (TextView)view.findViewById(R.id.item_sub_requiremnet_content);
			if(TextUtils.isEmpty(ServiceValidateActivity.tReqList.get(i).getRemark())){
				remark.setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.GONE);
			}else{
				remark.setText(ServiceValidateActivity.tReqList.get(i).getRemark());
			}
			LinearLayout photoContainerLayout = (LinearLayout)view.findViewById(R.id.item_sub_requirement_photo_container_ll);
			// When the first image is empty the whole photo container is hidden, so the second and
			// third images only appear when the first one is present.
			if(TextUtils.isEmpty(ServiceValidateActivity.tReqList.get(i).getImg1())){
				photoContainerLayout.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(ServiceValidateActivity.tReqList.get(i).getImg1())){
				// A row with photos shows the content divider again, even when an empty remark hid
				// it above.
				view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.VISIBLE);
				final ImageView photo1 = (ImageView)view.findViewById(R.id.item_sub_requirement_photo_one_iv);
				final String photo = ServiceValidateActivity.tReqList.get(i).getImg1();
				// The thumbnail key is the path plus "120", whereas showPhotoDetail passes the
				// bare path, so the small and large images use different keys.
				mImageFetcher.loadImage(application.getShopUser().getPicHost()+photo+"?imageView/1/w/120/h/120", photo+"120", photo1);
				photo1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoDetail(photo);
					}
				});
				photo1.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(ServiceValidateActivity.tReqList.get(i).getImg2())){
				final ImageView photo2 = (ImageView)view.findViewById(R.id.item_sub_requirement_photo_two_iv);
				final String photo = ServiceValidateActivity.tReqList.get(i).getImg2();
				mImageFetcher.loadImage(application.getShopUser().getPicHost()+photo+"?imageView/1/w/120/h/120", photo+"120", photo2);
				photo2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoDetail(photo);
					}
				});
				photo2.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(ServiceValidateActivity.tReqList.get(i).getImg3())){
				final ImageView photo3 = (ImageView)view.findViewById(R.id.item_sub_requirement_photo_three_iv);
				final String photo = ServiceValidateActivity.tReqList.get(i).getImg3();
				mImageFetcher.loadImage(application.getShopUser().getPicHost()+photo+"?imageView/1/w/120/h/120", photo+"120", photo3);
				photo3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoDetail(photo);
					}
				});
				photo3.setVisibility(View.VISIBLE);
			}
			mRequirementContainerLl.addView(view);
			
			// With three requirements, the row at i == 2 is the last one and has its three bottom
			// lines hidden.
			if(i == ServiceValidateActivity.tReqList.size()-1){
				view.findViewById(R.id.item_sub_requirement_bottom_line).setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requirement_bottom_line1).setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requirement_bottom_line2).setVisibility(View.GONE);
			}
			
			View viewpro = mInflater.inflate(R.layout.item_sub_program_done, null);
			TextView titlePro = (TextView)viewpro.findViewById(R.id.item_sub_program_title_done_tv);
			titlePro.setText(ServiceValidateActivity.tPlanList.get(i).getPlanNm());
			EditText priceEdt = (EditText)viewpro.findViewById(R.id.item_sub_program_done_price_edt);
			// The price is filled only when the plan list is non-empty and the entry at i is
			// non-null; otherwise the field keeps its layout text.
			if(ServiceValidateActivity.tPlanList.size()==0||ServiceValidateActivity.tPlanList.get(i)==null){
			}else{
				priceEdt.setText("￥"+DataUtils.getFormatPrice(ServiceValidateActivity.tPlanList.get(i).getFee()));
			}
			EditText contentEdt=(EditText)viewpro.findViewById(R.id.item_sub_program_done_content_edt);
			if(ServiceValidateActivity.tPlanList.size()==0||ServiceValidateActivity.tPlanList.get(i)==null){
			}else{
				if(TextUtils.isEmpty(ServiceValidateActivity.tPlanList.get(i).getRemark())){
					contentEdt.setVisibility(View.GONE);
				}else{
					contentEdt.setText(ServiceValidateActivity.tPlanList.get(i).getRemark());
				}
			}
			mProgramContainerLl.addView(viewpro);
			// The last plan row's divider is made INVISIBLE rather than GONE, so it still takes up
			// its space.
			if(i== ServiceValidateActivity.tPlanList.size()-1){
				viewpro.findViewById(R.id.item_sub_program_done_bottom_line).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_service_detail_back_iv:
			finish();
			break;
		case R.id.act_service_detail_confirm_validate_ll:
			// The animation starts before the request is sent, and the button is disabled so a
			// second tap cannot submit again while a request is in flight.
			commitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
					"提交中...");
			excuteConfirmValidateTask();
			break;
		}
	}

	private void excuteConfirmValidateTask() {
		SubmitServiceCodeRequest request = new SubmitServiceCodeRequest(application, orderServiceCode);
		// The handler keeps the request so that a failure with code 21 can resend it through
		// failedSessionReSend.
		SubmitServiceCodeValidateResponseHandler responseHandler = new SubmitServiceCodeValidateResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	protected void commitAnimation(LinearLayout button, ImageView loading, TextView tv,
			String text) {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the loading icon turning at a constant speed instead of
		// easing in and out.
		operatingAnim.setInterpolator(lin);
		loading.startAnimation(operatingAnim);
		loading.setVisibility(View.VISIBLE);
		tv.setText(text);
		button.setEnabled(false);
	}
	
	protected void clearCommitAnimation(LinearLayout button, ImageView loading, TextView tv,
			String text, boolean isDone) {
		// With isDone the icon stays visible and shows the done drawable; without it the icon is
		// hidden. The button is enabled again in both cases.
		loading.clearAnimation();
		if(isDone)
			loading.setBackgroundResource(R.drawable.done);
		else
			loading.setVisibility(View.GONE);
		tv.setText(text);
		button.setEnabled(true);
	}
	
	private void showPhotoDetail(String photo){
		// Loads the large version of the tapped photo into the overlay and shows the overlay,
		// which stays visible until something else hides it.
		mImageFetcher.loadImage(application.getShopUser().getPicHost()+photo+"?imageView2/0/w/960/h/960/q/75/", photo, mBigImageView);
		mBigPhotoRl.setVisibility(View.VISIBLE);
	}
	
	private class SubmitServiceCodeValidateResponseHandler extends JsonHttpResponseHandler{

		private SubmitServiceCodeRequest request;

		public SubmitServiceCodeValidateResponseHandler(SubmitServiceCodeRequest req){
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
			// The result is applied only while the page is visible; success shows the done state
			// and then posts SUBMIT_SUCCESS after 1200 ms so the message is seen before the page
			// closes.
			if(!isPageStop){
				try {
					if (object.getString("successful").equals("true")) {
						clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
								"验证成功", true);
						mHandler.sendEmptyMessageDelayed(SUBMIT_SUCCESS, 1200);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
			networkFailure();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
			try {
				int code = response.getInt("code");
				// Code 9 reads only the first entry of subErrors, and only the two known sub-error
				// codes reset the button.
				if (code == 9) {
					JSONArray subErrorArry = response.getJSONArray("subErrors");
					JSONObject subError = subErrorArry.getJSONObject(0);
					if (subError.getString("code").equals(INVALID_SERVICECODE)) {
						showToast("非法的服务验证码");
						
						clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
								"确认验证", false);
					}else if (subError.getString("code").equals(ORDER_STATUS_ERROR)) {
						showToast("订单状态不是已支付状态，请刷新页面");
						
						clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
								"确认验证", false);
					}
				}else if (code == 21) {
					// The same request is resent, with this handler passed on so the new response
					// comes back here.
					request.failedSessionReSend(application, this);
				} else if (code == 33) {
					showToast("服务验证码不存在");
					
					clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
							"确认验证", false);
				} else if (code == 39) {
					String message = response.getString("message");
					// Code 39 picks its toast by whether the message mentions "timestamp"; either
					// way the button is reset.
					if (message.contains("timestamp")) {
						showToast(R.string.timestamp_invalid);
					} else {
						showToast(R.string.sys_param_invalid);
					}
					clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
							"确认验证", false);
				} else {
					showToast(R.string.service_unavailable);
					clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
							"确认验证", false);
				}
			} catch (JSONException e) {
				// A response missing an expected field lands here, where the error is only logged
				// and the button is left as it was.
				Log.e(TAG, "json string parse error(SubmitServiceCode onFailure)");
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinish() {
		}
	}

	private void networkFailure() {
		clearCommitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
				"确认验证", false);

		// The dialog's positive action restarts the animation and resends the same request; the
		// null argument gives the other button no action.
		showConfirm(context, R.string.tips, R.string.network_error_tips, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				commitAnimation(mConfirmValidateLl, mConfirmValidateLoadingIv, mConfirmValidateTv,
						"提交中...");
				excuteConfirmValidateTask();
			}
		}, null);
	}
	
	private void playVoice(File file){
		if(!isPageStop){
			// Every playback gets a new player. The completion listener and the stop paths release
			// it and null mp, so an old instance is never reused; one left over is released here.
			if (mp != null) {
				mp.release();
			}
			mp = new MediaPlayer();
			// The stop icon is shown before preparing, so a failure in the try block below leaves
			// the stop icon showing while isPlaying stays false.
			startPlay();
			mp.reset();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					isPlaying=false;
					mp.release();
					mp = null;
					stopPlay();
				}
			});
			try {
				FileInputStream in = new FileInputStream(file.getAbsolutePath());
				mp.setDataSource(in.getFD());
				// The stream can be closed once setDataSource has taken the file descriptor;
				// prepare runs synchronously, and isPlaying is set only after it succeeds.
				in.close();
				mp.prepare();
				isPlaying = true;
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void startPlay(){
		mVoicePlayIv.setBackgroundResource(R.drawable.gray_stop);
	}
	
	private void stopPlay(){
		// Clears isPlaying along with the icon, so any path that calls this leaves the button
		// ready to start playback again.
		isPlaying = false;
		mVoicePlayIv.setBackgroundResource(R.drawable.gray_play);
	}

	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The activity finishes only if the page has not been stopped during the 1200 ms
			// delay.
			if(msg.what== ServiceDetailActivity.SUBMIT_SUCCESS&&!isPageStop){
				finish();
			}
		}	
	};
}
