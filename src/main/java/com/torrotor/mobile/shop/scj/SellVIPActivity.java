/*
 * Runs the VIP card-selling screen, using an id from application.getShopUser().getSpId(). On
 * creation it requests the shop's channel data. The response handlers store the returned qrUrl and
 * saleCntUrl in activity fields, then post a message code to mHandler, which switches the layout.
 * An empty qrUrl leaves the number-entry container visible. The commit button then sends the typed
 * number in a bind request, and a successful bind fills the same fields and draws qrUrl as a
 * 400x400 QR bitmap. The share icon fetches share text into fields before opening ShareActivity,
 * and the query button opens saleCntUrl in WebActivity.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.vip.BindVipChannelRequest;
import com.torrotor.mobile.shop.scj.http.request.vip.GetVipChannelRequest;
import com.torrotor.mobile.shop.scj.http.request.vip.GetVipShareRequest;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * 售卡
 */
public class SellVIPActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBackIv; // 返回上一页面
    private Button mCheckBtn; // 售卡查询按钮
    private Button mCommitBtn;// 提交按钮
    private EditText mCodeEdt;
    private LinearLayout mContainerLl;
    private LinearLayout mContainerScanLl;
    private ImageView mShareIv;// 分享按钮
    private ImageView mQrCodeIv;// 二维码图片
    /**
     * 二维码图像的长度
     */
    private static final int QR_HEIGHT = 400;
    /**
     * 二维码图像的宽度
     */
    private static final int QR_WIDTH = 400;
    /**
     * qrUrl starts null and saleCntUrl starts empty. Both are overwritten by either the channel or
     * the bind response, and onClick treats an empty saleCntUrl as having no query page.
     */
    private String qrUrl, saleCntUrl = "";

    /**
     * Set only by ShareResponseHandler just before it posts SHARE_SUCCESS, so the handler reads
     * them after they are filled.
     */
    private String share_title, share_content, share_url, share_imgurl;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_CHANNEL_SUCCESS) {
                // A null or empty qrUrl means no channel is bound yet, so the number-entry form is
                // shown instead of a code.
                if (TextUtils.isEmpty(qrUrl)) {
                    mContainerLl.setVisibility(View.VISIBLE);
                } else {
                    mContainerLl.setVisibility(View.GONE);
                    // The bitmap is drawn into mQrCodeIv before the scan container becomes
                    // visible, so the container appears with its code already set.
                    createQRImage(qrUrl,mQrCodeIv);
                    mContainerScanLl.setVisibility(View.VISIBLE);
                    mShareIv.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == GET_CHANNEL_FAILURE) {
                // A failed channel lookup closes the screen rather than falling back to the entry
                // form.
                finish();
            } else if (msg.what == BIND_CHANNEL_SUCCESS) {
                // Same switch as the non-empty qrUrl case above, using the qrUrl the bind response
                // has just stored.
                mContainerLl.setVisibility(View.GONE);
                createQRImage(qrUrl,mQrCodeIv);
                mContainerScanLl.setVisibility(View.VISIBLE);
                mShareIv.setVisibility(View.VISIBLE);
            } else if (msg.what == BIND_CHANNEL_FAILURE) {
            } else if (msg.what == SHARE_SUCCESS) {
                Intent intent = new Intent(SellVIPActivity.this, ShareActivity.class);
                intent.putExtra("title", share_title);
                intent.putExtra("content", share_content);
                intent.putExtra("url", share_url);
                intent.putExtra("image", share_imgurl);
                startActivity(intent);
                SellVIPActivity.this.overridePendingTransition((R.anim.rise), R.anim.rise_out);
            }
        }
    };

    /**
     * Message codes for mHandler. Only their distinctness matters to the dispatch in
     * handleMessage.
     */
    private static final int GET_CHANNEL_SUCCESS = 400;
    private static final int GET_CHANNEL_FAILURE = 410;
    private static final int BIND_CHANNEL_SUCCESS = 430;
    private static final int BIND_CHANNEL_FAILURE = 420;
    private static final int SHARE_SUCCESS = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_vip_card_step0);
        init();
        getExtraData();
        // findViews has to run before addListeners, or setOnClickListener would be called on null
        // fields.
        findViews();
        addListeners();
        initViews();
        // Sends the channel request as soon as the screen is set up. Its result decides which
        // container is shown.
        excuteTask();
    }

    private void init() {
    }

    private void getExtraData() {
    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_sell_vip_card_step0__back_iv);
        mCommitBtn = (Button) findViewById(R.id.act_sell_vip_card_step0_conmit_btn);
        mCodeEdt = (EditText) findViewById(R.id.act_sell_vip_card_step0_num_edt);
        mContainerLl = (LinearLayout) findViewById(R.id.act_sell_vip_card_step0_container_ll);
        mCheckBtn = (Button) findViewById(R.id.act_sell_vip_check_btn);
        mContainerScanLl = (LinearLayout) findViewById(R.id.act_sell_vip_container_ll);
        mQrCodeIv = (ImageView) findViewById(R.id.act_sell_vip_qrcode_iv);
        mShareIv = (ImageView) findViewById(R.id.act_sell_vip_card_share_iv);
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);
        // Clicks on the number field reach onClick but match no case, so they fall through to
        // default and do nothing.
        mCodeEdt.setOnClickListener(this);
        mCheckBtn.setOnClickListener(this);
        mShareIv.setOnClickListener(this);
    }

    private void initViews() {
    }

    private void excuteTask() {
        GetVipChannelRequest request = new GetVipChannelRequest(new GetVipChannelHandler(), application.getShopUser()
                .getSpId());
        request.sendResquest();
    }

    @Override
    public void onClick(View v) {
        Intent intentW;
        switch (v.getId()) {
            case R.id.act_sell_vip_card_share_iv:
                getVipShareTask();
                break;
            case R.id.act_sell_vip_check_btn:
                // saleCntUrl becomes non-empty only after a channel or bind response sets it.
                // Until then the toast is shown instead.
                if (!TextUtils.isEmpty(saleCntUrl)) {
                    intentW = new Intent(this, WebActivity.class);
                    intentW.putExtra("url", saleCntUrl);
                    startActivity(intentW);
                } else {
                    showToast("暂时无法打开查询页");
                }
                break;
            case R.id.act_sell_vip_card_step0__back_iv:
                finish();
                break;
            case R.id.act_sell_vip_card_step0_conmit_btn:
                // Nothing is sent while the number field is empty.
                if (checkInput()) {
                    BindVipChannelRequest request = new BindVipChannelRequest(application, mCodeEdt.getText()
                            .toString());
                    // The request is built first and given its handler afterwards, because the
                    // handler keeps the request so it can resend it on error code 21.
                    BindVipChannelResponseHandler responseHandler = new BindVipChannelResponseHandler(request);
                    request.setResponseHandler(responseHandler);
                    request.sendResquest();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns false and shows the hint toast only when the text is empty. Any other text passes,
     * including spaces alone.
     */
    private boolean checkInput() {
        boolean b = true;
        if (TextUtils.isEmpty(mCodeEdt.getText().toString())) {
            showToast(R.string.sell_vip_number_hint);
            b = false;
            return b;
        }
        return b;
    }

    /**
     * getVipChannel响应handler
     */
    private class GetVipChannelHandler extends MyJsonHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
            // Responses that arrive after the progress was cancelled or the page stopped are
            // dropped without posting anything.
            if (isProCanceledCallBackAbort || isPageStop) {
                return;
            }
            super.onSuccess(statusCode, headers, response);
            try {
                // getString throws JSONException when a key is absent, and the catch then skips
                // posting. If only saleCntUrl is missing, qrUrl has already been overwritten while
                // the screen stays unchanged.
                qrUrl = response.getString("qrUrl");
                saleCntUrl = response.getString("saleCntUrl");
                mHandler.sendEmptyMessage(GET_CHANNEL_SUCCESS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
                              java.lang.Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // A plain-text failure always posts GET_CHANNEL_FAILURE, which closes the screen.
            mHandler.sendEmptyMessage(GET_CHANNEL_FAILURE);
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable,
                              org.json.JSONObject errorResponse) {
            // A JSON failure with no body posts nothing, so the screen stays open.
            if (isPageStop || errorResponse == null) {
                return;
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
            mHandler.sendEmptyMessage(GET_CHANNEL_FAILURE);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            dissProgress();
        }
    }

    /**
     * 绑卡成功后二维码页面
     */
    private class BindVipChannelResponseHandler extends MyJsonHttpResponseHandler {

        /**
         * Kept so that an error with code 21 can pass this same request to failedSessionReSend.
         */
        private BindVipChannelRequest request;

        public BindVipChannelResponseHandler(BindVipChannelRequest req) {
            this.request = req;
        }

        @Override
        public void onStart() {
            showProgress(SellVIPActivity.this.getResources().getString(R.string.loading), true);
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
            if (isPageStop) {
                return;
            }
            super.onSuccess(statusCode, headers, response);
            try {
                qrUrl = response.getString("qrUrl");
                saleCntUrl = response.getString("saleCntUrl");
                mHandler.sendEmptyMessage(BIND_CHANNEL_SUCCESS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable,
                              org.json.JSONObject errorResponse) {
            if (isPageStop || errorResponse == null) {
                return;
            }
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Only HTTP 400 bodies are inspected. For example, status 400 with {"code":21} calls
            // request.failedSessionReSend(application, this) and reuses this handler. A missing
            // "code" key leaves code at 0, so nothing is resent.
            if (statusCode == 400) {
                int code = 0;
                try {
                    code = errorResponse.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (code == 21) {
                    request.failedSessionReSend(application, this);
                    return;
                }
            }
        }

        @Override
        public void onFinish() {
            // After the page has stopped, dissProgress is not called.
            if (isPageStop) {
                return;
            }
            dissProgress();
        }
    }

    /**
     * 分享的handler
     */
    private class ShareResponseHandler extends MyJsonHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            showProgress(getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
            if (isPageStop) {
                return;
            }
            super.onSuccess(statusCode, headers, response);
            try {
                share_title = response.getString("share_title");
                share_content = response.getString("share_content");
                share_url = response.getString("share_url");
                share_imgurl = response.getString("share_imgurl");
                mHandler.sendEmptyMessage(SHARE_SUCCESS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onFinish() {
            dissProgress();
        }
    }

    /**
     * 获取分享的数据
     */
    private void getVipShareTask() {
        // The fixed string and the shop's sp id are the request's parameters, and
        // ShareResponseHandler fills the share fields from the reply.
        GetVipShareRequest request = new GetVipShareRequest(new ShareResponseHandler(), "vip-wash-card", application
                .getShopUser().getSpId());
        request.sendResquest();
    }

    /**
     * 生成并显示二维码
     *
     * @param url 二维码的内容
     */
    public void createQRImage(String url,ImageView View) {
        try {
            // UTF-8 lets link text outside ASCII be encoded. MARGIN 1 narrows the quiet zone ZXing
            // leaves around the code.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);

            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // One int per pixel in row-major order. Pixel (x, y) sits at y * QR_WIDTH + x, so x=3,
            // y=2 is index 803.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    // Set modules become opaque black ARGB and unset ones opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // The stride is QR_WIDTH because rows are packed back to back in pixels with no
            // padding.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

            View.setImageBitmap(bitmap);

        } catch (WriterException | IllegalArgumentException e) {
            // If encoding fails, e.g. for an empty link, the ImageView keeps whatever image it had.
            e.printStackTrace();
        }
    }


}
