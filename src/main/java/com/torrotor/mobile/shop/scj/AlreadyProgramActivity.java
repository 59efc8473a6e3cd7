/*
 * Shows a quote that a shop has already submitted for a customer's service request. excuteTask
 * sends a ViewPlanRequest. ViewPlanResponseHandler parses the reply into the static requirement
 * and plan lists and into fields, then posts REQ_SUCCESS so that mHandler builds one requirement
 * row and one quote row per item on the UI thread. Tapping a thumbnail opens a full-screen
 * ViewPager of that requirement's photos. The voice note is downloaded once into the cache
 * directory and played through a single MediaPlayer, which onPause releases. The modify button
 * opens CommitProgramActivity for a result, and an OK result closes this screen too.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.chat.ChatActivity;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.ViewPlanRequest;
import com.torrotor.mobile.shop.scj.model.CommitPlan;
import com.torrotor.mobile.shop.scj.model.RequireItem;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.DiskLruCache;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/*
 * 已报价页面
 */
public class AlreadyProgramActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "AlreadyProgramActivity";
	/**
	 * What codes for mHandler: REQ_SUCCESS fills the page from the parsed fields, and the other
	 * two start and stop the loading animation on the voice button.
	 */
	private static final int REQ_SUCCESS = 600;
    private static final int START_VOICE_LOADING = 670;
    private static final int STOP_VOICE_LOADING = 680;
	/**
	 * Non-null only while a clip is prepared or playing; every release sets it back to null so
	 * onPause and the voice tap handler can test it.
	 */
	private MediaPlayer mp;
	/**
	 * Static, so they are shared beyond this instance; each successful load clears and refills
	 * them, and plan item i belongs to requirement item i.
	 */
	public static List<RequireItem> mReqItems = new ArrayList<RequireItem>();
	public static List<CommitPlan> mCommitItems = new ArrayList<CommitPlan>();
	/**
	 * One entry per rendered quote row, in requirement order, appended by initPlanViews.
	 */
	private List<EditText> mPriceEdts = new ArrayList<EditText>();
	private List<EditText> mProDetailEdts = new ArrayList<EditText>();
	private String reqId;
	private String planId;
	private String carModel;
	private String reqUserId;
	/**
	 * Cleared on every resume and set true only when the modify screen returns RESULT_OK.
	 */
	public static boolean needRefresh = false;

	private ImageFetcher mImageFetcher;

	private ImageView mBackIv;
	private ImageView mMessageIv;

	private Button mMdfProgramBtn;

	// 需求条目
	private LinearLayout mRequirementContainerLl;
	// 报价填写条目
	private LinearLayout mProgramContainerLl;
	// 汽车信息
	private TextView mCarInfoTv;
	// 汽车报价总价
	private TextView mTotalPrice;
	// 大图Vp
	private ViewPager mBigPhotoVp;
	// 大图容器RL
	private RelativeLayout mBigPhotoRl;

	// 到店时间Tv
	private TextView mServiceTimeTv;

	// 消息按钮
	private Button mChatMsgBtn;

	/**
	 * Read from the intent with a default of 1; values 2 and 3 hide the modify and chat buttons,
	 * and any other value shows them.
	 */
	private int selectStatus;
	// 解析的参数
	private String brandNm;
	private String seriesNm;
	private String modelNm;
	private String serviceTime;
	/**
	 * Voice path relative to the shop's picture host; an empty value hides the whole voice
	 * section.
	 */
	private String voice;
	private int sec;
	/**
	 * True between mp.start() and completion or a stop tap; the voice button uses it to choose
	 * between stopping and playing.
	 */
	private boolean isPlaying = false;
	private String totalFee;

	// 服务语音条目
	private LinearLayout mServiceVoiceLl;
	private TextView mVoiceLengthTv;
	private ImageView mVoicePlayIv;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the image fetcher and intent extras must be ready before excuteTask
		// sends the request, and the views must be found before a response can reach mHandler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_program);
		init();
		getExtraData();
		findViews();
		addListeners();
		excuteTask();
	}

	@Override
	protected void onResume() {
		needRefresh = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground always frees the player, so the next tap builds a fresh one from
		// the cached file.
		if (null != mp) {
			if (isPlaying)
				mp.stop();
			mp.release();
			mp = null;
			isPlaying = false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// A Back press first closes the big photo overlay and consumes the event; only when the
		// overlay is hidden does Back reach the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mBigPhotoRl.getVisibility() == View.VISIBLE) {
				mBigPhotoRl.setVisibility(View.GONE);
				flag = true;
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	

	private void init() {
		// Sizes the fetcher to 360 by 640 scaled by screen density; at density 2.0 that gives 720
		// by 1280 pixels.
		mImageFetcher = new ImageFetcher(context,
				(int) (360 * SCJShopApplication.appDensity),
				(int) (640 * SCJShopApplication.appDensity));
	}

	private void getExtraData() {
		reqId = getIntent().getStringExtra("reqId");
		planId = getIntent().getStringExtra("planId");
		// When no status is passed, the default of 1 leaves the modify and chat buttons visible.
		selectStatus = getIntent().getIntExtra("selectStatus", 1);
	}

	private void findViews() {
		mBackIv = (ImageView) this.findViewById(R.id.act_already_program_back_iv);
		mMessageIv = (ImageView) findViewById(R.id.act_already_program_message_iv);
		mMdfProgramBtn = (Button) findViewById(R.id.act_already_program_service_modify_btn);
		mRequirementContainerLl = (LinearLayout) findViewById(R.id.act_already_program_service_item_container_ll);
		mProgramContainerLl = (LinearLayout) findViewById(R.id.act_already_program_service_item_shop_container_ll);
		mCarInfoTv = (TextView) findViewById(R.id.act_already_program_service_car_info_tv);
		mTotalPrice = (TextView) findViewById(R.id.act_already_program_service_total_price_tv);
		mBigPhotoVp = (ViewPager) findViewById(R.id.act_already_program_service_big_photo_vp);
		mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_already_program_service_big_photo_rl);
		mServiceTimeTv = (TextView) findViewById(R.id.act_already_program_service_time_tv);
		mChatMsgBtn = (Button) findViewById(R.id.act_already_program_service_message_btn);

		mServiceVoiceLl = (LinearLayout) findViewById(R.id.act_already_program_service_voice_container_ll);
		mVoiceLengthTv = (TextView) findViewById(R.id.act_already_program_service_voice_length_tv);
		mVoicePlayIv = (ImageView) findViewById(R.id.act_already_program_service_voice_iv);
	}

	private void addListeners() {
		mChatMsgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chat button reuses the message icon's click path, so both open the same chat
				// screen.
				mMessageIv.performClick();
			}
		});
		mBackIv.setOnClickListener(this);
		mMessageIv.setOnClickListener(this);
		mMdfProgramBtn.setOnClickListener(this);
		mBigPhotoRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});
		mVoicePlayIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while playing stops and frees the player and restores the play icon.
				if (isPlaying) {
					mp.stop();
					mp.release();
					mp = null;
					stopPlay();
				} else {
					// The cache file name comes from the voice URL, so a clip is downloaded only
					// once and later taps play the local .dat file.
					String path = DataUtils
							.getCacheDirectory(AlreadyProgramActivity.this)
							+ DataUtils.getUrlFileName(voice) + ".dat";
					final File file = new File(path);
					if (file.exists()) {
						playVoice(file);
					} else {
                        // Shows the loading animation for the length of the download.
                        mHandler.sendEmptyMessage(START_VOICE_LOADING);
						HttpRestClient.getFile(
								application.getShopUser().getPicHost() + voice,
								new MyBinaryHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
										try {
											FileOutputStream os = new FileOutputStream(
													file);
											// The bytes are written in full before the animation
											// stops and playback starts from the same file.
											os.write(binaryData);
											os.flush();
											os.close();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
											playVoice(file);
										} catch (Exception e) {
											e.printStackTrace();
											// A partly written file is not kept for later taps.
											file.delete();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
										}
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                        // A failed download only stops the animation; no file is
                                        // written, so the next tap tries again.
                                        mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
									}
								});
					}
				}
			}
		});
	}

	/**
	 * Builds one requirement row and one quote row per requirement and must run only after
	 * onSuccess has filled both lists; it appends to the containers without clearing them first.
	 */
	private void initPlanViews() {
		for (int i = 0; i < mReqItems.size(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_sub_requirement, null);
			TextView title = (TextView) view.findViewById(R.id.item_sub_requirement_title);
			// Row index i gives a one-based title, so the first item reads "需求1:" followed by its
			// name.
			title.setText("需求" + (i + 1) + ":" + mReqItems.get(i).getItemNm());
			TextView remark = (TextView) view.findViewById(R.id.item_sub_requiremnet_content);

			// An empty remark hides both the remark text and its divider line.
			if (TextUtils.isEmpty(mReqItems.get(i).getRemark())) {
				remark.setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.GONE);
			} else {
				remark.setText(mReqItems.get(i).getRemark());
			}

			LinearLayout photoContainerLayout = (LinearLayout) view.findViewById(R.id.item_sub_requirement_photo_container_ll);
			// The photo strip is hidden only when the first image is empty; the second and third
			// images are checked on their own.
			if (TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
				photoContainerLayout.setVisibility(View.GONE);
			}

			// Captured by the click listeners, so each listener opens the pager for its own
			// requirement.
			final RequireItem requireItem = mReqItems.get(i);
			if (!TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
				view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.VISIBLE);
				final ImageView photo1 = (ImageView) view
						.findViewById(R.id.item_sub_requirement_photo_one_iv);
				String photo = mReqItems.get(i).getImg1();
				// Loads the thumbnail with a fixed query suffix added to the URL and caches it
				// under the image key plus "_sm".
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ photo + "?imageView/1/w/120/h/120", photo + "_sm",
						photo1);
				photo1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 添加大图
						BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(
								requireItem);
						mBigPhotoVp.setAdapter(vpAdapter);
						// Each thumbnail opens the pager at its own slot: 0, 1 or 2.
						mBigPhotoVp.setCurrentItem(0);
						mBigPhotoRl.setVisibility(View.VISIBLE);
					}
				});
				photo1.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(mReqItems.get(i).getImg2())) {
				final ImageView photo2 = (ImageView) view
						.findViewById(R.id.item_sub_requirement_photo_two_iv);
				String photo = mReqItems.get(i).getImg2();
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ photo + "?imageView/1/w/120/h/120", photo + "_sm",
						photo2);
				photo2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 添加大图
						BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(
								requireItem);
						mBigPhotoVp.setAdapter(vpAdapter);
						mBigPhotoVp.setCurrentItem(1);
						mBigPhotoRl.setVisibility(View.VISIBLE);
					}
				});
				photo2.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(mReqItems.get(i).getImg3())) {
				final ImageView photo3 = (ImageView) view
						.findViewById(R.id.item_sub_requirement_photo_three_iv);
				String photo = mReqItems.get(i).getImg3();
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ photo + "?imageView/1/w/120/h/120", photo + "_sm",
						photo3);
				photo3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 添加大图
						BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(
								requireItem);
						mBigPhotoVp.setAdapter(vpAdapter);
						mBigPhotoVp.setCurrentItem(2);
						mBigPhotoRl.setVisibility(View.VISIBLE);
					}
				});
				photo3.setVisibility(View.VISIBLE);
			}
			mRequirementContainerLl.addView(view);
			// The last requirement row hides its three bottom divider lines.
			if (i == mReqItems.size() - 1) {
				view.findViewById(R.id.item_sub_requirement_bottom_line).setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requirement_bottom_line1)
						.setVisibility(View.GONE);
				view.findViewById(R.id.item_sub_requirement_bottom_line2)
						.setVisibility(View.GONE);
			}

			View viewpro = LayoutInflater.from(this).inflate(
					R.layout.item_sub_program_done, null);
			TextView titlePro = (TextView) viewpro
					.findViewById(R.id.item_sub_program_title_done_tv);
			titlePro.setText(mReqItems.get(i).getItemNm());
			final EditText priceEdt = (EditText) viewpro
					.findViewById(R.id.item_sub_program_done_price_edt);
			mPriceEdts.add(priceEdt);
			priceEdt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// With no plan items the price field stays as inflated; otherwise it shows ￥ plus the
			// formatted fee of the plan item at the same index.
			if (mCommitItems.size() == 0 || mCommitItems.get(i) == null) {

			} else {
				priceEdt.setText("￥"
						+ DataUtils.getFormatPrice(mCommitItems.get(i).getFee()));
			}
			final EditText contentEdt = (EditText) viewpro
					.findViewById(R.id.item_sub_program_done_content_edt);
			// With plan items present, an empty quote remark hides the content field.
			if (mCommitItems.size() == 0 || mCommitItems.get(i) == null) {

			} else {
				if (TextUtils.isEmpty(mCommitItems.get(i).getRemark())) {
					contentEdt.setVisibility(View.GONE);
				} else {
					contentEdt.setText(mCommitItems.get(i).getRemark());
				}
			}
			mProDetailEdts.add(contentEdt);
			mProgramContainerLl.addView(viewpro);
			// The last quote row, counted by the plan list's length, hides its bottom divider.
			if (i == mCommitItems.size() - 1) {
				viewpro.findViewById(R.id.item_sub_program_done_bottom_line)
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void excuteTask() {
		// Sends the request with the request id, plan id and the shop's id; the retry button of
		// the network error dialog calls it again.
		ViewPlanRequest request = new ViewPlanRequest(
				new ViewPlanResponseHandler(), reqId, planId, application
						.getShopUser().getSpId());
		request.sendResquest();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, marks needRefresh, passes OK on to this
		// screen's caller and closes the screen.
		if (resultCode == RESULT_OK) {
			needRefresh = true;
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Turns the plan reply into fields and list entries, then hands display work to mHandler.
	 */
	private class ViewPlanResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
			showProgress(getResources().getString(R.string.loading), true);
		}

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				// If the flag is already set, the response is dropped without touching the lists.
				if (isProCanceledCallBackAbort) {
					return;
				}
				// Clearing first keeps a repeated load from adding to the items of an earlier one.
				mReqItems.clear();
				mCommitItems.clear();

				brandNm = response.getString("brandNm");
				seriesNm = response.getString("seriesNm");
				modelNm = response.getString("modelNm");
				carModel = response.getString("carModel");
				reqUserId = response.getString("reqUserId");
				totalFee = response.getString("totalFee");
				serviceTime = response.getString("serviceTime");
				voice = response.getString("voice");
				// Any missing key throws JSONException, which skips REQ_SUCCESS and shows the
				// parse error toast, so the page is not built.
				sec = response.getInt("sec");
				JSONArray mReqJsonArray = response.getJSONArray("reqList");
				int mReqLength = mReqJsonArray.length();
                int i;
				for (i = 0; i < mReqLength; ++i) {
					JSONObject jsonChild = mReqJsonArray.getJSONObject(i);
					RequireItem reqItem = new RequireItem(
							jsonChild.getString("bstCd"),
							jsonChild.getString("sstCd"),
							jsonChild.getString("remark"),
							jsonChild.getString("img1"),
							jsonChild.getString("img2"),
							jsonChild.getString("img3"),
							jsonChild.getString("itemNm"),
							jsonChild.getString("reqItemId"));
					mReqItems.add(reqItem);
				}

				JSONArray mPlanJsonArray = response.getJSONArray("planList");
				int mPlanLength = mPlanJsonArray.length();
				// Plan items are read only when there are some and their count equals the
				// requirement count; otherwise mCommitItems stays empty and the quote rows show no
				// price.
				if (mPlanLength != 0 && mPlanLength == mReqLength) {
					for (i = 0; i < mPlanLength; ++i) {
						JSONObject jsonObject = mPlanJsonArray.getJSONObject(i);
						// Each plan item takes its reqItemId from the requirement at the same
						// index of reqList.
						CommitPlan cp = new CommitPlan(jsonObject
								.getString("fee"), jsonObject.getString("planNm"),
								jsonObject.getString("remark"), mReqJsonArray
										.getJSONObject(i).getString("reqItemId"));
						mCommitItems.add(cp);

					}
				}
				// View building is posted to mHandler instead of being done inside the callback.
				mHandler.sendEmptyMessage(REQ_SUCCESS);
			} catch (JSONException e) {
				Log.e(TAG, "json string parse error(ViewPlan)");
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
			// Set after every success, whether parsing worked or not, so a later success or JSON
			// failure callback returns early.
			isProCanceledCallBackAbort = true;
		}

		public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
			// A failure with a plain text body offers a retry dialog that sends the same request
			// again.
			showConfirm(context, R.string.tips, R.string.network_error_tips,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							excuteTask();
						}
					}, null);
		}
		
		public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
			// Skipped when a response was already handled or the page is stopped.
			if(isProCanceledCallBackAbort || isPageStop){
				return;
			}
			try {
				int code = response.getInt("code");
				String message = response.getString("message");
				// Code 39 shows one of two local messages, depending on whether the server message
				// mentions timestamp; any other code shows the server message as it is.
				if (code == 39) {
					if (message.contains("timestamp")) {
						showToast(R.string.timestamp_invalid);
					} else {
						showToast(R.string.sys_param_invalid);
					}
				} else {
					showToast(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFinish() {
			// Runs after success or failure and always hides the progress dialog.
			dissProgress();
		};
	}

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REQ_SUCCESS) {
				initPlanViews();
				mCarInfoTv.setText(brandNm + "  " + seriesNm + "  " + modelNm);
				mTotalPrice.setText("￥" + DataUtils.getFormatPrice(totalFee));
				// Statuses 2 and 3 hide the modify and chat buttons; any other value shows them.
				if (selectStatus == 2) {
					mMdfProgramBtn.setVisibility(View.GONE);
					mChatMsgBtn.setVisibility(View.GONE);
				} else if (selectStatus == 3) {
					mMdfProgramBtn.setVisibility(View.GONE);
					mChatMsgBtn.setVisibility(View.GONE);
				} else {
					mMdfProgramBtn.setVisibility(View.VISIBLE);
					mChatMsgBtn.setVisibility(View.VISIBLE);
				}
				// 显示服务信息
				findViewById(R.id.act_already_program_service_container_ll)
						.setVisibility(View.VISIBLE);
				// A value containing "-" or ":" gets " 到店" added after it; any other value is
				// shown unchanged.
				if (serviceTime.contains("-") || serviceTime.contains(":")) {
					mServiceTimeTv.setText(serviceTime + " 到店");
				} else {
					mServiceTimeTv.setText(serviceTime);
				}
				if (!TextUtils.isEmpty(voice)) {
					mServiceVoiceLl.setVisibility(View.VISIBLE);
					// The length is shown with a trailing double quote, so sec 12 shows as 12".
					mVoiceLengthTv.setText(sec + "\"");
				} else {
					mServiceVoiceLl.setVisibility(View.GONE);
					findViewById(
							R.id.act_already_program_service_voice_top_line)
							.setVisibility(View.GONE);
					findViewById(
							R.id.act_already_program_service_voice_bottom_line)
							.setVisibility(View.GONE);
				}
            } else if (msg.what == START_VOICE_LOADING) {
                // The loading drawable is kept in animationDrawable so that STOP_VOICE_LOADING can
                // halt it.
                mVoicePlayIv.setBackgroundResource(R.drawable.play_voice_loading);
                animationDrawable = (AnimationDrawable) mVoicePlayIv.getBackground();
				animationDrawable.start();
            } else if (msg.what == STOP_VOICE_LOADING) {
				// This only stops the animation; startPlay or stopPlay later swap the background
				// image.
				if (animationDrawable != null)
					animationDrawable.stop();
			}
		};
	};

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.act_already_program_back_iv:
			finish();
			break;
		case R.id.act_already_program_message_iv:
			Intent chatIntent = new Intent(AlreadyProgramActivity.this,ChatActivity.class);
			// The chat user id is reqUserId with a "u_" prefix.
			chatIntent.putExtra("userId", "u_" + reqUserId);
			chatIntent.putExtra("planId", planId);
            // CLEAR_TOP brings back an existing chat screen from the back stack instead of
            // stacking another one.
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(chatIntent);
			overridePendingTransition(R.anim.rise, R.anim.rise_out);
			break;
		case R.id.act_already_program_service_modify_btn:
			// Passes every parsed field, plus modify=true, so the edit screen opens filled with
			// the current plan; request code 0 brings the result to onActivityResult.
			Intent intent = new Intent(AlreadyProgramActivity.this,CommitProgramActivity.class);
			intent.putExtra("reqId", reqId);
			intent.putExtra("planId", planId);
			intent.putExtra("carModel", carModel);
			intent.putExtra("selectStatus", selectStatus);
			intent.putExtra("brandNm", brandNm);
			intent.putExtra("seriesNm", seriesNm);
			intent.putExtra("modelNm", modelNm);
			intent.putExtra("sec", sec);
			intent.putExtra("voice", voice);
			intent.putExtra("serviceTime", serviceTime);
			intent.putExtra("modify", true);
			startActivityForResult(intent, 0);
			break;
		}
	}

	/**
	 * Pages through one requirement's photos at full size, one PhotoView per page.
	 */
	private class BigPhotoPagerAdapter extends PagerAdapter {

		private RequireItem require;

		public BigPhotoPagerAdapter(RequireItem reqItem) {
			require = reqItem;
		}

		/**
		 * The count follows the highest filled slot, so img1 and img3 set with img2 empty still
		 * give 3 pages.
		 */
		@Override
		public int getCount() {
			// 有三张图片显示三张，有两张显示两张，有一张显示一张，没有图片不显示

			return !TextUtils.isEmpty(require.getImg3()) ? 3 : !TextUtils
					.isEmpty(require.getImg2()) ? 2 : !TextUtils.isEmpty(require
					.getImg1()) ? 1 : 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			if (position == 0) {
				// Sets the placeholder to the file named after the image key plus "_sm.png" in the
				// temp disk cache directory, then loads the full image from the picture host.
				mImageFetcher
						.setLoadingImage(DiskLruCache
								.getDiskCacheDir(application, "temp")
								+ "/"
								+ require.getImg1()
								+ "_sm.png");
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ require.getImg1(), require.getImg1(), photoView);
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (position == 1) {
				mImageFetcher
						.setLoadingImage(DiskLruCache
								.getDiskCacheDir(application, "temp")
								+ "/"
								+ require.getImg2()
								+ "_sm.png");
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ require.getImg2(), require.getImg2(), photoView);
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			} else if (position == 2) {
				mImageFetcher
						.setLoadingImage(DiskLruCache
								.getDiskCacheDir(application, "temp")
								+ "/"
								+ require.getImg3()
								+ "_sm.png");
				mImageFetcher.loadImage(application.getShopUser().getPicHost()
						+ require.getImg3(), require.getImg3(), photoView);
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// A tap anywhere on the photo closes the overlay, just as Back does.
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					mBigPhotoRl.setVisibility(View.GONE);
				}
			});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view is the key object returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	private void playVoice(File file) {
		// Does nothing once the page is stopped; otherwise it creates a new player and shows the
		// stop icon before preparing.
		if (!isPageStop) {
			mp = new MediaPlayer();
			startPlay();
			mp.reset();
			// On completion the player frees itself, clears mp and restores the play icon.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					isPlaying = false;
					mp.release();
					mp = null;
					stopPlay();
				}
			});
			try {
				FileInputStream in = new FileInputStream(file.getAbsolutePath());
				// The data source is set from the stream's file descriptor, and the stream is
				// closed before preparing.
				mp.setDataSource(in.getFD());
				in.close();
				mp.prepare();
				// isPlaying is set before start, so a stop tap sees the player as running.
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
				// A file that cannot be prepared frees its player and shows play again.
				mp.release();
				mp = null;
				stopPlay();
			}
		}
	}

	private void startPlay() {
		// Shows the stop icon while a clip plays.
		mVoicePlayIv.setBackgroundResource(R.drawable.gray_stop);
	}

	private void stopPlay() {
		// Clears isPlaying and restores the play icon; every path that ends playback calls it.
		isPlaying = false;
		mVoicePlayIv.setBackgroundResource(R.drawable.gray_play);
	}
}
