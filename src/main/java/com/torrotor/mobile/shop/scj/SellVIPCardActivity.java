/*
 * Shows a QR code for the URL passed in the "data" extra, opens a sale-count web page, and fetches
 * share content before opening the share screen. Both results go through mHandler: initViews posts
 * QR_SUCCESS, which draws the code and reveals the container, and a share response stores the four
 * share_* fields before posting SHARE_SUCCESS, whose branch reads them into the ShareActivity
 * intent. Messages sent during onCreate are handled after it returns, when the views are already
 * found.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrotor.mobile.shop.scj.http.request.vip.GetVipShareRequest;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SellVIPCardActivity extends BaseActivity implements View.OnClickListener{

	private final static String TAG = "SellVIPCardActivity";
	/**
	 * The encoded matrix and the bitmap are both 400 by 400 pixels.
	 */
	private final static int QR_WIDTH = 400;// 图像宽度
	private final static int QR_HEIGHT = 400;// 图像高度
	/**
	 * Message codes for mHandler; they are compared only with msg.what.
	 */
	private static final int QR_SUCCESS = 400;
	private static final int SHARE_SUCCESS = 500;

	private ImageView mBackIv,mQrCodeIv,mShareIv;
	private LinearLayout mContainerLl;
	private Button mCheckBtn;
	private String qrUrl,saleCntUrl;
	private String share_title,share_content,share_url,share_imgurl;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == QR_SUCCESS){
				createQRImage(qrUrl, mQrCodeIv);
				mContainerLl.setVisibility(View.VISIBLE);
			}else if(msg.what == SHARE_SUCCESS){
				Intent intent = new Intent(SellVIPCardActivity.this, ShareActivity.class);
				intent.putExtra("title", share_title);
				intent.putExtra("content", share_content);
				intent.putExtra("url", share_url);
				// A fixed version query parameter is appended to the image URL.
				intent.putExtra("image", share_imgurl + "?ver=" + "123123");
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sell_vip_card);
		
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}
	
	private void init(){
   }
	
	private void getExtraData(){
		// URL drawn as the QR code and URL of the sale-count page, each null when its extra is
		// absent.
		qrUrl = getIntent().getStringExtra("data");
		saleCntUrl = getIntent().getStringExtra("saleCntUrl");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_sell_vip_card_back_iv);
		mCheckBtn = (Button) findViewById(R.id.act_sell_vip_check_btn);
		
		mContainerLl = (LinearLayout) findViewById(R.id.act_sell_vip_container_ll);
		mQrCodeIv = (ImageView) findViewById(R.id.act_sell_vip_qrcode_iv);
		mShareIv = (ImageView) findViewById(R.id.act_sell_vip_card_share_iv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mCheckBtn.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}

	private void initViews() {
		// Posts rather than draws directly, so drawing happens on a later pass of the main loop.
		mHandler.sendEmptyMessage(QR_SUCCESS);
	}

	private void excuteTask() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_sell_vip_card_back_iv:
			finish();
			break;
		case R.id.act_sell_vip_card_share_iv:
			getVipShareTask();
			break;
		case R.id.act_sell_vip_check_btn:
			// Opens the page in WebActivity only for a non-empty URL; otherwise a toast says the
			// query page cannot be opened for now.
			if(!TextUtils.isEmpty(saleCntUrl)){
				Intent intentW = new Intent(this, WebActivity.class);
				intentW.putExtra("url", saleCntUrl);
				startActivity(intentW);
			}else{
				showToast("暂时无法打开查询页");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Encodes url as UTF-8 with a one-module margin, copies the matrix into an ARGB bitmap and
	 * sets it on the given ImageView; on WriterException the image is left as it was.
	 */
	public void createQRImage(String url, ImageView View)
    {
        try
        {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = new QRCodeWriter().encode(url,
    		        BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
    		int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
    		for (int y = 0; y < QR_HEIGHT; y++) {
    			for (int x = 0; x < QR_WIDTH; x++) {
    				if (bitMatrix.get(x, y)) {
    					// Row-major index: the module at x 5, y 2 lands at 2 * 400 + 5 = 805.
    					pixels[y * QR_WIDTH + x] = 0xff000000;// 黑色色块像素设置
    				} else {
    					pixels[y * QR_WIDTH + x] = 0xffffffff;// 白色色块像素设置
    				}
    			}
    		}
    		Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
    				Bitmap.Config.ARGB_8888);
    		bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            View.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }
    }
	
	private void getVipShareTask(){
		// Asks for share data of a fixed card kind for the current shop's id.
		GetVipShareRequest request = new GetVipShareRequest(new ShareResponseHandler(),"vip-wash-card",application.getShopUser().getSpId());
		request.sendResquest();
	}
	
	private class ShareResponseHandler extends JsonHttpResponseHandler{

		@Override
		public void onStart() {
			super.onStart();
			showProgress(getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
			// Drops the response when the progress dialog was cancelled or the page has stopped.
			if(isProCanceledCallBackAbort || isPageStop){
				return;
			}
			try {
				// All four keys are read before the message is posted; a missing one shows a JSON
				// error toast and no share screen opens.
				share_title = data.getString("share_title");
				share_content = data.getString("share_content");
				share_url = data.getString("share_url");
				share_imgurl = data.getString("share_imgurl");
				mHandler.sendEmptyMessage(SHARE_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String arg1, Throwable arg0) {
			// A plain-text failure shows the network toast without checking whether the page has
			// stopped.
			showToast(R.string.network_error);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			if(isProCanceledCallBackAbort || isPageStop){
				return;
			}
			// A failure with no body, such as no network, is told like the plain-text one.
			if(errorResponse == null){
				showToast(R.string.network_error);
				return;
			}
			try {
				int errorCode = errorResponse.getInt("code");
				String errorMsg = errorResponse.getString("message");
				// Same mapping as the message list: code 39 splits into timestamp and parameter
				// toasts, other codes show the server's text.
				if(errorCode == 39){
					if(errorMsg.contains("timestamp")){
						showToast(R.string.timestamp_invalid);
					}else{
						showToast(R.string.sys_param_invalid);
					}
				}else{
					showToast(errorMsg);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFinish() {
			dissProgress();
		}
	}

}
