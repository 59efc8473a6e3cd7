/*
 * Scans a QR code from the camera preview, sends the decoded text to the server for checking, and
 * opens the result screen with either the returned amount or an error tip. The camera opens only
 * once a preview surface exists: onResume opens it at once if the surface survived a pause, or
 * otherwise registers for surfaceCreated, and onPause quits the decode handler and closes the
 * driver. The viewfinder, decode and camera-failure paths all post messages to mHandler, so
 * scan-line layout, dialogs and the network request run on the main thread. getHandler,
 * getViewfinderView, drawViewfinder and handleDecode are exposed for the CaptureActivityHandler
 * that initCamera creates with this activity as host.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torrotor.mobile.shop.scj.camera.CameraManager;
import com.torrotor.mobile.shop.scj.decoding.CaptureActivityHandler;
import com.torrotor.mobile.shop.scj.decoding.InactivityTimer;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.vip.CheckVipQrcodeRequest;
import com.torrotor.mobile.shop.scj.view.LightDialog;
import com.torrotor.mobile.shop.scj.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描洗车二维码
 *	其他:
	二维码已过期,请重新生成(isv.vip-service-error:qr_is_expired)
	没有可用次数,请充值后再试(isv.vip-service-error:has_no_times)
	您现在还不是随车记联盟商户(isv.vip-service-error:not_union_sp)
 *
 */
public class ScanWashCarQrcodeActivity extends BaseActivity implements SurfaceHolder.Callback, CaptureActivityHandler.Host {

    private static final String TAG = "CaptureActivity";
    private static final int SCAN_TEXT_RESULT = 400; // 扫码结果返回
    /**
     * What codes for mHandler when openDriver throws a RuntimeException (420) or an IOException
     * (430); each shows its own wording in a dialog that ends the activity.
     */
    private static final int INIT_CAMERA_FAILURE = 420;
    private static final int INIT_CAMERA_FAILURE_IO = 430;
    /**
     * Sub-error codes compared against the first entry of subErrors when the server answers with
     * code 9, to pick a tip for the result screen.
     */
    private static final String QR_IS_EXPIRED = "isv.vip-service-error:qr_is_expired";
    private static final String HAS_NO_TIMES = "isv.vip-service-error:has_no_times";
    private static final String NOT_UNION_SP = "isv.vip-service-error:not_union_sp";

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera now or wait for the callback.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;

    /**
     * Created by initCamera only when null and dropped in onPause, so each resume gets a fresh
     * decode handler.
     */
    private CaptureActivityHandler handler;

    private ViewfinderView viewfinderView;
    private ImageView mLineView;
    private View mBlockView;

    private Animation mAnimation;
    /**
     * Framing rectangle read right after openDriver; the 0x10000 message uses it to centre the
     * scan line.
     */
    private Rect mRect;
    private String code = ""; // 扫描结果
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Posted one second after drawViewfinder, by which time the viewfinder has been drawn.
            if (msg.what == 0x10000) { // 绘制完成
                mBlockView.setVisibility(View.GONE);
                mLineView.setVisibility(View.VISIBLE);
                int height = mRect.bottom - mRect.top;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLineView.getLayoutParams();
                Bitmap line = BitmapFactory.decodeResource(getResources(), R.drawable.img_scan_line);
                // Centres the line on the frame: for a frame with top 200 and bottom 600 and a 10
                // px line, topMargin = 400 / 2 + 200 - 10 / 2 = 395.
                params.topMargin = height / 2 + mRect.top - line.getHeight() / 2;
                // The bitmap is decoded only to learn the line's height, so it is recycled at
                // once.
                line.recycle();
                mLineView.setLayoutParams(params);
                // 启动动画
                initAnim(height);
            } else if (msg.what == SCAN_TEXT_RESULT) { // 扫码结果返回
                // Sends whatever text handleDecode stored last in code.
                checkVipQrCodeTask(code);
            } else if (msg.what == INIT_CAMERA_FAILURE) {
                LightDialog.Builder builder = new LightDialog.Builder(ScanWashCarQrcodeActivity.this);
                builder.setTitle(R.string.tips);
                builder.setMessage("无法获取摄像头数据,请到设置中打开摄像机权限");
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    };
                });
                LightDialog dialog = builder.create();
                // The dialog cannot be dismissed by back or an outside tap; the confirm button is
                // the only way out, and it finishes the activity.
                dialog.setCancelable(false);
                dialog.show();

            } else if (msg.what == INIT_CAMERA_FAILURE_IO) {
                LightDialog.Builder builder = new LightDialog.Builder(ScanWashCarQrcodeActivity.this);
                builder.setTitle(R.string.tips);
                builder.setMessage("无法获取摄像头数据,请尝试到设置中打开摄像机权限");
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                LightDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        // Starting false makes the first onResume register the surface callback rather than open
        // the camera.
        hasSurface = false;
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        mLineView = (ImageView) findViewById(R.id.img_line);
        mBlockView = findViewById(R.id.block);
        inactivityTimer = new InactivityTimer(this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the previous scan so a stale code is not resent.
        code = "";
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // These are only ever set here, and always to null, so the decode handler is always built
        // with null formats and character set.
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is quit before the driver closes; nulling it makes the next
        // initCamera build a new one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // The scan-line animation repeats forever, so it must be stopped explicitly.
        mLineView.clearAnimation();
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * Opens the driver on the given holder and reads the framing rectangle; on either exception it
     * posts the matching failure message and returns before any decode handler is created, so no
     * scanning starts.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            mRect = CameraManager.get().getFramingRect();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            mHandler.sendEmptyMessage(INIT_CAMERA_FAILURE_IO);
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(INIT_CAMERA_FAILURE);
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    private void initAnim(int height) {
        int deltaH = height - 20;
        // Slides the line equally above and below its centred spot: a 400 px frame gives deltaH
        // 380 and a travel from -190 to +190, taking 8 s each way and reversing forever.
        mAnimation = new TranslateAnimation(0.0f, 0.0f, -deltaH / 2, deltaH / 2);
        mAnimation.setDuration(8000);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mLineView.startAnimation(mAnimation);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice for the same surface, since onResume may already
        // have done so.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the flag cleared, the next onResume waits for surfaceCreated before opening the
        // camera.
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
        // 延时绘制完成
        mHandler.sendEmptyMessageDelayed(0x10000, 1000);
    }

    /**
     * Records user activity, draws the captured bitmap, stores the text, then posts
     * SCAN_TEXT_RESULT so the network request starts from mHandler.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        inactivityTimer.onActivity();
        viewfinderView.drawResultBitmap(barcode);
        code = result.getText();

        mHandler.sendEmptyMessage(SCAN_TEXT_RESULT);

    }

    /**
     * 验证二维码
     *
     */
    private void checkVipQrCodeTask(String qrcode) {
        // The response handler keeps this request so it can resend it when the server answers with
        // code 21.
        CheckVipQrcodeRequest request = new CheckVipQrcodeRequest(application, qrcode);
        SubmitServiceCodeValidateResponseHandler responseHandler = new SubmitServiceCodeValidateResponseHandler(request);
        request.setResponseHandler(responseHandler);
        request.sendResquest();
    }

    /**
     * Turns the server reply into the result screen: success passes the data field as money, and
     * failure maps error codes to a tip text.
     */
    private class SubmitServiceCodeValidateResponseHandler extends MyJsonHttpResponseHandler {

        private CheckVipQrcodeRequest request;

        public SubmitServiceCodeValidateResponseHandler(CheckVipQrcodeRequest req) {
            request = req;
        }

        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Drops the reply if the page has stopped or the progress dialog was cancelled.
            if (isProCanceledCallBackAbort || isPageStop) {
                return;
            }
            super.onSuccess(statusCode, headers, response);
            try {
                
                // If data is missing, the JSONException is only logged and the scanner stays open.
                String data = response.getString("data");
                
                Intent intent = new Intent(ScanWashCarQrcodeActivity.this, ScanWashCarQrcodeResultActivity.class);
                intent.putExtra("success", true);
                intent.putExtra("money", data);
                startActivity(intent);
                // Marks success for whoever started this activity before it closes.
                setResult(RESULT_OK);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Only a stopped page suppresses a failure reply; a cancelled progress dialog does
            // not.
            if (isPageStop) {
                return;
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // A null error body shows only that toast and leaves the scanner open.
            if (errorResponse != null) {
                String tips = "";

                try {
                    // Code 9 carries sub-errors, 21 triggers a resend, 39 is a parameter error,
                    // and any other code shows the server's message.
                    int code = errorResponse.getInt("code");
                    if (code == 9) {
                        // Only the first sub-error is examined; an unknown sub-code leaves tips
                        // empty.
                        JSONArray array = errorResponse.getJSONArray("subErrors");
                        JSONObject obj = array.getJSONObject(0);
                        if (obj.getString("code").equals(QR_IS_EXPIRED)) {
                            tips = "二维码已过期，请重新生成";
                        } else if (obj.getString("code").equals(HAS_NO_TIMES)) {
                            tips = "没有可用次数,请充值后再试";
                        } else if (obj.getString("code").equals(NOT_UNION_SP)) {
                            tips = "您还不是随车记联盟商户";
                        }
                    } else if (code == 21) {
                        // Resends with this same handler and returns, so no result screen opens
                        // and the scanner stays up.
                        request.failedSessionReSend(application, this);
                        return;
                    } else if (code == 39) {
                        // For example, a code 39 message mentioning "timestamp" shows
                        // timestamp_invalid; any other code 39 message shows sys_param_invalid.
                        if (errorResponse.getString("message").contains("timestamp")) { // 时间戳异常
                            tips = getResources().getString(R.string.timestamp_invalid);
                        } else {
                            tips = getResources().getString(R.string.sys_param_invalid); // 系统参数异常
                        }
                    } else {
                        tips = errorResponse.getString("message");
                    }
                } catch (JSONException e) {
                	e.printStackTrace();
                }
                Intent intent = new Intent(ScanWashCarQrcodeActivity.this, ScanWashCarQrcodeResultActivity.class);
                intent.putExtra("success", false);
                intent.putExtra("tips", tips);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onFinish() {
            dissProgress();
        }
    }
}
