/*
 * Shows the requirement items of one customer request and lets the shop enter a price and a detail
 * text for each item, then submits the result as a new plan or as an update to an existing one.
 * The screen can also delete the request and play a voice note attached to it. onCreate runs its
 * setup steps in a fixed order, and excuteTask ends in REQ_SUCCESS on mHandler. That message binds
 * the header and calls initReqViews, which fills the parallel lists mReqItems, mCommitItems,
 * mPriceEdts and mProDetailEdts. All four lists are read by the same index. Results go back to the
 * caller through setResult and the static needRefresh and deleteReqId fields.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.http.HttpRestClient;
import com.torrotor.mobile.shop.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.core.DeletePlanRequest;
import com.torrotor.mobile.shop.scj.http.request.core.GetPlanRequest;
import com.torrotor.mobile.shop.scj.http.request.core.SubmitPlanRequest;
import com.torrotor.mobile.shop.scj.http.request.core.UpdatePlanRequest;
import com.torrotor.mobile.shop.scj.model.CommitPlan;
import com.torrotor.mobile.shop.scj.model.RequireItem;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.DiskLruCache;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
import com.torrotor.mobile.shop.scj.view.HackyViewPager;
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
 * 预报价报价页面
 */

public class CommitProgramActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CommitProgramActivity";

    /**
     * Message codes handled by mHandler. Network callbacks and the voice download post these
     * codes, and the handler does the matching UI work. The values only need to differ from one
     * another.
     */
    private static final int REQ_SUCCESS = 600;
    private static final int COMMIT_SUCCESS = 610;
    private static final int DELETE_FAILURE = 660;
    private static final int DELETE_SUCCESS = 650;
    private static final int START_VOICE_LOADING = 670;
    private static final int STOP_VOICE_LOADING = 680;

    /**
     * Set true in onStop and false in onResume. The network handlers, the COMMIT_SUCCESS branch
     * and playVoice check it, so late results do not touch the UI, finish the screen or start
     * audio.
     */
    private boolean isPageStop = false;
    /**
     * True from just before mp.start() until playback completes or is stopped. The voice icon's
     * click listener uses it to choose between stopping and starting.
     */
    private boolean isPlaying = false;
    /**
     * Static so it outlives this screen. Each onResume clears it, and it is set true only just
     * before finishing after a successful commit.
     */
    public static boolean needRefresh = false;// 提交成功后置为true
    /**
     * Holds reqId after a successful delete, so the caller can tell which request was removed once
     * this screen has finished.
     */
    public static String deleteReqId = "";// 删除成功后订单ID
    private ImageView mBackIv;

    private TextView mModelTv;
    private TextView mTotalPriceTv;
    private TextView mServiceTimeTv;
    private ImageView mDeleteIv;
    private LinearLayout mServiceVoiceLl;
    private ImageView mVoicePlayIv;
    private TextView mVoiceLengthTv;

    private LinearLayout mCommitLl;
    private ImageView mCommitIv;
    private TextView mCommitTv;

    private LinearLayout mRequirementContainerLl;
    private LinearLayout mProgramContainerLl;

    private HackyViewPager mBigPhotoVp;
    private RelativeLayout mBigPhotoRl;

    private ImageFetcher mImageFetcher;

    private String spId;
    private String serviceTime;
    /**
     * Relative path of the voice note. It is appended to the picture host for download, and its
     * file name also names the local cache file.
     */
    private String voice;// 语音
    private String reqId;
    private String carModel;
    private String brandNm;
    private String seriesNm;
    private String modelNm;

    /**
     * In modify mode this is replaced by the list object held in AlreadyProgramActivity. Otherwise
     * GetPlanResponseHandler appends one item per entry of reqList.
     */
    private List<RequireItem> mReqItems = new ArrayList<RequireItem>();
    /**
     * Index i is the saved plan for requirement i. GetPlanResponseHandler fills it only when the
     * plan count equals the requirement count, so when the counts differ it stays empty and the
     * fields start blank.
     */
    private List<CommitPlan> mCommitItems = new ArrayList<CommitPlan>();

    /**
     * Sum of all price fields, recomputed by refreshPriceTv. It is sent with a commit, and onClick
     * uses a zero value to choose which check to run.
     */
    private double totalFee;
    /**
     * Voice length in seconds, shown with a trailing double quote; for example 12 is shown as 12".
     */
    private int sec;
    /**
     * Defaults to 1. A value of 3 hides the commit button and the "my plan" block, and no price
     * rows are built. Any other value shows both.
     */
    private int selectStatus;

    /**
     * One price field and one detail field per requirement, added in requirement order by
     * initReqViews. Both lists stay empty when selectStatus is 3.
     */
    private List<EditText> mPriceEdts = new ArrayList<EditText>();
    private List<EditText> mProDetailEdts = new ArrayList<EditText>();

    private boolean isModify = false;

    /**
     * Set when the voice loading animation starts, so STOP_VOICE_LOADING can stop it later. It
     * stays null until the first download.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Created in init and replaced by a new instance in playVoice. It is released and set to null
     * on pause, on a stop click and on playback completion, so code that uses it must check for
     * null or for isPlaying first.
     */
    private MediaPlayer mp;

    /**
     * Created on the UI thread while the activity is built, so its messages run there.
     * COMMIT_SUCCESS is posted with a 1200 ms delay, which leaves the done icon visible before the
     * screen closes.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Both load paths in excuteTask end here, so serviceTime, voice, sec and the lists
            // must already be set. serviceTime must be non-null, because contains is called on it
            // below.
            if (msg.what == REQ_SUCCESS) {
                // 直接进行数据绑定
                mModelTv.setText(new StringBuilder().append(brandNm).append("  ").append(seriesNm)
                        .append("  ").append(modelNm));
                initReqViews();
                if (selectStatus == 3) {
                    mCommitLl.setVisibility(View.GONE);
                } else if (selectStatus == 2) {
                    mCommitLl.setVisibility(View.VISIBLE);
                } else {
                    mCommitLl.setVisibility(View.VISIBLE);
                }
                // 到店时间
                findViewById(R.id.act_commit_program_service_container_ll).setVisibility(
                        View.VISIBLE);
                // A value that contains neither '-' nor ':' is shown as it is. Any other value
                // gets the arrival suffix appended; for example "10:30" contains ':' and so gets
                // the suffix.
                if (!serviceTime.contains("-") && !serviceTime.contains(":")) {// 即时到店
                    mServiceTimeTv.setText(serviceTime);
                } else {
                    mServiceTimeTv.setText(new StringBuilder().append(serviceTime).append(" 到店"));
                }
                // 语音
                if (!TextUtils.isEmpty(voice)) {
                    mServiceVoiceLl.setVisibility(View.VISIBLE);
                    mVoiceLengthTv.setText(new StringBuilder().append(sec).append("\""));
                } else {
                    mServiceVoiceLl.setVisibility(View.GONE);
                    findViewById(R.id.act_commit_program_service_voice_top_line).setVisibility(
                            View.GONE);
                    findViewById(R.id.act_commit_program_service_voice_bottom_line).setVisibility(
                            View.GONE);
                }
            } else if (msg.what == COMMIT_SUCCESS) { // 提交成功
                // If the screen has already stopped, the message is dropped and the screen stays
                // open without a result.
                if (!isPageStop) {
                    needRefresh = true;
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (msg.what == DELETE_FAILURE) {
                showToast("删除失败");
            } else if (msg.what == DELETE_SUCCESS) {
                showToast("删除成功");
                deleteReqId = reqId;
                setResult(RESULT_OK);
                finish();
            } else if (msg.what == START_VOICE_LOADING) {
                // Swaps the play icon's background for the loading animation and starts it. The
                // cast requires that drawable resource to be an AnimationDrawable.
                mVoicePlayIv.setBackgroundResource(R.drawable.play_voice_loading);
                animationDrawable = (AnimationDrawable) mVoicePlayIv.getBackground();
                animationDrawable.start();
            } else if (msg.what == STOP_VOICE_LOADING) {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
            }
        };
    };

    /**
     * The order of these steps matters. getExtraData must run before findViews, which reads
     * isModify for the title. The listeners need the views, and excuteTask runs last because
     * REQ_SUCCESS writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commit_program);
        init();
        getExtraData();
        findViews();
        addListeners();
        excuteTask();
    }

    /**
     * A back-key press while the full-size photo overlay is visible only hides the overlay and
     * consumes the event. Every other key, and back with the overlay hidden, goes to the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mBigPhotoRl.getVisibility() == View.VISIBLE) {
                mBigPhotoRl.setVisibility(View.GONE);
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Clearing needRefresh on each resume means the flag is true only while a successful commit is
     * finishing this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPageStop = false;
        needRefresh = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPageStop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the player whenever the page leaves the foreground, stopping it first only if
        // it is playing, and shows the play icon again.
        if (mp != null) {
            if (isPlaying) {
                mp.stop();
            }
            mp.release();
            mp = null;
            stopPlay();
        }
    }

    /**
     * The image fetcher gets a target size of 360 by 640 scaled by the screen density; for
     * example, a density of 2.0 gives 720 by 1280 pixels.
     */
    private void init() {
        spId = application.getShopUser().getSpId();
        mImageFetcher = new ImageFetcher(context,
                (int) (360.0F * SCJShopApplication.appDensity),
                (int) (640.0F * SCJShopApplication.appDensity));
        mp = new MediaPlayer();
    }

    /**
     * Missing extras default to selectStatus 1, sec 0 and modify false. Outside modify mode,
     * GetPlanResponseHandler later overwrites serviceTime, voice and sec with the server's values.
     */
    private void getExtraData() {
        Intent intent = getIntent();
        reqId = intent.getStringExtra("reqId");
        carModel = intent.getStringExtra("carModel");
        selectStatus = intent.getIntExtra("selectStatus", 1);
        brandNm = intent.getStringExtra("brandNm");
        seriesNm = intent.getStringExtra("seriesNm");
        modelNm = intent.getStringExtra("modelNm");
        isModify = intent.getBooleanExtra("modify", false);
        serviceTime = intent.getStringExtra("serviceTime");
        voice = intent.getStringExtra("voice");
        sec = intent.getIntExtra("sec", 0);
    }

    /**
     * In modify mode the title text is replaced, so isModify must be read from the intent before
     * this runs.
     */
    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_commit_program_back_iv);

        mCommitLl = (LinearLayout) findViewById(R.id.act_commit_program_service_commit_ll);
        mCommitIv = (ImageView) findViewById(R.id.act_commit_program_service_commit_loading_iv);
        mCommitTv = (TextView) findViewById(R.id.act_commit_program_service_commit_tv);

        mRequirementContainerLl = (LinearLayout) findViewById(R.id.act_commit_program_service_item_container_ll);
        mProgramContainerLl = (LinearLayout) findViewById(R.id.act_commit_program_service_item_shop_container_ll);

        mModelTv = (TextView) findViewById(R.id.act_commit_program_service_model_tv);
        mTotalPriceTv = (TextView) findViewById(R.id.act_commit_program_service_total_price_tv);

        mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_commit_program_service_big_photo_vp);
        mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_commit_program_service_big_photo_rl);
        if (isModify) {
            ((TextView) findViewById(R.id.act_commit_program_service_titel_tv)).setText("修改方案");
        }
        mServiceTimeTv = (TextView) findViewById(R.id.act_commit_program_service_time_tv);
        mDeleteIv = (ImageView) findViewById(R.id.act_commit_program_dusbin_iv);
        mServiceVoiceLl = (LinearLayout) findViewById(R.id.act_commit_program_service_voice_container_ll);
        mVoicePlayIv = (ImageView) findViewById(R.id.act_commit_program_service_voice_iv);
        mVoiceLengthTv = (TextView) findViewById(R.id.act_commit_program_service_voice_length_tv);
    }

    /**
     * Wires the delete, back and commit clicks to onClick. It also adds separate listeners for
     * closing the photo overlay, hiding the keyboard and toggling voice playback.
     */
    private void addListeners() {
        mDeleteIv.setOnClickListener(this);
        mBackIv.setOnClickListener(this);
        mCommitLl.setOnClickListener(this);
        // Tapping anywhere on the overlay hides it. The pager's own photo views do the same on
        // tap.
        mBigPhotoRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });
        ScrollView sc = (ScrollView) findViewById(R.id.sc);
        // Any touch on the scroll view hides the soft keyboard. Returning false lets the scroll
        // view still handle the touch and scroll.
        sc.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                return false;
            }
        });

        mVoicePlayIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopping releases the player and sets it to null. stopPlay then clears isPlaying
                // and restores the play icon, so the next click takes the start path.
                if (isPlaying) {
                    mp.stop();
                    mp.release();
                    mp = null;
                    stopPlay();
                } else {
                    // The cache file is named after the file name of the voice URL plus ".dat". If
                    // that file already exists, it is played at once with no download.
                    String path = DataUtils.getCacheDirectory(CommitProgramActivity.this)
                            + DataUtils.getUrlFileName(voice) + ".dat";
                    final File file = new File(path);
                    if (file.exists()) {
                        playVoice(file);
                    } else {
                        // The loading animation runs until the download succeeds or its write
                        // fails.
                        mHandler.sendEmptyMessage(START_VOICE_LOADING);
                        HttpRestClient.getFile(application.getShopUser().getPicHost() + voice,
                                new MyBinaryHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                        FileOutputStream out = null;
                                        try {
                                            out = new FileOutputStream(file);
                                            out.write(binaryData);
                                            out.flush();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
                                            playVoice(file);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mHandler.sendEmptyMessage(STOP_VOICE_LOADING);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * For each requirement this inflates a row with a numbered title (counting from 1), an
     * optional remark and up to three thumbnails. Unless selectStatus is 3, it also inflates a
     * matching price row, so row i of each container and entry i of each list all refer to
     * requirement i.
     */
    private void initReqViews() {
        for (int i = 0; i < mReqItems.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_sub_requirement, null);
            TextView title = (TextView) view.findViewById(R.id.item_sub_requirement_title);
            title.setText(
                    new StringBuilder().append("需求").append(i + 1).append(":").append(mReqItems.get(i).getItemNm())
            );
            TextView remark = (TextView) view.findViewById(R.id.item_sub_requiremnet_content);
            // An empty remark hides both the text and the divider beneath it.
            if (TextUtils.isEmpty(mReqItems.get(i).getRemark())) {
                remark.setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(View.GONE);
            } else {
                remark.setText(mReqItems.get(i).getRemark());
            }
            final LinearLayout photoContainerLayout = (LinearLayout) view
                    .findViewById(R.id.item_sub_requirement_photo_container_ll);
            final RequireItem requireItem = mReqItems.get(i);

            // Without a first image the whole photo strip is hidden, so images 2 and 3 cannot show
            // even if they are set.
            if (TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
                photoContainerLayout.setVisibility(View.GONE);
            }

            // Shows the divider again, because an empty remark may have hidden it above and the
            // photo strip still needs it.
            if (!TextUtils.isEmpty(mReqItems.get(i).getImg1())) {
                view.findViewById(R.id.item_sub_requiremnet_content_line).setVisibility(
                        View.VISIBLE);
                ImageView photo1 = (ImageView) view
                        .findViewById(R.id.item_sub_requirement_photo_one_iv);
                String photo = mReqItems.get(i).getImg1();
                // The thumbnail is requested from the picture host with an extra path suffix and
                // cached under the picture key plus "_sm". The pager's loading placeholder path is
                // built from that same suffix.
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + photo
                                + "?imageView/1/w/120/h/120",
                        photo + "_sm", photo1
                        );
                photo1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click builds a new adapter for this row's requirement, taken from
                        // the final copy captured above, and opens it at page 0. The other two
                        // thumbnails open pages 1 and 2.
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
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + photo
                                + "?imageView/1/w/120/h/120",
                        photo + "_sm", photo2
                        );
                photo2.setOnClickListener(new View.OnClickListener() {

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
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + photo
                                + "?imageView/1/w/120/h/120",
                        photo + "_sm", photo3
                        );
                photo3.setOnClickListener(new View.OnClickListener() {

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

            // The last requirement row hides all three of its bottom dividers.
            if (i == mReqItems.size() - 1) {
                view.findViewById(R.id.item_sub_requirement_bottom_line).setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requirement_bottom_line1).setVisibility(View.GONE);
                view.findViewById(R.id.item_sub_requirement_bottom_line2).setVisibility(View.GONE);
            }

            // When selectStatus is 3, no price rows are built, so mPriceEdts and mProDetailEdts
            // stay empty.
            if (selectStatus == 3) {
                findViewById(R.id.act_commit_program_service_my_plan_rl).setVisibility(View.GONE);
                findViewById(R.id.act_commit_program_service_my_plan_line1).setVisibility(View.GONE);
                findViewById(R.id.act_commit_program_service_my_plan_line2).setVisibility(View.GONE);

            } else {
                View viewpro = LayoutInflater.from(this).inflate(R.layout.item_sub_program, null);
                final EditText priceEdt = (EditText) viewpro
                        .findViewById(R.id.item_sub_program_price_edt);
                TextView titlePro = (TextView) viewpro.findViewById(R.id.item_sub_program_title_tv);
                titlePro.setText(mReqItems.get(i).getItemNm());
                mPriceEdts.add(priceEdt);
                // Pressing delete clears the whole field and consumes the key, so a price is
                // erased at once rather than one character at a time.
                priceEdt.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_DEL
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            priceEdt.setText("");
                            return true;
                        }
                        return false;
                    }
                });
                // Every edit to a price recomputes the total label and totalFee.
                priceEdt.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        refreshPriceTv();
                    }
                });
                priceEdt.setSelectAllOnFocus(true);

                // A saved fee is prefilled unless its text is exactly "0.0". In that case the
                // field stays empty and must be filled in before a commit.
                if (mCommitItems.size() != 0 && mCommitItems.get(i) != null
                        && !mCommitItems.get(i).getFee().equals("0.0")) {
                    priceEdt.setText(DataUtils.getFormatPrice(mCommitItems.get(i).getFee()));
                }

                final EditText contentEdt = (EditText) viewpro
                        .findViewById(R.id.item_sub_program_content_edt);
                mProDetailEdts.add(contentEdt);
                if (mCommitItems.size() != 0 && mCommitItems.get(i) != null) {
                    contentEdt.setText(mCommitItems.get(i).getRemark());
                }  
                contentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean bool) {
                    }
                });

                mProgramContainerLl.addView(viewpro);
                // The last price row's divider is made INVISIBLE rather than GONE, so it keeps its
                // space in the layout.
                if (i == mReqItems.size() - 1) {
                    viewpro.findViewById(R.id.item_sub_program_bottom_line).setVisibility(
                            View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 刷新总价
     */
    private void refreshPriceTv() {
        // Adds up the parsed value of every price field, counting empty fields as 0. For example,
        // "12.5" and "30" give 42.5, which is stored in totalFee and shown through getFormatPrice.
        totalFee = 0;
        double total = 0;
        for (int i = 0; i < mPriceEdts.size(); i++) {
            double itemPrice = 0;
            if (!TextUtils.isEmpty(mPriceEdts.get(i).getText().toString())) {
                try {
                    itemPrice = Double.parseDouble(mPriceEdts.get(i).getText().toString());
                } catch (NumberFormatException e) {
                    // Text that is no number yet, such as a lone ".", counts as 0.
                }
            }
            total += itemPrice;
        }
        totalFee = total;
        // A zero total shows a fixed zero label and skips the formatter.
        if (total == 0.0) {
            mTotalPriceTv.setText("￥0.00");
        } else {
            mTotalPriceTv.setText("￥" + DataUtils.getFormatPrice(String.valueOf(totalFee)));
        }
    }

    /**
     * In modify mode the delete icon is hidden and both lists are taken from the static fields of
     * AlreadyProgramActivity, so those must already be set. Otherwise the plan is fetched with
     * spId, reqId, carModel and selectStatus.
     */
    private void excuteTask() {
        if (isModify) {
            mDeleteIv.setVisibility(View.GONE);
            mReqItems = AlreadyProgramActivity.mReqItems;
            mCommitItems = AlreadyProgramActivity.mCommitItems;
            mHandler.sendEmptyMessage(REQ_SUCCESS);
        } else {
            GetPlanRequest request = new GetPlanRequest(new GetPlanResponseHandler(), spId, reqId, carModel,
                    selectStatus);
            request.sendResquest();
        }
    }

    /**
     * Handles clicks on the back icon, the delete icon and the commit button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_commit_program_back_iv:
            finish();
            break;
        case R.id.act_commit_program_dusbin_iv:
            // Asks for confirmation before deleting. The negative button does nothing, which
            // leaves the dialog's default dismiss behavior.
            showConfirm(this, R.string.tips, R.string.delete_requirement_tip,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRequirementTask(reqId);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            break;
        case R.id.act_commit_program_service_commit_ll:
            // If the total is zero, the first empty field is reported by its 1-based position; for
            // example, an empty second field gives "第2项". When every field is filled (all zeros),
            // the plan is committed. If the total is non-zero, checkItemFee rejects the commit
            // when any field is empty.
            if (totalFee == 0) {
                for (int i = 0; i < mPriceEdts.size(); i++) {
                    if (TextUtils.isEmpty(mPriceEdts.get(i).getText().toString())) {
                        showToast("第" + (i + 1) + "项服务未填写价格");
                        return;
                    }
                }
                commitPlanOrUpdatePlan();
            } else {
                if (!checkItemFee()) {
                    showToast("服务项金额不能为空");
                    break;
                }
                commitPlanOrUpdatePlan();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sends the delete request for the given id. DeleteReqResponseHandler turns the outcome into a
     * DELETE_SUCCESS or DELETE_FAILURE message.
     */
    private void deleteRequirementTask(String reqId) {
        DeletePlanRequest request =new DeletePlanRequest(new DeleteReqResponseHandler(), SCJShopApplication.getInstance(),
                reqId);
        request.sendResquest();
    }

    /**
     * Builds one CommitPlan per requirement from the price field, item name, detail field and item
     * id at the same index, and serializes the list with fastjson. The total is sent as
     * String.valueOf(double); for example 42.5 becomes "42.5". Modify mode updates the plan named
     * by the planId extra, and otherwise a plan is submitted for reqId. The handler is created
     * with its request so it can resend that same request.
     */
    private void commitPlanOrUpdatePlan() {
        List<CommitPlan> commitPlanList = new ArrayList<CommitPlan>(mReqItems.size());
        for (int i = 0; i < mReqItems.size(); i++) {
            commitPlanList.add(new CommitPlan(mPriceEdts.get(i).getText()
                    .toString(), mReqItems.get(i).getItemNm(), mProDetailEdts
                    .get(i).getText().toString(), mReqItems.get(i)
                    .getReqItemId()));
        }
        if (isModify) {// 修改方案
            // The commit button is disabled and shows the spinner until a response handler
            // restores it or the screen finishes.
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            mCommitIv.startAnimation(operatingAnim);
            mCommitIv.setVisibility(View.VISIBLE);
            mCommitTv.setText("提交中...");
            mCommitLl.setEnabled(false);
            UpdatePlanRequest request = new UpdatePlanRequest(application, JSON.toJSONString(commitPlanList),
                    String.valueOf(totalFee), carModel, getIntent().getStringExtra("planId"));
            UpdatePlanResponseHandler responseHandler = new UpdatePlanResponseHandler(request);
            request.setResponseHandler(responseHandler);
            request.sendResquest();
        } else {
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            mCommitIv.startAnimation(operatingAnim);
            mCommitIv.setVisibility(View.VISIBLE);
            mCommitTv.setText("提交中...");
            mCommitLl.setEnabled(false);
            SubmitPlanRequest request = new SubmitPlanRequest(application, JSON.toJSONString(commitPlanList), 
                    String.valueOf(totalFee), carModel, reqId);
            SubmitPlanResponseHandler responseHandler = new SubmitPlanResponseHandler(request);
            request.setResponseHandler(responseHandler);
            request.sendResquest();
        }
    }

    /**
     * Returns false as soon as a requirement's price field is empty. Indexes run over mReqItems,
     * so there must be one price field per requirement.
     */
    private boolean checkItemFee() {
        for (int i = 0; i < mReqItems.size(); i++) {
            if (TextUtils.isEmpty(mPriceEdts.get(i).getText().toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restores the commit button and offers a retry. The retry rebuilds the plan list from the
     * current field contents.
     */
    private void networkFailure() {
        mCommitIv.clearAnimation();
        mCommitIv.setVisibility(View.GONE);
        mCommitTv.setText("提交方案");
        mCommitLl.setEnabled(true);
        showConfirm(context, R.string.tips, R.string.network_error_tips,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commitPlanOrUpdatePlan();
                    }
                }, null);
    }

    /**
     * Shows the progress dialog while the fetch runs and dismisses it in onFinish. On success it
     * fills the lists and fields and posts REQ_SUCCESS.
     */
    private class GetPlanResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // isProCanceledCallBackAbort is inherited. It is set true at the end of this
                // method, and the other handlers below check it before acting.
                if (isProCanceledCallBackAbort || isPageStop) {
                    return;
                }
                // Any missing key makes getString throw. The parse then stops, REQ_SUCCESS is not
                // sent and the screen stays empty.
                JSONArray array = response.getJSONArray("reqList");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject item = array.getJSONObject(i);
                    RequireItem reqItem = new RequireItem(item.getString("bstCd"),
                                                          item.getString("sstCd"), 
                                                          item.getString("remark"),
                                                          item.getString("img1"),
                                                          item.getString("img2"),
                                                          item.getString("img3"),
                                                          item.getString("itemNm"),
                                                          item.getString("reqItemId"));
                    mReqItems.add(reqItem);
                 }
                JSONArray arrayP = response.getJSONArray("planList");
                int sizeP = arrayP.length();
                // Saved plans are used only when their count equals the requirement count, so
                // index i of mCommitItems matches requirement i.
                if (sizeP != 0 && sizeP == size) {
                     for (int i = 0; i < sizeP; i++) {
                          JSONObject itemP = arrayP.getJSONObject(i);
                          CommitPlan cp = new CommitPlan(itemP.getString("fee"),
                                   itemP.getString("remark"), itemP.getString("reqItemId"));
                          mCommitItems.add(cp);
                     }
                }
                // Replaces the values from the intent with the server's values before the UI is
                // bound.
                serviceTime = response.getString("serviceTime");
                voice = response.getString("voice");
                sec = response.getInt("sec");
                mHandler.sendEmptyMessage(REQ_SUCCESS);
            } catch (JSONException e) {
                Log.e(TAG,"json string parse error(GetPlan)");
                e.printStackTrace();
            }
            isProCanceledCallBackAbort = true;
        }

        /**
         * A transport failure offers a retry that runs excuteTask again, but only while the screen
         * is not stopped.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            if (!isPageStop) {
                showConfirm(context, R.string.tips, R.string.network_error_tips,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                excuteTask();
                            }
                        }, null);
            }
        }

        /**
         * Code 39 shows one of two fixed messages, depending on whether the message mentions
         * "timestamp". Any other code shows the server's message. The screen then finishes, even
         * if the error body could not be parsed.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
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
                finish();
            }
        }

        @Override
        public void onFinish() {
            dissProgress();
        }
    }

    /**
     * Shows progress while the delete runs. Both failure forms post DELETE_FAILURE, and success
     * posts DELETE_SUCCESS.
     */
    private class DeleteReqResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onStart() {
            showProgress(getResources()
                    .getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (!isProCanceledCallBackAbort && !isPageStop) {
                mHandler.sendEmptyMessage(DELETE_SUCCESS);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            if (!isProCanceledCallBackAbort && !isPageStop) {
                mHandler.sendEmptyMessage(DELETE_FAILURE);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            if (!isProCanceledCallBackAbort && !isPageStop) {
                mHandler.sendEmptyMessage(DELETE_FAILURE);
            }
        }

        @Override
        public void onFinish() {
            dissProgress();
        }
    }

    /**
     * Pages through the up to three full-size photos of one requirement. Page i shows image i+1.
     */
    private class BigPhotoPagerAdapter extends PagerAdapter {

        private RequireItem require;

        public BigPhotoPagerAdapter(RequireItem reqItem) {
            require = reqItem;
        }

        /**
         * The count is the position of the last non-empty image; for example, img1 and img2 set
         * with img3 empty gives 2. A set img3 gives 3 whatever img1 and img2 hold.
         */
        @Override
        public int getCount() {
            return !TextUtils.isEmpty(require.getImg3()) ? 3
                    : (!TextUtils.isEmpty(require.getImg2()) ? 2
                            : !TextUtils.isEmpty(require.getImg1()) ? 1 : 0);
        }

        /**
         * The loading placeholder is pointed at the "_sm.png" file in the temp disk cache named
         * after the image key. The full image is then loaded from the picture host with no suffix,
         * under the bare key. A tap on the photo hides the overlay.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View view;
            PhotoView photoView = new PhotoView(container.getContext());
            if (position == 0) {
                mImageFetcher.setLoadingImage(
                        DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                                + require.getImg1() + "_sm.png"
                        );
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg1(),
                        require.getImg1(), photoView
                        );
                view = photoView;
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 1) {
                mImageFetcher.setLoadingImage(
                        DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                                + require.getImg2() + "_sm.png"
                        );
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg2(),
                        require.getImg2(), photoView
                        );
                view = photoView;
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 2) {
                mImageFetcher.setLoadingImage(
                        DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                                + require.getImg3() + "_sm.png"
                        );
                mImageFetcher.loadImage(
                        application.getShopUser().getPicHost() + require.getImg3(),
                        require.getImg3(), photoView);
                view = photoView;
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View arg0, float arg1, float arg2) {
                    mBigPhotoRl.setVisibility(View.GONE);
                }
            });

            return photoView;
        }

        /**
         * Removes the page view that instantiateItem returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * instantiateItem returns the view itself as the page key, so an identity check is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Keeps the request it was created with so it can resend it when the server returns code 21.
     */
    private class SubmitPlanResponseHandler extends JsonHttpResponseHandler {

        private SubmitPlanRequest request;

        public SubmitPlanResponseHandler(SubmitPlanRequest req) {
            request = req;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Only the string "true" counts as success. Success swaps the spinner for the done icon
         * and finishes after the delayed COMMIT_SUCCESS. Any other value restores the button so
         * the plan can be committed again.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (!isPageStop) {
                try {
                    if (response.getString("successful").equals("true")) {
                        mCommitIv.clearAnimation();
                        mCommitIv.setBackgroundResource(R.drawable.done);
                        mCommitTv.setText("提交成功");
                        mHandler.sendEmptyMessageDelayed(COMMIT_SUCCESS, 1200L);
                    } else {
                        mCommitIv.clearAnimation();
                        mCommitIv.setVisibility(View.GONE);
                        mCommitTv.setText("提交方案");
                        mCommitLl.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A transport failure always restores the button and offers a retry.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            networkFailure();
        }

        /**
         * Code 21 resends the same request with this handler. Code 39 shows one of two fixed
         * messages, and every other code shows a service message. Both of those then finish the
         * screen.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            if (!isProCanceledCallBackAbort && !isPageStop) {
                try {
                    int code = errorResponse.getInt("code");
                    if (code == 21) {
                        request.failedSessionReSend(application, this);
                    } else if (code == 39) {
                        if (errorResponse.getString("message").contains("timestamp")) {
                            showToast(R.string.timestamp_invalid);
                        } else {
                            showToast(R.string.sys_param_invalid);
                        }
                        finish();
                    } else {
                        showToast(R.string.service_unavailable);
                        finish();
                    }
                } catch (JSONException e1) {
                    Log.e(TAG, "json string parse error(SubmitReq onFailure)");
                }
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Reports the outcome of updating an existing plan. On success it animates the commit button
     * and finishes, and it keeps its request so it can be resent.
     */
    private class UpdatePlanResponseHandler extends JsonHttpResponseHandler {

        private UpdatePlanRequest request;

        public UpdatePlanResponseHandler(UpdatePlanRequest req) {
            request = req;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Only the string "true" counts as success; any other value restores the button for
         * another try.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (!isPageStop) {
                try {
                    if (response.getString("successful").equals("true")) {
                        mCommitIv.clearAnimation();
                        mCommitIv.setBackgroundResource(R.drawable.done);
                        mCommitTv.setText("提交成功");
                        mHandler.sendEmptyMessageDelayed(COMMIT_SUCCESS, 1200L);
                    } else {
                        mCommitIv.clearAnimation();
                        mCommitIv.setVisibility(View.GONE);
                        mCommitTv.setText("提交方案");
                        mCommitLl.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Unlike the submit handler, the retry dialog is offered only while the screen is not
         * stopped.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            if (!isPageStop) {
                networkFailure();
            }
        }

        /**
         * Checks only isPageStop, not the inherited flag. The codes are handled as in
         * SubmitPlanResponseHandler: 21 resends, 39 and every other code show a message and
         * finish.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            if (!isPageStop) {
                try {
                    int code = errorResponse.getInt("code");
                    if (code == 21) {
                        request.failedSessionReSend(application, this);
                    } else if (code == 39) {
                        if (errorResponse.getString("message").contains("timestamp")) {
                            showToast(R.string.timestamp_invalid);
                        } else {
                            showToast(R.string.sys_param_invalid);
                        }
                        finish();
                    } else {
                        showToast(R.string.service_unavailable);
                        finish();
                    }
                } catch (JSONException e1) {
                    Log.e(TAG, "json string parse error(SubmitReq onFailure)");
                }
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Does nothing once the screen has stopped. A new player replaces mp and the icon switches to
     * stop before the file loads. prepare is synchronous, and the input stream can be closed right
     * after setDataSource returns. On completion the player is released and the play icon comes
     * back. Errors are only logged.
     */
    private void playVoice(File file) {
        if (!isPageStop) {
            mp = new MediaPlayer();
            startPlay();
            mp.reset();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    isPlaying = false;
                    mp.release();
                    mp = null;
                    stopPlay();
                }
            });
            try {
                FileInputStream in = new FileInputStream(file.getAbsolutePath());
                mp.setDataSource(in.getFD());
                in.close();
                mp.prepare();
                isPlaying = true;
                mp.start();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始播放
     */
    private void startPlay() {
        mVoicePlayIv.setBackgroundResource(R.drawable.gray_stop);
    }

    /**
     * 停止播放
     */
    private void stopPlay() {
        // Clears isPlaying as well as the icon, so every stop path leaves the toggle ready to
        // start again.
        isPlaying = false;
        mVoicePlayIv.setBackgroundResource(R.drawable.gray_play);
    }
}
