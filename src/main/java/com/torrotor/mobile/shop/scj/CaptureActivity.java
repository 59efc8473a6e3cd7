/*
 * Scans a code with the camera, sends its decoded text to the server in a CheckVipQrcodeRequest,
 * then opens ValidateResultActivity with either the returned data or an error tip and finishes.
 * onResume either opens the camera at once or waits for surfaceCreated. initCamera opens the
 * CameraManager driver, stores the framing rect and creates the CaptureActivityHandler. That
 * handler calls back into drawViewfinder and handleDecode. handleDecode stores the text in code
 * and posts SCAN_TEXT_RESULT to mHandler, which starts the request. onPause stops the decode
 * handler and closes the driver, so the next resume rebuilds both.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torrotor.mobile.shop.scj.camera.CameraManager;
import com.torrotor.mobile.shop.scj.decoding.CaptureActivityHandler;
import com.torrotor.mobile.shop.scj.decoding.InactivityTimer;
import com.torrotor.mobile.shop.scj.http.request.vip.CheckVipQrcodeRequest;
import com.torrotor.mobile.shop.scj.view.LightDialog;
import com.torrotor.mobile.shop.scj.view.ViewfinderView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial the camera
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, CaptureActivityHandler.Host {

	private static final String TAG = "CaptureActivity";
	private static final int SCAN_TEXT_RESULT = 400;
	private static final int INIT_CAMERA_FAILURE = 420;
	/**
	 * Sub-error codes compared against the first entry of "subErrors" when the server replies with
	 * error code 9.
	 */
	private static final String QR_IS_EXPIRED = "isv.vip-service-error:qr_is_expired";
	private static final String HAS_NO_TIMES = "isv.vip-service-error:has_no_times";
	private static final String NOT_UNION_SP = "isv.vip-service-error:not_union_sp";

	private ViewfinderView viewfinderView;
	private CaptureActivityHandler handler;
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private TextView txtResult;
	private ImageView mLineView;
	private TextView mTitleView;
	private View mBlockView;

	/**
	 * Last decoded text. It is written by handleDecode, read when mHandler gets SCAN_TEXT_RESULT,
	 * and cleared on every resume.
	 */
	private String code = "";

	/**
	 * Camera framing rect taken in initCamera; the scan-line position and its animation range are
	 * derived from it.
	 */
	private Rect mRect;
	private Animation mAnimation;

	/**
	 * True only when the launching intent carries an int extra "scan" equal to 0.
	 */
	private boolean mNeedStart;

	/**
	 * Handles three message codes: 0x10000 from drawViewfinder reveals and animates the scan line,
	 * SCAN_TEXT_RESULT starts the server check, and INIT_CAMERA_FAILURE shows a blocking dialog.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x10000) {
				mBlockView.setVisibility(View.GONE);
				mLineView.setVisibility(View.VISIBLE);
				// Centres the scan line in the framing rect. For example, top 100, bottom 500 and
				// a 10 px line bitmap give delta 400 and topMargin 200 + 100 - 5 = 295. The bitmap
				// is decoded only to read its height and is recycled straight after.
				int delta = mRect.bottom - mRect.top;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLineView
						.getLayoutParams();
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.img_scan_line);
				params.topMargin = delta / 2 + mRect.top - bitmap.getHeight()
						/ 2;
				bitmap.recycle();
				mLineView.setLayoutParams(params);
				initAnim(delta);
			} else if (msg.what == SCAN_TEXT_RESULT) {
				checkVipQrCodeTask(code);
			} else if (msg.what == INIT_CAMERA_FAILURE) {
				LightDialog.Builder builder = new LightDialog.Builder(CaptureActivity.this);
				builder.setTitle(R.string.tips);
				builder.setMessage("无法获取摄像头数据");
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				LightDialog dialog = builder.create();
				// Not cancelable, so the only way out is the confirm button, which finishes the
				// activity.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// CameraManager must be initialised here before any CameraManager.get() call in initCamera
		// or onPause.
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		mTitleView = (TextView) findViewById(R.id.txt_title);
		txtResult = (TextView) findViewById(R.id.txtResult);
		mLineView = (ImageView) findViewById(R.id.img_line);
		mBlockView = findViewById(R.id.block);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("scan")
					&& bundle.getInt("scan") == 0) {
				mNeedStart = true;
			} 
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		code = "";
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped and cleared before the driver closes, so that initCamera
		// creates a fresh handler on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		mLineView.clearAnimation();
		if (mAnimation != null) {
			mAnimation.cancel();
			mAnimation = null;
		}
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * An IOException returns silently, while a RuntimeException also posts INIT_CAMERA_FAILURE to
	 * show the dialog. In both cases no decode handler is created.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			mRect = CameraManager.get().getFramingRect();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(INIT_CAMERA_FAILURE);
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * The line travels max = delta - 20 around its centred position. For delta 400, max is 380, so
	 * it moves from -190 to +190 px over 8 s, then reverses, and repeats without end.
	 */
	private void initAnim(int delta) {
		int max = delta - 20;
		mAnimation = new TranslateAnimation(0, 0, -max / 2, max / 2);
		mAnimation.setDuration(8000);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mLineView.startAnimation(mAnimation);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice when the surface is created while onResume has
		// already opened it.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume register the callback again and wait for a new
		// surface.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
		// The scan line appears one second later, through the 0x10000 message. Handling that
		// message relies on mRect having been set by initCamera.
		mHandler.sendEmptyMessageDelayed(0x10000, 1000);

	}

	/**
	 * 启动解析回调
	 * 
	 * @param result
	 *            解析结果信息
	 * @param barcode
	 *            解析的Bitmap
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		// The decoded text is handed to mHandler through the code field, rather than the request
		// being sent directly from this callback.
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);
		code = result.getText();
		mHandler.sendEmptyMessage(SCAN_TEXT_RESULT);
	}

	private void checkVipQrCodeTask(String qrCode) {
		CheckVipQrcodeRequest request = new CheckVipQrcodeRequest(application,
				qrCode);
		// A new response handler is created for each request and keeps the request, so a session
		// failure (code 21) can resend it.
		SubmitServiceCodeValidateResponseHandler handler = new SubmitServiceCodeValidateResponseHandler(
				request);
		request.setResponseHandler(handler);
		request.sendResquest();
	}

	private class SubmitServiceCodeValidateResponseHandler extends
			JsonHttpResponseHandler {

		private CheckVipQrcodeRequest request;

		public SubmitServiceCodeValidateResponseHandler(
				CheckVipQrcodeRequest req) {
			request = req;
		}

		@Override
		public void onStart() {
			showProgress(getResources().getString(R.string.loading));
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Responses are dropped when either BaseActivity flag is set, so no activity is
			// started after the page has stopped or the progress was cancelled.
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}
			try {
				// The "data" string is passed on as the "money" extra. If the key is missing, the
				// JSONException is only printed and the scanner stays open.
				String resultStr = response.getString("data");
				Intent intent = new Intent(CaptureActivity.this,
						ValidateResultActivity.class);
				intent.putExtra("success", true);
				intent.putExtra("money", resultStr);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}
			showToast(R.string.network_error);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			if (isProCanceledCallBackAbort || isPageStop) {
				return;
			}
			String resultStr = "";
			try {
				int code = errorResponse.getInt("code");
				if (code != 9) {
					if (code == 21) {
						request.failedSessionReSend(application, this);
						return;
					} else if(code == 39){
						String mes = errorResponse.getString("message");
						if (mes.contains("timestamp")) {
							resultStr = getResources().getString(R.string.timestamp_invalid);
						}else{
							resultStr = getResources().getString(R.string.sys_param_invalid);
						}
						
						
					} else{
						JSONArray array = errorResponse.getJSONArray("subErrors");
						JSONObject jsonObject = array.getJSONObject(0);
						resultStr = jsonObject.getString("message");
					}
				} else {
					JSONArray array = errorResponse.getJSONArray("subErrors");
					JSONObject jsonObject = array.getJSONObject(0);
					if (jsonObject.getString("code").equals(QR_IS_EXPIRED)) {
						resultStr = "二维码已过期，请重新生成";
					} else if (jsonObject.getString("code").equals(HAS_NO_TIMES)) {
						resultStr = "没有可用次数,请充值后再试";
					} else if (jsonObject.getString("code").equals(NOT_UNION_SP)) {
						resultStr = "您还不是随车记联盟商户";
					}
				}
			} catch (JSONException e1) {
				Log.e(TAG, "json string parse error(SubmitServiceCode onFailure)");
				e1.printStackTrace();
				// On a parse failure the tip carries the raw error JSON.
				resultStr = "接口返回值解析错误(" + errorResponse.toString() + ")";
			}
			
			
			// Every branch except code 21 ends here, showing the failure screen and closing the
			// scanner.
			Intent intent = new Intent(CaptureActivity.this,
					ValidateResultActivity.class);
			intent.putExtra("success", false);
			intent.putExtra("tips", resultStr);
			startActivity(intent);
			finish();
		}

		@Override
		public void onFinish() {
			// Dismisses the progress dialog opened in onStart, whatever the outcome.
			dissProgress();
		}
	}
}
