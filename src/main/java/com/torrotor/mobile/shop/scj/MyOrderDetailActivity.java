/*
 * Shows one order's details. onCreate reads the trade code from the launching Intent and sends an
 * order-detail request. The JSON response handler copies the reply into fields and into the
 * requirement and plan lists, then posts ORDER_SUCCESS to mHandler, which fills the views and
 * builds one row per requirement. The same handler runs the voice note's loading animation through
 * START_VOICE_LOADING and STOP_VOICE_LOADING while the note is downloaded to the cache directory
 * and played through the MediaPlayer held in mp. Tapping a requirement thumbnail opens a
 * full-screen pager over that requirement's photos, and the chat icon opens ChatActivity for the
 * other party and plan.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.chat.ChatActivity;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.GetOrderDetailRequest;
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

/**
 * 我的预约->订单详情
 * 
 */
public class MyOrderDetailActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "MyOrderDetailActivity";
    /**
     * What value for mHandler, posted once the order reply has been parsed, so that view building
     * runs in handleMessage rather than inside the network callback.
     */
    private static final int ORDER_SUCCESS = 500;

    /**
     * Loading-animation start and stop signals posted around the voice download; they must differ
     * from each other and from ORDER_SUCCESS because handleMessage dispatches on what alone.
     */
    private static final int START_VOICE_LOADING = 670;
    private static final int STOP_VOICE_LOADING = 680;

    private ImageView mBackIv;
    private ImageView mMessageIv;
    private TextView mCarInfoTv;
    private TextView mTotalPrice;
    private ImageFetcher mImageFetcher;
    private RelativeLayout mBigPhotoRl;
    private ViewPager mBigPhotoVp;
    private TextView mTradeCodeTv;
    private TextView mOrderTimeTv;
    private TextView mServiceTimeTv;
    private TextView mPayWayTv;
    private TextView mPayStateTv;
    private RelativeLayout mShopFeeRl;
    private ImageView mVoicePlayIv;
    private TextView mVoiceLengthTv;
    private LinearLayout mServiceVoiceLl;
    private LinearLayout mRequirementContainerLl;
    private LinearLayout mProgramContainerLl;

    /**
     * True between mp.start() and completion or stop. The play button uses it to choose between
     * stopping and starting, and onPause uses it to decide whether stop() is needed before
     * release().
     */
    private boolean isPlaying = false;
    /**
     * Player for the voice note. playVoice creates a new one for each play, and completion, the
     * stop tap, onPause or a failed prepare release it and set it back to null.
     */
    private MediaPlayer mp;

    /**
     * Voice length from the reply's sec field, shown with a trailing double-quote mark, so 12
     * displays as 12".
     */
    private int sec; //时长
    /**
     * Relative path of the voice file; appended to the picture host for download and reduced to a
     * file name for the cache file.
     */
    private String voice; //语音url
    private String serviceTime;
    private String totalFee;
    private String tradeCode;
    /**
     * Trade code passed in by the launching Intent and sent with the request; tradeCode above is
     * the one returned in the reply, and it is what the screen shows.
     */
    private String extraTradeCode; //调整接口用
    private int source; //支付方式
    private int status; //支付状态
    /**
     * Plan id from the reply; passed to the chat screen, and the value "0" hides the shop-fee row
     * in initOrderViews.
     */
    private String planId;
    /**
     * Prefixed with u_ when handed to ChatActivity.
     */
    private String reqUserId; //对方的userId
    private String brandNm;
    private String seriesNm;
    private String carModel;
    private String modelNm;
    private String created; //订单时间
    /**
     * Requirements parsed from reqList in reply order; the index of each entry also selects its
     * plan in mCommitItems.
     */
    private List<RequireItem> mReqItems = new ArrayList<RequireItem>();
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == ORDER_SUCCESS) {
                mMessageIv.setVisibility(View.VISIBLE);
                initOrderViews();
                mCarInfoTv.setText(brandNm + "  " + seriesNm + "  " + modelNm);
                mTotalPrice.setText("￥" + DataUtils.getFormatPrice(totalFee));
                // A serviceTime containing '-' or ':' is treated as a date or time and gets the
                // at-the-shop suffix; any other text is shown unchanged.
                if (serviceTime.contains("-")||serviceTime.contains(":")) {
                    mServiceTimeTv.setText(serviceTime+" 到店");
                } else {
                    mServiceTimeTv.setText(serviceTime);
                }
                // An empty voice path hides the voice row and both of its divider lines, so no
                // empty player row is left between sections.
                if (!TextUtils.isEmpty(voice)) {
                    mServiceVoiceLl.setVisibility(View.VISIBLE);
                    mVoiceLengthTv.setText(sec + "\"");
                } else {
                    mServiceVoiceLl.setVisibility(View.GONE);
                    findViewById(R.id.act_my_order_detail_service_voice_top_line).setVisibility(
                            View.GONE);
                    findViewById(R.id.act_my_order_detail_service_voice_bottom_line).setVisibility(
                            View.GONE);
                }
                // Maps the numeric payment source to a label. Code 4 also turns the text orange,
                // and an unknown code gets a placeholder label instead of a blank field.
                switch (source) {
                case 1:
                    mPayWayTv.setText("支付宝支付");
                    break;
                case 2:
                    mPayWayTv.setText("微信支付");
                    break;
                case 3:
                    mPayWayTv.setText("支付宝网页支付");
                    break;
                case 4:
                    mPayWayTv.setTextColor(getResources().getColor(R.color.scj_orange));
                    mPayWayTv.setText("到店支付");
                    break;
                default:
                    mPayWayTv.setText("??支付");
                }
                // Statuses 3 and 5 hide the chat icon that was made visible above, so chat is not
                // offered for those states. Status 4 only sets the label, and other codes leave
                // the label as the layout has it.
                switch (status) {
                case 3:
                    mPayStateTv.setText("已取消");
                    mMessageIv.setVisibility(View.GONE);
                    break;
                case 4:
                    mPayStateTv.setText("已支付");
                    break;
                case 5:
                    mPayStateTv.setText("已服务");
                    mMessageIv.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
                mTradeCodeTv.setText(tradeCode);
                mOrderTimeTv.setText(DataUtils.getShortDateTimeYMDDot(created));
                // The details container is made visible only here, after the fields are filled; a
                // reply that fails to parse never reaches this line.
                findViewById(R.id.act_my_order_detail_container_ll).setVisibility(View.VISIBLE);
            } else if (msg.what == START_VOICE_LOADING) {
                // The background is replaced with the loading animation and cast back to
                // AnimationDrawable so it can be started; stopPlay later swaps the background for
                // the play icon.
                mVoicePlayIv.setBackgroundResource(R.drawable.play_voice_loading);
                animationDrawable = (AnimationDrawable) mVoicePlayIv.getBackground();
                animationDrawable.start();
            } else if (msg.what == STOP_VOICE_LOADING) {
                // The null check covers a stop message that arrives before any start.
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
            }
        }
    };
    /**
     * Plans parsed from planList. The list stays empty unless the plan list is non-empty and
     * exactly as long as reqList, so when it has entries, any index valid for mReqItems is valid
     * here too.
     */
    private List<CommitPlan> mCommitItems = new ArrayList<CommitPlan>();
    /**
     * Loading animation currently on the play button, kept so that STOP_VOICE_LOADING can stop it.
     */
    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_detail);
        // Order matters: init creates mImageFetcher and getExtraData reads the trade code, then
        // findViews and addListeners wire the views that excuteTask's reply will fill.
        init();
        getExtraData();
        findViews();
        addListeners();
        excuteTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends playback. stop() is skipped when nothing is playing, then the player is
        // released and the button reset, so a later tap creates a new player.
        if (mp != null) {
            if (isPlaying) {
                mp.stop();
            }
            mp.release();
            mp = null;
            stopPlay();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // While the full-size photo overlay is shown, back closes it and consumes the
                // event instead of leaving the screen.
                if (mBigPhotoRl.getVisibility() == View.VISIBLE) {
                    mBigPhotoRl.setVisibility(View.GONE);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void init() {
        // The fetcher is sized for a 360 by 640 area scaled by screen density, so at density 2.0
        // it targets 720 by 1280 pixels.
        mImageFetcher = new ImageFetcher(context, (int) (360 * SCJShopApplication.appDensity),
                (int) (640 * SCJShopApplication.appDensity));
    }

    private void getExtraData() {
        // Read once here; both the first request and every retry from onFailure send this same
        // value.
        extraTradeCode = getIntent().getStringExtra("tradeCode");
    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_my_order_detail_back_iv);
        mMessageIv = (ImageView) findViewById(R.id.act_my_order_detail_message_iv);

        mRequirementContainerLl = (LinearLayout) findViewById(R.id.act_my_order_detail_service_item_container_ll);
        mProgramContainerLl = (LinearLayout) findViewById(R.id.act_my_order_detail_service_item_shop_container_ll);
        mCarInfoTv = (TextView) findViewById(R.id.act_my_order_detail_car_info_tv);
        mTotalPrice = (TextView) findViewById(R.id.act_my_order_detail_total_price_tv);
        mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_my_order_detail_big_photo_rl);
        mBigPhotoVp = (ViewPager) findViewById(R.id.act_my_order_detail_big_photo_vp);

        mPayWayTv = (TextView) findViewById(R.id.act_my_order_detail_pay_way_tv);
        mPayStateTv = (TextView) findViewById(R.id.act_my_order_detail_pay_state_tv);
        mTradeCodeTv = (TextView) findViewById(R.id.act_my_order_detail_order_number_tv);
        mOrderTimeTv = (TextView) findViewById(R.id.act_my_order_detail_order_time_tv);
        mServiceTimeTv = (TextView) findViewById(R.id.act_my_order_detail_service_time_tv);
        mServiceVoiceLl = (LinearLayout) findViewById(R.id.act_my_order_detail_service_voice_container_ll);
        mVoiceLengthTv = (TextView) findViewById(R.id.act_my_order_detail_service_voice_length_tv);
        mVoicePlayIv = (ImageView) findViewById(R.id.act_my_order_detail_service_voice_iv);
        mShopFeeRl = (RelativeLayout) findViewById(R.id.act_my_order_detail_shop_fee_rl);
    }

    /**
     * Handles the order-detail reply. It shows a progress dialog while the request runs, parses
     * the reply on success, and on failure either offers a retry or shows an error message.
     */
    private class GetOrderDetailResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            MyOrderDetailActivity.this.showProgress(getResources().getString(R.string.loading),
                    true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // Once the inherited abort flag is set, replies are ignored. It is set at the end
                // of this method, so only the first reply that reaches this point is applied.
                if (isProCanceledCallBackAbort) {
                    return;
                }
                // Clearing both lists first keeps a repeated reply from appending duplicate
                // entries.
                mReqItems.clear();
                mCommitItems.clear();
                // Each getString and getInt throws when its key is missing; that jumps to the
                // catch and skips ORDER_SUCCESS.
                brandNm = response.getString("brandNm");
                seriesNm = response.getString("seriesNm");
                modelNm = response.getString("modelNm");
                carModel = response.getString("carModel");
                source = response.getInt("source");
                tradeCode = response.getString("tradeCode");
                created = response.getString("created");
                status = response.getInt("status");
                planId = response.getString("planId");
                reqUserId = response.getString("reqUserId");
                totalFee = response.getString("totalFee");
                serviceTime = response.getString("serviceTime");
                voice = response.getString("voice");
                sec = response.getInt("sec");
                JSONArray items = response.getJSONArray("reqList");
                int numReq = items.length();
                // One RequireItem per reqList entry, kept in reply order, so list index i matches
                // the requirement number i + 1 shown on screen.
                for (int i = 0; i < numReq; i++) {
                    JSONObject item = items.getJSONObject(i);
                    RequireItem reqItem = new RequireItem(item.getString("bstCd"),
                            item.getString("sstCd"), item.getString("remark"),
                            item.getString("img1"), item.getString("img2"), item.getString("img3"),
                            item.getString("itemNm"), item.getString("reqItemId"));
                    mReqItems.add(reqItem);
                }
                JSONArray items1 = response.getJSONArray("planList");
                int numPro = items1.length();
                // Plans are taken only when there is at least one and their count equals the
                // requirement count. Plan i is paired with requirement i by copying that
                // requirement's reqItemId. For example, three requirements and two plans leave
                // mCommitItems empty.
                if (numPro != 0 && numPro == numReq) {
                    for (int i = 0; i < numPro; i++) {
                        JSONObject item1 = items1.getJSONObject(i);
                        CommitPlan cp = new CommitPlan(item1.getString("fee"),
                                item1.getString("planNm"), item1.getString("remark"), items
                                        .getJSONObject(i).getString("reqItemId"));
                        mCommitItems.add(cp);
                    }
                }
                // Posting to mHandler defers view building to handleMessage.
                mHandler.sendEmptyMessage(ORDER_SUCCESS);
            } catch (JSONException e) {
                Log.e(TAG, "json string parse error(GetOrderDetail)");
                e.printStackTrace();
            }
            // Set after a parse error as well, so later replies are ignored in either case.
            isProCanceledCallBackAbort = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
            // A failure with text content shows a confirm dialog whose positive button sends the
            // same request again; this dialog does not check the abort or page-stop flags.
            showConfirm(context, R.string.tips, R.string.network_error_tips,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            excuteTask();
                        }
                    }, null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            // JSON errors are reported only while the page is active and no reply has been
            // applied. Code 39 is split by whether the message mentions timestamp, and any other
            // code shows the server's own message.
            if (!isProCanceledCallBackAbort && !isPageStop) {
                try {
                    int code = errorResponse.getInt("code");
                    String message = errorResponse.getString("message");
                    if (code == 39) {
                        if (message.contains("timestamp")) {
                            showToast(R.string.timestamp_invalid);
                        } else {
                            showToast(R.string.sys_param_invalid);
                        }
                    } else {
                        showToast(message);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void onFinish() {
            // Called by the library after success or failure, so the progress dialog from onStart
            // is dismissed either way.
            dissProgress();
        }
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mMessageIv.setOnClickListener(this);
        // Tapping the overlay background closes the full-size photo view.
        mBigPhotoRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });
        mVoicePlayIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing, a tap stops and frees the player and restores the play icon.
                if (isPlaying) {
                    mp.stop();
                    mp.release();
                    mp = null;
                    stopPlay();
                } else {
                    // The cache file name is the voice URL's file name plus .dat, so each distinct
                    // voice is downloaded once and replayed from disk afterwards.
                    String path = DataUtils.getCacheDirectory(MyOrderDetailActivity.this)
                            + DataUtils.getUrlFileName(voice) + ".dat";
                    final File file = new File(path);
                    if (file.exists()) {
                        playVoice(file);
                    } else {
                        // The loading animation runs from here until the download ends; both the
                        // success and failure paths post STOP_VOICE_LOADING.
                        mHandler.sendEmptyMessage(START_VOICE_LOADING);
                        HttpRestClient.getFile(
                                application.getShopUser().getPicHost() + voice,
                                new MyBinaryHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                        try {
                                            // The whole body is written to the cache file before
                                            // playing; an exception while writing stops the
                                            // animation without playing.
                                            FileOutputStream fos = new FileOutputStream(file);
                                            fos.write(binaryData);
                                            fos.flush();
                                            fos.close();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
                                            playVoice(file);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                        mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * 初始化订单的需求和方案列表
     */
    private void initOrderViews() {

        // Builds one requirement row per entry in mReqItems and, when plans exist, one plan row
        // for the same index.
        for (int i = 0; i < mReqItems.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_sub_requirement, null);
            TextView title = (TextView) view.findViewById(R.id.item_sub_requirement_title);
            // Rows are numbered from 1, so index 0 is titled as requirement 1.
            title.setText("需求" + (i + 1) + ":" + mReqItems.get(i).getItemNm());
            TextView remark = (TextView) view.findViewById(R.id.item_sub_requiremnet_content);
            // 无需求备注的情况下
            if (TextUtils.isEmpty(mReqItems.get(i).getRemark())) {
                remark.setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.GONE);
            } else {
                remark.setText(mReqItems.get(i).getRemark());
            }
            LinearLayout photoContainerLayout = (LinearLayout) view
                    .findViewById(R.id.item_sub_requirement_photo_container_ll);
            // 无图片的情况下
            final RequireItem requireItem = mReqItems.get(i);
            if (TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
                photoContainerLayout.setVisibility(View.GONE);
            }
            // A first photo re-shows the content divider that the empty-remark branch above may
            // have hidden, which keeps the photo row separated from the title.
            if (!TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
                view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(
                        View.VISIBLE);
                ImageView photo1 = (ImageView) view
                        .findViewById(R.id.item_sub_requirement_photo_one_iv);
                String photo = mReqItems.get(i).getImg1();
                // Thumbnails are fetched with a query suffix on the picture-host URL and cached
                // under the photo key plus _sm; the full-size pager later builds its placeholder
                // file name from that same _sm key.
                mImageFetcher.loadImage(application.getShopUser().getPicHost() + photo
                        + "?imageView/1/w/120/h/120", photo + "_sm", photo1);
                photo1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each thumbnail creates a new adapter for the same requirement and opens
                        // it at its own slot: 0, 1 or 2.
                        BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(requireItem);
                        mBigPhotoVp.setAdapter(vpAdapter);
                        mBigPhotoVp.setCurrentItem(0);
                        mBigPhotoRl.setVisibility(View.VISIBLE);
                    }
                });
                photo1.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mReqItems.get(i).getImg2())) {
                ImageView photo2 = (ImageView) view
                        .findViewById(R.id.item_sub_requirement_photo_two_iv);
                String photo = mReqItems.get(i).getImg2();
                mImageFetcher.loadImage(application.getShopUser().getPicHost() + photo
                        + "?imageView/1/w/120/h/120", photo + "_sm", photo2);
                photo2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(requireItem);
                        mBigPhotoVp.setAdapter(vpAdapter);
                        mBigPhotoVp.setCurrentItem(1);
                        mBigPhotoRl.setVisibility(View.VISIBLE);
                    }
                });
                photo2.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(mReqItems.get(i).getImg3())) {
                ImageView photo3 = (ImageView) view
                        .findViewById(R.id.item_sub_requirement_photo_three_iv);
                String photo = mReqItems.get(i).getImg3();
                mImageFetcher.loadImage(application.getShopUser().getPicHost() + photo
                        + "?imageView/1/w/120/h/120", photo + "_sm", photo3);
                photo3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter(requireItem);
                        mBigPhotoVp.setAdapter(vpAdapter);
                        mBigPhotoVp.setCurrentItem(2);
                        mBigPhotoRl.setVisibility(View.VISIBLE);
                    }
                });
                photo3.setVisibility(View.VISIBLE);
            }
            mRequirementContainerLl.addView(view);
            // The last requirement row drops its three bottom divider lines, so no divider trails
            // the list.
            if (i == (mReqItems.size() - 1)) {
                view.findViewById(R.id.item_sub_requirement_bottom_line).setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requirement_bottom_line1).setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requirement_bottom_line2).setVisibility(View.GONE);
            }
            // Plan rows are built only when plans were parsed. Their count then equals the
            // requirement count, so mCommitItems.get(i) belongs to this requirement.
            if (mCommitItems.size() != 0) {
                View viewpro = LayoutInflater.from(this).inflate(R.layout.item_sub_program_done,
                        null);
                TextView titlePro = (TextView) viewpro
                        .findViewById(R.id.item_sub_program_title_done_tv);
                titlePro.setText(mCommitItems.get(i).getPlanNm());
                EditText priceEdt = (EditText) viewpro
                        .findViewById(R.id.item_sub_program_done_price_edt);
                if ((mCommitItems.size() != 0) && (mCommitItems.get(i) != null)) {
                    priceEdt.setText("￥"
                            + DataUtils.getFormatPrice((mCommitItems.get(i).getFee())));
                }

                EditText contentEdt = (EditText) viewpro
                        .findViewById(R.id.item_sub_program_done_content_edt);
                if ((mCommitItems.size() != 0) && (mCommitItems.get(i) != null)) {
                    if (TextUtils.isEmpty(mCommitItems.get(i).getRemark())) {
                        contentEdt.setVisibility(View.GONE);
                    } else {
                        contentEdt.setText(mCommitItems.get(i).getRemark());
                    }
                }

                mProgramContainerLl.addView(viewpro);

                // The last plan's divider is made INVISIBLE rather than GONE, so it still takes up
                // its layout space.
                if (i == (mCommitItems.size() - 1)) {
                    viewpro.findViewById(R.id.item_sub_program_done_bottom_line).setVisibility(
                            View.INVISIBLE);
                }
            }

        }
        // A planId of "0" hides the shop-fee row along with line3 and line4.
        if (planId.equals("0")) {
            mShopFeeRl.setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
        }
    }

    private void excuteTask() {
        // Each call builds a new response handler; the retry button in onFailure calls this again
        // with the same trade code.
        GetOrderDetailRequest request = new GetOrderDetailRequest(new GetOrderDetailResponseHandler(),
                extraTradeCode);
        request.sendResquest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_my_order_detail_back_iv:
            finish();
            break;
        case R.id.act_my_order_detail_message_iv:
            Intent intent = new Intent(this, ChatActivity.class);
            // The chat target id is reqUserId with a u_ prefix, so 42 becomes u_42. CLEAR_TOP
            // means that if a chat screen is already in the task, the activities above it are
            // closed and this Intent goes to that screen.
            intent.putExtra("userId", "u_" + reqUserId);
            intent.putExtra("planId", planId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.rise, R.anim.rise_out);
            break;
        default:
            break;
        }
    }

    private void playVoice(final File file) {
        // Nothing plays once the page has stopped, so a download that finishes after the user
        // leaves does not start audio.
        if (!isPageStop) {
            mp = new MediaPlayer();
            // The stop icon is shown before preparing, so the button reflects playback while the
            // file loads.
            startPlay();
            mp.reset();
            // On completion, the activity's field is released and set to null; the parameter
            // shadows the field, which is why the name is qualified.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    MyOrderDetailActivity.this.mp.release();
                    MyOrderDetailActivity.this.mp = null;
                    stopPlay();
                }
            });
            try {
                // The player is given the file's descriptor, and prepare runs synchronously before
                // start, so isPlaying becomes true only when playback is about to begin.
                FileInputStream in = new FileInputStream(file.getAbsolutePath());
                mp.setDataSource(in.getFD());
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
                // A file that cannot be prepared frees its player and shows play again.
                mp.release();
                mp = null;
                stopPlay();
            }
        }
    }

    private void startPlay() {
        mVoicePlayIv.setBackgroundResource(R.drawable.gray_stop);
    }

    private void stopPlay() {
        // Resets the playing flag together with the icon, so the next tap starts playback.
        isPlaying = false;
        mVoicePlayIv.setBackgroundResource(R.drawable.gray_play);
    }

    /**
     * Pager over one requirement's up to three full-size photos, shown in the overlay that a
     * thumbnail opens.
     */
    private class BigPhotoPagerAdapter extends PagerAdapter {
        private RequireItem require;

        public BigPhotoPagerAdapter(RequireItem reqItem) {
            this.require = reqItem;
        }

        @Override
        public int getCount() {
            // The count is the highest non-empty slot, not the number of non-empty slots: with
            // img1 and img3 set and img2 empty, it returns 3.
            if (!TextUtils.isEmpty(require.getImg3())) {
                return 3;
            } else if (!TextUtils.isEmpty(require.getImg2())) {
                return 2;
            } else if (!TextUtils.isEmpty(require.getImg1())) {
                return 1;
            }
            return 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // Positions 0, 1 and 2 map to img1, img2 and img3. Each sets as placeholder a file in
            // the temp disk cache named from the photo key plus _sm.png, then loads the full image
            // from the picture host into a zoomable PhotoView.
            if (position == 0) {
                mImageFetcher.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp")
                        + "/" + require.getImg1() + "_sm.png");
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg1(),
                        require.getImg1(), photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 1) {
                mImageFetcher.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp")
                        + "/" + require.getImg2() + "_sm.png");
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg2(),
                        require.getImg2(), photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 2) {
                mImageFetcher.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp")
                        + "/" + require.getImg3() + "_sm.png");
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg3(),
                        require.getImg3(), photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // Tapping the photo closes the overlay, just as tapping the background does.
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
            // instantiateItem returns the view itself as the page object, so that view is removed
            // directly; isViewFromObject relies on the same identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
