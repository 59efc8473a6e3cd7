/*
 * Shows the details of one service order, lets the shop confirm its service code with the server,
 * and hands the outcome to ScanWashCarQrcodeResultActivity. The displayed values come from static
 * fields of ServiceValidateActivity. The only intent extra read is the order service code, which
 * the confirm request sends. Tapping the confirm row starts a loading animation and a
 * SubmitServiceCodeRequest. Its response handler either shows success and posts a delayed message
 * to mHandler, or maps the server's error to a tip string for the result screen.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.SubmitServiceCodeRequest;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务验证详情
 */

public class ServiceValidateDetailNewActivity extends BaseActivity 
implements View.OnClickListener {
	/**
	 * Message code posted by the success callback; mHandler acts only on this value and ignores
	 * all others.
	 */
	private final static int SUBMIT_SUCCESS = 600;
	/**
	 * Sub-error codes compared against the first entry of the server's subErrors array to choose
	 * the failure tip.
	 */
	private static final String SERVICE_ERROR = "isv.core-service-error:invalid-serviceCode";
	private static final String ORDER_STATUS_ERROR = "isv.core-service-error:order_status_error";
	private static final String SERVICE_NOT_EXIST = "isv.service-not-exist:invalid-serviceCode";

	private ImageView mBackIv;

	// 服务图片
	private ImageView mServicePhotoIv;
	// 服务名称
	private TextView mServiceNameTv;
	// 服务描述
	private TextView mServiceDescriptionTv;
	// 编号
	private TextView mServiceCodeTv;
	// 订单号
	private TextView mOrderCodeTv;
	// 支付金额
	private TextView mPayMoneyTv;
	// 支付方式
	private TextView mPayWayTv;
	// 订单时间
	private TextView mOrderDateTimeTv;

	private LinearLayout mValidateServiceLl;
	private ImageView mValidateServiceIv;
	private TextView mValidateServiceTv;

	/**
	 * Loads the service photo; init sizes it from screen density, e.g. density 2.0 gives a 720 by
	 * 1280 pixel target.
	 */
	private ImageFetcher mImageFetcher;
	
	//订单服务码
	private String orderServiceCode;
	
	/**
	 * Fee returned by a successful validation, kept here so the delayed handler message can pass
	 * it as the money extra.
	 */
	private String spFee;

	/**
	 * Built on the main thread with the no-argument constructor, so handleMessage runs there and
	 * may touch views and start activities.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUBMIT_SUCCESS:
				// Because of the 1200 ms delay the page may have stopped by now; in that case
				// nothing opens and the activity is not finished.
				if (!isPageStop) {
					Intent intent = new Intent(ServiceValidateDetailNewActivity.this,
							ScanWashCarQrcodeResultActivity.class);
					
					intent.putExtra("success", true);
					intent.putExtra("money", spFee);
					intent.putExtra("ServiceValidate", true);
					startActivity(intent);
					finish();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_validate_detail);
		// init and getExtraData run first because later steps use the fetcher and the service
		// code; findViews must come before addListeners and initViews, which dereference the
		// views.
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
	}

	private void init() {
		mImageFetcher = new ImageFetcher(context, (int)(SCJShopApplication.appDensity * 360),
				(int)(SCJShopApplication.appDensity * 640));
	}

	private void getExtraData() {
		Intent intent = getIntent();
		orderServiceCode = intent.getStringExtra("orderServiceCode");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_service_validate_detail_back_iv);
		mServicePhotoIv = (ImageView) findViewById(R.id.act_service_validate_detail_service_photo_iv);
		mServiceNameTv = (TextView) findViewById(R.id.act_service_validate_detail_service_name_tv);

		mServiceDescriptionTv = (TextView) findViewById(R.id.act_service_validate_detail_service_description_tv);
		mServiceCodeTv = (TextView) findViewById(R.id.act_service_validate_detail_service_code_tv);
		mOrderCodeTv = (TextView) findViewById(R.id.act_service_validate_detail_order_code_tv);
		mPayMoneyTv = (TextView) findViewById(R.id.act_service_validate_detaile_order_money_tv);
		mPayWayTv = (TextView) findViewById(R.id.act_service_validate_detail_order_pay_way_tv);
		mOrderDateTimeTv = (TextView) findViewById(R.id.act_service_validate_detail_order_time_tv);

		mValidateServiceLl = (LinearLayout) findViewById(R.id.act_service_validate_detail_confirm_validate_ll);
		mValidateServiceIv = (ImageView) findViewById(R.id.act_service_validate_detail_confirm_validate_loading_iv);
		mValidateServiceTv = (TextView) findViewById(R.id.act_service_validate_detail_confirm_validate_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mValidateServiceLl.setOnClickListener(this);
	}

	private void initViews() {
		// The photo URL is the base url, then the image name, then a fixed query suffix; the image
		// name is also passed to the fetcher as a key. Both parts must be non-empty or the image
		// view keeps its layout content.
		if (!TextUtils.isEmpty(ServiceValidateActivity.img) && !TextUtils.isEmpty(ServiceValidateActivity.url)) {
			mImageFetcher.loadImage(ServiceValidateActivity.url+ServiceValidateActivity.img +"?imageView2/0/w/960/h/960/q/75/", ServiceValidateActivity.img, mServicePhotoIv);
		}
		if (!TextUtils.isEmpty(ServiceValidateActivity.title)) {
			mServiceNameTv.setText(ServiceValidateActivity.title);
		}
		if (!TextUtils.isEmpty(ServiceValidateActivity.description)) {
			mServiceDescriptionTv.setText(ServiceValidateActivity.description);
		}
		if (!TextUtils.isEmpty(ServiceValidateActivity.serviceCode)) {
			// Each value is set only when its static source is non-empty, so missing data leaves
			// the layout's default text.
			mServiceCodeTv.setText(DataUtils.getFormatOrderNumber(ServiceValidateActivity.serviceCode));
		}
		if (!TextUtils.isEmpty(ServiceValidateActivity.tradeCode)) {
			mOrderCodeTv.setText(ServiceValidateActivity.tradeCode);
		}
		
		if (!TextUtils.isEmpty(ServiceValidateActivity.p2)) {
			mPayMoneyTv.setText("￥" + DataUtils.getFormatPrice(ServiceValidateActivity.p2));
		}
		// source picks the payment label: 4 is in-store (shown in orange), 3 Alipay web, 2 WeChat,
		// 1 Alipay, any other non-zero value a generic label, and 0 leaves the view untouched.
		if (ServiceValidateActivity.source != 0) {
			if (ServiceValidateActivity.source == 4) {
			//到店支付
				mPayWayTv.setTextColor(getResources().getColor(R.color.scj_orange));
				mPayWayTv.setText("到店支付");
			} else if (ServiceValidateActivity.source == 3) {
				mPayWayTv.setText("支付宝网页支付");
			} else if (ServiceValidateActivity.source == 2) {
				mPayWayTv.setText("微信支付");
			} else if (ServiceValidateActivity.source == 1) {
				mPayWayTv.setText("支付宝支付");
			} else {
				mPayWayTv.setText("??支付");
			}
		}
		if (!TextUtils.isEmpty(ServiceValidateActivity.created)) {
			mOrderDateTimeTv.setText(ServiceValidateActivity.created);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_service_validate_detail_back_iv:
			finish();
			break;
		case R.id.act_service_validate_detail_confirm_validate_ll:
			// The loading state stays until a response callback calls clearCommitAnimation or the
			// page is left.
			commitAnimation(mValidateServiceLl, mValidateServiceIv, mValidateServiceTv, "验证中...");
			excuteConfirmValidateTask();
			break;
		default:
			break;
		}
	}

	private void excuteConfirmValidateTask() {
		// Sends the code read from the intent; the handler keeps the request so a session failure
		// can re-send it.
		SubmitServiceCodeRequest request = new SubmitServiceCodeRequest(application, orderServiceCode);
		SubmitServiceCodeValidateResponseHandler responseHandler = new SubmitServiceCodeValidateResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	/**
	 * Failure tip passed to the result screen; as a field it keeps its previous value, null at
	 * first, when a branch below assigns nothing.
	 */
	private String tips;
	
	private class SubmitServiceCodeValidateResponseHandler  extends MyJsonHttpResponseHandler {
		private SubmitServiceCodeRequest request;
		public SubmitServiceCodeValidateResponseHandler(
				SubmitServiceCodeRequest req) {
			this.request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (!isPageStop) {
				super.onSuccess(statusCode, headers, response);
				try {
					// getString throws if spFee is absent, which skips both the success display
					// and the delayed message.
					spFee = response.getString("spFee");
					clearCommitAnimation(mValidateServiceLl, mValidateServiceIv, mValidateServiceTv, "验证成功", true);
					// Shows the success state for 1200 ms before mHandler opens the result screen.
					mHandler.sendEmptyMessageDelayed(SUBMIT_SUCCESS, 1200);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			if (!isPageStop) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Only status 400 with a JSON body goes to the failure result screen. Other failures
				// restore the button so the user can retry.
				if (statusCode == 400 && errorResponse != null) {
					try {
						int code = errorResponse.getInt("code");
						
						if (code == 9) {
							// Only the first sub-error decides the tip; a code matching neither
							// constant leaves tips unchanged.
							JSONArray array = errorResponse.getJSONArray("subErrors");
							JSONObject object = array.getJSONObject(0);
							if (object.getString("code").equals(SERVICE_ERROR)) {
								tips = "非法的服务验证码";
							} else if (object.getString("code").equals(ORDER_STATUS_ERROR)) {
								tips = "订单状态不是已支付状态，请刷新页面";
							}
						} else if (code == 21) {// session失效
							// Re-sends the same request with this handler after renewing the
							// session, so no result screen opens and the loading state continues.
							request.failedSessionReSend(application, this);
							return;
						} else if (code == 33) {
							JSONArray array = errorResponse.getJSONArray("subErrors");
							JSONObject object = array.getJSONObject(0);
							if (object.getString("code").equals(SERVICE_NOT_EXIST)) {
								tips = "服务验证码不存在";
							}
						} else if (code == 39) {
							// Picks one of two string resources depending on whether the server
							// message mentions a timestamp.
							if (errorResponse.getString("message").contains("timestamp")) {
								tips = getResources().getString(R.string.timestamp_invalid);
							} else {
								tips = getResources().getString(R.string.sys_param_invalid);
							}
						} else {
							tips = errorResponse.getString("message");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure still falls through to the result screen below, carrying
						// whatever tips held at that point.
						showToast("解析返回信息失败");
					}
					Intent intent = new Intent(ServiceValidateDetailNewActivity.this, ScanWashCarQrcodeResultActivity.class);
					intent.putExtra("success", false);
					intent.putExtra("tips", tips);
					intent.putExtra("ServiceValidate", true);
					startActivity(intent);
					finish();
				} else {
					clearCommitAnimation(mValidateServiceLl, mValidateServiceIv, mValidateServiceTv, "确认验证", false);
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Plain-text failures always restore the confirm button so the user can retry; this
			// path does not check isPageStop.
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mValidateServiceLl, mValidateServiceIv, mValidateServiceTv, "确认验证", false);
		}
		/**
		 * Overrides without calling super, so the base class's onFinish is not run for this
		 * request.
		 */
		@Override
		public void onFinish() {
		}
	}
	
}
