/*
 * Collects a business licence photo, up to three qualification photos and a licence number as the
 * third registration step, then sends them with the fields passed in from the previous screen.
 * AddPhotoClickListener records which kind of photo is being added and starts the camera or the
 * gallery. onActivityResult scales the image on a worker thread, stores its Uri in the first free
 * slot through setAvailableUri, and posts SET_IMAGE to mHandler. On the main thread, mHandler
 * shows the thumbnail and starts getUploadToken and then uploadPhoto, whose response stores a key
 * for that slot. Slot Uris, keys and the licence number are static fields, so they outlive this
 * activity instance until clearData resets them, and initViews redraws them on create. The start
 * button runs checkInput and then RegisterStep2Request, and a successful reply opens MainActivity
 * and clears the activity stack.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrotor.mobile.shop.scj.app.SCJShopActivityManager;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetUptokenRequest;
import com.torrotor.mobile.shop.scj.http.request.account.RegisterStep2Request;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.view.HackyViewPager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 第三步，上传证件照界面
 * 
 */
public class RegistStepThreeActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Log tag, used when the upload-token reply cannot be parsed as the expected JSON.
     */
    private static final String TAG = "RegistStepThreeActivity";

    /**
     * Clicking it saves the trimmed licence number into the static mBisLicNO before finishing, so
     * the number is restored if this step is opened again.
     */
    private ImageView mBackIv; // 返回键

    /**
     * Submit button; the request is only sent after checkInput passes every check.
     */
    private Button mStartBtn;

    /**
     * One instance is shared by the licence add icon and the qualification add icon, and it tells
     * them apart by view id.
     */
    private AddPhotoClickListener mAddPhotoListener;

    /**
     * Dialog options loaded from R.array.image; index 0 launches the camera and any other index
     * opens the gallery picker.
     */
    private String[] mPhotoWay;

    /**
     * The One/Two/Three containers are the occupied-slot markers: setAvailablePhotoView treats the
     * first container that is GONE as the free slot. The Add containers hold the add icons and are
     * hidden once their section is full.
     */
    private RelativeLayout mLicencePhotoOneRl, mLicencePhotoAddRl,
            mQualityPhotoAddRl, mQualityPhotoOneRl, mQualityPhotoTwoRl,
            mQualityPhotoThreeRl;

    /**
     * Thumbnails; tapping one opens the full-screen overlay on that photo.
     */
    private ImageView mLicencePhotoOneIv, mQualityPhotoOneIv,
            mQualityPhotoTwoIv, mQualityPhotoThreeIv;

    /**
     * Delete icons; each calls deletePhoto with its slot number 1 to 3, which shifts later photos
     * down.
     */
    private ImageView mQualityPhotoOneDelIv, mQualityPhotoTwoDelIv,
            mQualityPhotoThreeDelIv;

    /**
     * Calls deleteLicencePhoto(1), which clears the licence slot and shows its add area again.
     */
    private ImageView mLicencePhotoOneDelIv;

    /**
     * Single zoomable image used only for the licence photo; qualification photos use the pager
     * below instead.
     */
    private PhotoView mBigImageView;
    /**
     * Pager that pages through the filled qualification slots, backed by a new
     * BigPhotoPagerAdapter on each open.
     */
    private HackyViewPager mBigPhotoVp;
    /**
     * Overlay container around both the image and the pager. It is closed by a tap on it, a tap on
     * an image, or the back key in dispatchKeyEvent.
     */
    private RelativeLayout mBigPhotoRl;

    /**
     * Set on each add click and read later by setAvailableUri on the worker thread and by
     * setAvailablePhotoView on the main thread, so it decides which section the next picked image
     * fills.
     */
    private boolean isLicencePhoto = false;

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_CODE = 60;
    private static final int GALLERY_CODE = 70;
    /**
     * Message code posted by the worker threads in onActivityResult so that the thumbnail is set
     * on the main thread.
     */
    private static final int SET_IMAGE = 500;

    /**
     * Input for the licence registration number, mirrored into the static mBisLicNO.
     */
    private EditText mLicenceEdt;

    /**
     * Target file of the latest pick: the camera writes its capture here, and for gallery picks
     * scaleImage writes the scaled copy here. It is copied into a slot Uri by setAvailableUri.
     */
    private Uri mPhotoUriTemp;// 临时照片路径
    /**
     * Each slot has a Uri, set when the image is picked, and a key, set only when the upload
     * succeeds. "" means not uploaded yet. Being static, these survive a new instance of this
     * activity until clearData runs.
     */
    private static Uri mLicencePhotoUri1 = null;
    private static String mLicencePhotoKey1 = "";
    private static Uri mQualityPhotoUri1 = null;
    private static String mQualityPhotoKey1 = "";
    private static Uri mQualityPhotoUri2 = null;
    private static String mQualityPhotoKey2 = "";
    private static Uri mQualityPhotoUri3 = null;
    private static String mQualityPhotoKey3 = "";

    /**
     * Token sent with every photo upload, taken either from the application cache or from a fresh
     * GetUptokenRequest reply.
     */
    private String mUploadToken = "";

    /**
     * Names the slot an upload belongs to; it is carried through the token request and the upload
     * callbacks so the returned key reaches the right field.
     */
    private enum PhotoItem {
        PHOTOLICENCE, PHOTO_QUALITY1, PHOTO_QUALITY2, PHOTO_QUALITY3
    }

    /**
     * File path of the latest picked image. mHandler skips the thumbnail if it is empty, and
     * uploadPhoto reads the file from it. Each new pick overwrites it.
     */
    private String mtempFilePath;

    /**
     * 上一页的信息
     */
    private String mReqMobileNO;
    private String mReqSpName;
    private String mReqProvince;
    private String mReqCity;
    private String mReqArea;
    private String mReqspAdd;
    private String mReqLat;
    private String mReqLng;
    private String mReqPhone;
    private String mReqStTime;
    private String mReqEtTime;
    private String mReqSupportCarBrand;
    private String mReqSupportBsts;
    /**
     * Cover picture value from the previous step; checkInput refuses to submit while it is empty
     * or null.
     */
    private String mReqCover;
    private String mReqEnvPic;
    /**
     * Password from the previous step, forwarded unchanged in RegisterStep2Request.
     */
    private String mReqPassword;

    /**
     * 这一页的信息
     */
    private String mReqBisLicPic;
    /**
     * The three qualification keys joined with "," by DataUtils.concatString in registStep2.
     */
    private String mReqCertPic;
    /**
     * Static, so the number typed here is kept across instances. It is written on back, on every
     * dispatched key event and on submit.
     */
    private static String mBisLicNO;

    /**
     * Order matters: the listener object and options come first, then the intent extras, then the
     * views. Listeners can only be attached after findViews, and initViews needs both the views
     * and the static slot state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regist_step_3);

        init();

        // Must run before any request is built, because registStep2 forwards these fields as they
        // are.
        getExtraData();

        findViews();

        addListeners();

        initViews();

    }

    /**
     * 初始化数据
     */
    private void init() {
        mAddPhotoListener = new AddPhotoClickListener();
        mPhotoWay = getResources().getStringArray(R.array.image);
    }

    /**
     * 获取上一页提交的信息
     */
    private void getExtraData() {

        // Each value is the string extra of the same name. A missing extra yields null and is
        // passed on as null; only mReqCover is checked before submitting.
        mReqMobileNO = getIntent().getStringExtra("mReqMobileNO");
        mReqSpName = getIntent().getStringExtra("mReqSpName");
        mReqProvince = getIntent().getStringExtra("mReqProvince");
        mReqCity = getIntent().getStringExtra("mReqCity");
        mReqArea = getIntent().getStringExtra("mReqArea");
        mReqspAdd = getIntent().getStringExtra("mReqspAdd");
        mReqLat = getIntent().getStringExtra("mReqLat");
        mReqLng = getIntent().getStringExtra("mReqLng");
        mReqPhone = getIntent().getStringExtra("mReqPhone");
        mReqStTime = getIntent().getStringExtra("mReqStTime");
        mReqEtTime = getIntent().getStringExtra("mReqEtTime");
        mReqSupportCarBrand = getIntent().getStringExtra(
                "mReqSupportCarBrand");
        mReqSupportBsts = getIntent().getStringExtra("mReqSupportBsts");
        mReqCover = getIntent().getStringExtra("mReqCover");
        mReqEnvPic = getIntent().getStringExtra("mReqEnvPic");
        mReqPassword = getIntent().getStringExtra("mReqPassword");
    }

    /**
     * 根据ID找到控件
     */
    private void findViews() {

        // All views come from R.layout.activity_regist_step_3, so any id missing from that layout
        // makes the later listener calls fail.
        mBackIv = (ImageView) findViewById(R.id.act_regist_step_three_back_iv);

        mStartBtn = (Button) findViewById(R.id.act_regist_step_three_start_btn);

        mLicencePhotoOneRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_licence_photo_one_rl);
        mLicencePhotoAddRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_licence_photo_add_rl);
        mLicencePhotoOneIv = (ImageView) findViewById(R.id.act_regist_step_three_licence_photo_one_iv);
        mLicencePhotoOneDelIv = (ImageView) findViewById(R.id.act_regist_step_three_licence_photo_one_delete_iv);
        mLicencePhotoAddIv = (ImageView) findViewById(R.id.act_regist_step_three_licence_photo_add_iv);

        mQualityPhotoOneRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_quality_photo_one_rl);
        mQualityPhotoTwoRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_quality_photo_two_rl);
        mQualityPhotoThreeRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_quality_photo_three_rl);
        mQualityPhotoAddRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_quality_photo_add_rl);

        mQualityPhotoOneIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_one_iv);
        mQualityPhotoTwoIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_two_iv);
        mQualityPhotoThreeIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_three_iv);
        mQualityPhotoAddIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_add_iv);

        mQualityPhotoOneDelIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_one_delete_iv);
        mQualityPhotoTwoDelIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_two_delete_iv);
        mQualityPhotoThreeDelIv = (ImageView) findViewById(R.id.act_regist_step_three_quality_photo_three_delete_iv);

        mBigImageView = (PhotoView) findViewById(R.id.act_regist_step_three_big_photo_iv);
        mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_regist_step_three_big_photo_vp);
        mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_regist_step_three_big_photo_rl);

        mLicenceEdt = (EditText) findViewById(R.id.act_regist_step_three_licence_edt);
    }

    /**
     * 给控件添加监听事件
     */
    private void addListeners() {
        // Back, submit, thumbnails and delete icons all go through this activity's onClick switch;
        // only the two add icons use mAddPhotoListener.
        mBackIv.setOnClickListener(this);
        mStartBtn.setOnClickListener(this);
        mLicencePhotoAddIv.setOnClickListener(mAddPhotoListener);
        mQualityPhotoAddIv.setOnClickListener(mAddPhotoListener);
        mQualityPhotoOneDelIv.setOnClickListener(this);
        mQualityPhotoTwoDelIv.setOnClickListener(this);
        mQualityPhotoThreeDelIv.setOnClickListener(this);

        mLicencePhotoOneIv.setOnClickListener(this);
        mQualityPhotoOneIv.setOnClickListener(this);
        mQualityPhotoTwoIv.setOnClickListener(this);
        mQualityPhotoThreeIv.setOnClickListener(this);
        mLicencePhotoOneDelIv.setOnClickListener(this);

        // A tap anywhere on the overlay background closes it.
        mBigPhotoRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });

        // Closes the overlay when the single licence image is tapped; pager pages get the same
        // listener in instantiateItem.
        mBigImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Assigned in findViews and used as a click source in addListeners, setAvailablePhotoView and
     * deletePhoto.
     */
    private ImageView mQualityPhotoAddIv;

    /**
     * Resets every slot Uri and key and the licence number. Because these fields are static,
     * initViews would otherwise redraw photos and the number left from an earlier visit to this
     * step.
     */
    public static void clearData() {
        mLicencePhotoUri1 = null;
        mLicencePhotoKey1 = "";
        mQualityPhotoUri1 = null;
        mQualityPhotoKey1 = "";
        mQualityPhotoUri2 = null;
        mQualityPhotoKey2 = "";
        mQualityPhotoUri3 = null;
        mQualityPhotoKey3 = "";
        mBisLicNO = "";

    }

    /**
     * 初始化页面数据
     */
    private void initViews() {
        // Restores the licence number first, then redraws each slot that has both a Uri and a key.
        // A slot holding only a Uri, picked but not uploaded, is not shown again.
        if (!TextUtils.isEmpty(mBisLicNO)) {
            mLicenceEdt.setText(mBisLicNO);
        }
        if (mLicencePhotoUri1 != null && !TextUtils.isEmpty(mLicencePhotoKey1)) {

            try {
                // Decodes the full image through MediaStore and crops a centred square with size
                // 120. On an IO error the thumbnail stays hidden, but the static Uri and key are
                // left as they were.
                mLicencePhotoOneIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                MediaStore.Images.Media.getBitmap(
                                        getContentResolver(),
                                        mLicencePhotoUri1), 120));
                mLicencePhotoOneRl.setVisibility(View.VISIBLE);
                mLicencePhotoAddRl.setVisibility(View.GONE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only the third slot hides the qualification add area, because three filled slots is the
        // maximum the section holds.
        if (mQualityPhotoUri3 != null && !TextUtils.isEmpty(mQualityPhotoKey3)) {
            try {
                mQualityPhotoThreeIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                MediaStore.Images.Media.getBitmap(
                                        getContentResolver(), mQualityPhotoUri3),
                                120));
                mQualityPhotoThreeRl.setVisibility(View.VISIBLE);
                mQualityPhotoAddRl.setVisibility(View.GONE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mQualityPhotoUri2 != null && !TextUtils.isEmpty(mQualityPhotoKey2)) {
            try {
                mQualityPhotoTwoIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                MediaStore.Images.Media.getBitmap(
                                        getContentResolver(), mQualityPhotoUri2),
                                120));
                mQualityPhotoTwoRl.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mQualityPhotoUri1 != null && !TextUtils.isEmpty(mQualityPhotoKey1)) {
            try {
                mQualityPhotoOneIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                MediaStore.Images.Media.getBitmap(
                                        getContentResolver(), mQualityPhotoUri1),
                                120));
                mQualityPhotoOneRl.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 动态设置ViewPage中的内容
     */
    private class BigPhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Nested ternary that finds the last occupied slot: 3 if slot three has a key or a
            // Uri, else 2 if slot two does, else 1 if slot one does, else 0. For example, with
            // Uri1 and Uri2 set, Uri3 null and key3 "", it returns 2. This depends on deletePhoto
            // keeping the filled slots contiguous from slot one.
            return (TextUtils.isEmpty(mQualityPhotoKey3)
                    && mQualityPhotoUri3 == null) ? (TextUtils
                    .isEmpty(mQualityPhotoKey2) && mQualityPhotoUri2 == null) ? (TextUtils
                    .isEmpty(mQualityPhotoKey1) && mQualityPhotoUri1 == null) ? 0
                    : 1
                    : 2
                    : 3;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Page position n shows qualification slot n+1. A page is still added with no image if
            // that slot's Uri is null.
            PhotoView photoView = new PhotoView(container.getContext());
            if (position == 0) {
                if (mQualityPhotoUri1 != null) {
                    photoView.setImageURI(mQualityPhotoUri1);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 1) {
                if (mQualityPhotoUri2 != null) {
                    photoView.setImageURI(mQualityPhotoUri2);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (position == 2) {
                if (mQualityPhotoUri3!= null) {
                    photoView.setImageURI(mQualityPhotoUri3);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // A tap on any page closes the whole overlay, matching the single licence image.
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
            // instantiateItem returns the page view itself as the key, so destroyItem can remove
            // it directly and isViewFromObject reduces to an identity check.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onClick(View view) {
        // Routes every click registered with this activity by view id; the add icons go to
        // AddPhotoClickListener instead.
        switch (view.getId()) {
        case R.id.act_regist_step_three_back_iv:
            mBisLicNO = mLicenceEdt.getText().toString().trim();
            finish();
            break;

        case R.id.act_regist_step_three_licence_photo_one_iv:
            // The licence has a single photo, so the overlay shows the plain PhotoView and hides
            // the pager.
            mBigImageView.setImageURI(mLicencePhotoUri1);
            mBigPhotoVp.setVisibility(View.GONE);
            mBigImageView.setVisibility(View.VISIBLE);
            mBigPhotoRl.setVisibility(View.VISIBLE);
            break;
        case R.id.act_regist_step_three_licence_photo_one_delete_iv:
            deleteLicencePhoto(1);
            break;
        case R.id.act_regist_step_three_quality_photo_one_iv:

            // A new adapter is built on every open so getCount reflects the slots as they are now;
            // setCurrentItem(0) starts on the tapped first photo.
            BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter();
            mBigPhotoVp.setAdapter(vpAdapter);
            mBigPhotoVp.setCurrentItem(0);

            mBigImageView.setVisibility(View.GONE);
            mBigPhotoVp.setVisibility(View.VISIBLE);
            mBigPhotoRl.setVisibility(View.VISIBLE);
            break;
        case R.id.act_regist_step_three_quality_photo_one_delete_iv:
            deletePhoto(1);
            break;
        case R.id.act_regist_step_three_quality_photo_two_iv:

            // Same as slot one, but it opens on page 1, which instantiateItem maps to slot two.
            BigPhotoPagerAdapter vp1Adapter = new BigPhotoPagerAdapter();
            mBigPhotoVp.setAdapter(vp1Adapter);
            mBigPhotoVp.setCurrentItem(1);

            mBigImageView.setVisibility(View.GONE);
            mBigPhotoVp.setVisibility(View.VISIBLE);
            mBigPhotoRl.setVisibility(View.VISIBLE);
            break;
        case R.id.act_regist_step_three_quality_photo_two_delete_iv:
            deletePhoto(2);
            break;
        case R.id.act_regist_step_three_quality_photo_three_iv:
            // Opens on page 2, which shows slot three's Uri.
            BigPhotoPagerAdapter vp2Adapter = new BigPhotoPagerAdapter();
            mBigPhotoVp.setAdapter(vp2Adapter);
            mBigPhotoVp.setCurrentItem(2);

            mBigImageView.setVisibility(View.GONE);
            mBigPhotoVp.setVisibility(View.VISIBLE);
            mBigPhotoRl.setVisibility(View.VISIBLE);
            break;
        case R.id.act_regist_step_three_quality_photo_three_delete_iv:
            deletePhoto(3);
            break;
        case R.id.act_regist_step_three_start_btn:
            // The request is only sent when every check passes; otherwise checkInput has already
            // shown a toast.
            if (checkInput()) {
                registStep2();
            }
            break;

        default:
            break;

        }
    }

    /**
     * 发送注册请求
     */
    private void registStep2() {

        // The licence photo is sent as its upload key, not its Uri; checkInput guarantees that key
        // is non-empty. The licence number is trimmed and stored again right before sending.
        mReqBisLicPic = mLicencePhotoKey1;
        mReqCertPic = DataUtils.concatString(",", mQualityPhotoKey1,
                mQualityPhotoKey2, mQualityPhotoKey3);
        mBisLicNO = mLicenceEdt.getText().toString().trim();
        RegisterStep2Request request = new RegisterStep2Request(
                new RegistStep2ResponseHandler(), mReqMobileNO, mReqSpName,
                mReqProvince, mReqCity, mReqArea, mReqspAdd, mReqLng, mReqLat,
                mReqPhone, mReqStTime, mReqEtTime, mReqSupportCarBrand,
                mReqSupportBsts, mReqCover, mReqEnvPic, mReqPassword,
                mReqBisLicPic, mReqCertPic, mBisLicNO);
        // The outcome goes to RegistStep2ResponseHandler, which shows progress, switches screens
        // on success and dismisses progress on finish.
        request.sendResquest();
    }

    /**
     * 长传数据到服务器之前，输入校验
     * 
     */
    private boolean checkInput() {

        // 输入为空校验.
        if (mLicencePhotoUri1 == null) {

            showToast("请至少上传一张营业执照照片");
            return false;
        }
        // The licence photo counts only once its upload has returned a key.
        if (TextUtils.isEmpty(mLicencePhotoKey1)) {
            showToast("营业执照照片未上传成功，请稍候或重新上传");
            return false;
        }
        if (TextUtils.isEmpty(mLicenceEdt.getText().toString())) {

            showToast("请输入营业执照注册号");
            return false;
        }
        // The cover value comes from the previous step, so the only remedy is going back, as the
        // message says.
        if(TextUtils.isEmpty(mReqCover)){
            showToast("门头照片上传失败，请返回上一页重新设置门头照片");
            return false;
        }
       
        return true;
    }

    /**
     * A back press while the overlay is showing is consumed and only hides the overlay, so the
     * activity stays open. Any other key event first saves the trimmed licence number and then
     * takes the default path, so a back press that closes the page keeps the typed number.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 大图显示时，返回键只关闭大图
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && mBigPhotoRl.getVisibility() == View.VISIBLE) {
            mBigPhotoRl.setVisibility(View.GONE);
            return true;
        }
        mBisLicNO = mLicenceEdt.getText().toString().trim();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Records whether the licence or a qualification slot is being filled, then shows the
     * camera/gallery choice; the picked result comes back through onActivityResult.
     */
    private class AddPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.act_regist_step_three_licence_photo_add_iv) {
                isLicencePhoto = true;
            } else {
                isLicencePhoto = false;
            }

            new AlertDialog.Builder(context).setItems(mPhotoWay,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                int which) {
                            // Camera path: creates a new file name in the app's external directory
                            // and asks the capture intent to write there via EXTRA_OUTPUT, so
                            // onActivityResult can read the file from mPhotoUriTemp.
                            if (which == 0) {

                                String fileNameString = DataUtils
                                        .getPhotoName();
                                mtempFilePath = DataUtils
                                        .getExternalDirectory(context)
                                        + fileNameString;
                                File file = new File(mtempFilePath);
                                mPhotoUriTemp = Uri.fromFile(file);

                                Intent intent = new Intent(
                                        "android.media.action.IMAGE_CAPTURE");
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        mPhotoUriTemp);

                                startActivityForResult(intent,
                                        CAMERA_CODE);
                            } else {

                                // Gallery path: reserves a new target path as well; the picked
                                // image is later scaled and written to it, so uploads always read
                                // a local copy and not the gallery original.
                                String fileNameString = DataUtils
                                        .getPhotoName();
                                mtempFilePath = DataUtils
                                        .getExternalDirectory(context)
                                        + fileNameString;

                                mPhotoUriTemp = Uri.parse("file://"
                                        + mtempFilePath);

                                Intent intent = new Intent(
                                        Intent.ACTION_PICK);

                                // Limits the picker to external media-store images of any image
                                // MIME type.
                                intent.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        "image/*");

                                startActivityForResult(intent,
                                        GALLERY_CODE);

                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Cancel only closes the dialog; isLicencePhoto keeps the
                                    // value set above, but nothing reads it until another pick
                                    // completes.
                                    dialog.dismiss();
                                }
                            }).show();

        }
    }

    /**
     * Created as a field during construction on the main thread, so handleMessage runs there and
     * may touch views posted from the worker threads in onActivityResult.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Ignores other message codes and an empty path, so no thumbnail or upload starts
            // without a file.
            if (msg.what == SET_IMAGE && !TextUtils.isEmpty(mtempFilePath)) {
                setAvailablePhotoView(mtempFilePath);

            }
        };
    };

    /**
     * Only RESULT_OK is handled; a cancelled camera or picker leaves every slot unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CODE) {
                // 调用相机拍照
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Scales the captured file with null as the second argument and 960
                            // for both bounds. Any exception is swallowed, in which case no slot
                            // is filled and no message is sent.
                            DataUtils.scaleImage(
                                    mPhotoUriTemp.getPath(), null,
                                    960, 960);
                            // The slot Uri is recorded on this worker thread before the message is
                            // posted, so when setAvailablePhotoView runs the Uri and the shown
                            // slot refer to the same position.
                            setAvailableUri(mPhotoUriTemp);
                            mHandler.sendEmptyMessage(SET_IMAGE);

                        } catch (Exception e) {
                        }
                    }
                }).start();

            } else if (requestCode == GALLERY_CODE) {
                // 从相册中选择
                final Uri photoUri = data.getData();
                // Resolves the picked content Uri to a file path, writes a scaled copy to
                // mPhotoUriTemp, then fills the slot and posts SET_IMAGE the same way as the
                // camera branch.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            DataUtils.scaleImage(
                                    getAbsoluteImagePath(photoUri),
                                    mPhotoUriTemp.getPath(),
                                    960, 960);
                            setAvailableUri(mPhotoUriTemp);
                            mHandler.sendEmptyMessage(SET_IMAGE);
                        } catch (Exception e) {

                        }

                    }
                }).start();

            }
        }
    }

    /**
     * Assigned in findViews; this is the view that addListeners hooks to mAddPhotoListener to mark
     * a licence pick.
     */
    private ImageView mLicencePhotoAddIv;

    /**
     * Only index 1 exists for the licence. It hides the thumbnail, clears the static Uri and key,
     * and shows the add area, so checkInput then fails on the missing photo.
     */
    private void deleteLicencePhoto(int index) {
        if (index == 1) {
            mLicencePhotoOneRl.setVisibility(View.GONE);
            mLicencePhotoOneIv.setImageBitmap(null);
            mLicencePhotoUri1 = null;
            mLicencePhotoKey1 = "";
            mLicencePhotoAddRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps filled slots contiguous from slot one by moving later photos down one place. For
     * example, with three photos, deleting slot 1 moves old 2 into 1 and old 3 into 2, empties
     * slot 3 and re-enables the add area.
     */
    private void deletePhoto(int index) {

        if (index == 1) {
            // With slot two empty, slot one was the only photo, so it is simply cleared.
            if (mQualityPhotoUri2 == null) {
                mQualityPhotoOneRl.setVisibility(View.GONE);
                mQualityPhotoOneIv.setImageBitmap(null);
                mQualityPhotoUri1 = null;
                mQualityPhotoKey1 = "";
            } else if (mQualityPhotoUri3 == null) {
                // Two photos: slot two's image and key move into slot one, and slot two is hidden
                // and cleared.
                try {
                    mQualityPhotoOneIv
                            .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                    MediaStore.Images.Media.getBitmap(
                                            getContentResolver(),
                                            mQualityPhotoUri2), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mQualityPhotoTwoRl.setVisibility(View.GONE);
                mQualityPhotoTwoIv.setImageBitmap(null);
                mQualityPhotoUri1 = mQualityPhotoUri2;
                mQualityPhotoKey1 = mQualityPhotoKey2;
                mQualityPhotoKey2 = "";
                mQualityPhotoUri2 = null;
            } else {
                // Three photos: both thumbnails are redrawn from their new Uris before the Uri and
                // key fields shift down.
                try {
                    mQualityPhotoOneIv
                            .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                    MediaStore.Images.Media.getBitmap(
                                            getContentResolver(),
                                            mQualityPhotoUri2), 120));
                    mQualityPhotoTwoIv
                            .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                    MediaStore.Images.Media.getBitmap(
                                            getContentResolver(),
                                            mQualityPhotoUri3), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mQualityPhotoThreeRl.setVisibility(View.GONE);
                mQualityPhotoThreeIv.setImageBitmap(null);
                mQualityPhotoUri1 = mQualityPhotoUri2;
                mQualityPhotoKey1 = mQualityPhotoKey2;
                mQualityPhotoKey2 = "";
                mQualityPhotoUri2 = null;
                mQualityPhotoUri2 = mQualityPhotoUri3;
                mQualityPhotoKey2 = mQualityPhotoKey3;
                mQualityPhotoKey3 = "";
                mQualityPhotoUri3 = null;
                mQualityPhotoAddIv.setEnabled(true);
                mQualityPhotoAddRl.setVisibility(View.VISIBLE);
            }
        } else if (index == 2) {
            // Deleting slot two: if slot three is empty, slot two is simply cleared; otherwise
            // slot three moves into two.
            if (mQualityPhotoUri3 == null) {
                mQualityPhotoTwoRl.setVisibility(View.GONE);
                mQualityPhotoTwoIv.setImageBitmap(null);
                mQualityPhotoUri2 = null;
                mQualityPhotoKey2 = "";
            } else {

                try {
                    mQualityPhotoTwoIv
                            .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                    MediaStore.Images.Media.getBitmap(
                                            getContentResolver(),
                                            mQualityPhotoUri3), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mQualityPhotoThreeRl.setVisibility(View.GONE);
                mQualityPhotoThreeIv.setImageBitmap(null);
                mQualityPhotoUri2 = mQualityPhotoUri3;
                mQualityPhotoKey2 = mQualityPhotoKey3;
                mQualityPhotoKey3 = "";
                mQualityPhotoUri3 = null;
                mQualityPhotoAddIv.setEnabled(true);
                mQualityPhotoAddRl.setVisibility(View.VISIBLE);
            }
        } else if (index == 3) {
            // The last slot has nothing after it, so it is cleared and the add area returns, since
            // fewer than three photos remain.
            mQualityPhotoThreeRl.setVisibility(View.GONE);
            mQualityPhotoThreeIv.setImageBitmap(null);
            mQualityPhotoUri3 = null;
            mQualityPhotoKey3 = "";
            mQualityPhotoAddIv.setEnabled(true);
            mQualityPhotoAddRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置最新添加好的图片视图显示。
     * 
     * @param filePath
     */
    private void setAvailablePhotoView(String filePath) {

        // Picks the first hidden container as the slot to show. This matches setAvailableUri,
        // which fills the first null Uri, while both reflect the same slots.
        if (isLicencePhoto) {
            if (mLicencePhotoOneRl.getVisibility() == View.GONE) {
                mLicencePhotoOneIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                filePath, 120));
                mLicencePhotoOneRl.setVisibility(View.VISIBLE);
                mLicencePhotoAddRl.setVisibility(View.GONE);
                // Starts the upload for the licence slot; its key arrives asynchronously in
                // uploadPhoto's success callback.
                getUploadToken(mtempFilePath, PhotoItem.PHOTOLICENCE);

            }
        } else {
            if (mQualityPhotoOneRl.getVisibility() == View.GONE) {
                mQualityPhotoOneIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                filePath, 120));
                mQualityPhotoOneRl.setVisibility(View.VISIBLE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_QUALITY1);

            } else if (mQualityPhotoTwoRl.getVisibility() == View.GONE) {
                mQualityPhotoTwoIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                filePath, 120));
                mQualityPhotoTwoRl.setVisibility(View.VISIBLE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_QUALITY2);

            } else if (mQualityPhotoThreeRl.getVisibility() == View.GONE) {
                mQualityPhotoThreeIv
                        .setImageBitmap(DataUtils.centerSquareScaleBitmap(
                                filePath, 120));
                mQualityPhotoThreeRl.setVisibility(View.VISIBLE);
                // Filling the third slot disables and hides the add icon, so no fourth pick can
                // start from this section.
                mQualityPhotoAddIv.setEnabled(false);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_QUALITY3);
                mQualityPhotoAddRl .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the picked Uri in the first empty slot of the chosen section. If every slot is full,
     * the Uri is dropped.
     */
    private void setAvailableUri(Uri mPhotoUriTemp) {
        if (isLicencePhoto) {
            if (mLicencePhotoUri1 == null) {
                mLicencePhotoUri1 = mPhotoUriTemp;
            }
        } else {
            if (mQualityPhotoUri1 == null) {
                mQualityPhotoUri1 = mPhotoUriTemp;
            } else if (mQualityPhotoUri2 == null) {
                mQualityPhotoUri2 = mPhotoUriTemp;
            } else if (mQualityPhotoUri3 == null) {
                mQualityPhotoUri3 = mPhotoUriTemp;
            }
        }
    }

    /**
     * 根据Content域名的URI获得图片文件的绝对路径
     * 
     * @param uri
     * @return
     */
    protected String getAbsoluteImagePath(Uri uri) {
        // Asks the content resolver for the DATA column of the picked image and reads the first
        // row. The finally block closes the cursor on both the normal and the exception path.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String resultString = cursor.getString(column_index);
            return resultString;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Carries the file path and target slot so the upload can continue once a fresh token arrives.
     */
    private class GetUploadTokenResponseHandler extends MyJsonHttpResponseHandler {

        private String filePath;

        private PhotoItem target;

        public GetUploadTokenResponseHandler(String filePath, PhotoItem target) {
            this.filePath = filePath;
            this.target = target;
        }

        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
                // Parses the expiry with the "yyyy-MM-dd HH:mm:ss" pattern in the default locale
                // into epoch millis, stores the token and expiry in preferences, and then uploads
                // right away with the new token.
                mUploadToken = response.getString("uptoken");
                SimpleDateFormat sFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long expire = sFormat.parse(response.getString("expires"))
                        .getTime();
                PrefUtils.writeString(application,
                        "upload_token", mUploadToken);
                PrefUtils.writeLong(application,
                        "expire", expire);
                uploadPhoto(filePath, target);
            } catch (JSONException e) {
                // A JSON or date parse error stops here, so the photo is not uploaded and its slot
                // keeps an empty key.
                Log.e(TAG, "json string parse error(GetUploadToken)");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                Throwable throwable, JSONObject errorResponse) {
            // The progress is dismissed only while the page is running.
            if (!isPageStop) {
                // Dismisses the token-request progress only while the page is still running.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissProgress();

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            dissProgress();
        }

        /**
         * Does not dismiss progress: after a successful token reply the upload starts at once and
         * dismisses progress in its own onFinish.
         */
        @Override
        public void onFinish() {

        }
    }

    private void getUploadToken(String filePath, PhotoItem target) {
        // A new token is requested when the cached expiry is 0, already passed, or the cached
        // token is empty. For example, an expiry 1000 ms in the past triggers a request; otherwise
        // the cached token is reused directly.
        if (application.getTokenExpire() == 0
                || application.getTokenExpire() < System.currentTimeMillis()
                || TextUtils.isEmpty(application.getUploadToken())) {
            GetUptokenRequest request = new GetUptokenRequest(
                    new GetUploadTokenResponseHandler(filePath, target));
            request.sendResquest();
        } else {
            mUploadToken = application.getUploadToken();
            try {
                uploadPhoto(filePath, target);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the token and the file as multipart parameters to the "upload" URL from preferences,
     * falling back to ConstantsUrl.UPLOAD_URL. If the file does not exist, nothing is sent and no
     * callback runs.
     */
    private void uploadPhoto(final String filePath, final PhotoItem target)
            throws FileNotFoundException {
        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            RequestParams params = new RequestParams();
            params.put("token", mUploadToken);
            params.put("file", photoFile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(PrefUtils.getString(application, "upload", ConstantsUrl.UPLOAD_URL), params,
                    new MyJsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress(getResources().getString(
                                    R.string.loading));
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // The key goes into the static key field for the target slot;
                                // checkInput and registStep2 read it from there.
                                String mResponseKey = response.getString("key");
                                switch (target) {
                                case PHOTOLICENCE:
                                    mLicencePhotoKey1 = mResponseKey;
                                    break;
                                case PHOTO_QUALITY1:
                                    mQualityPhotoKey1 = mResponseKey;
                                    break;
                                case PHOTO_QUALITY2:
                                    mQualityPhotoKey2 = mResponseKey;
                                    break;
                                case PHOTO_QUALITY3:
                                    mQualityPhotoKey3 = mResponseKey;
                                    break;
                                default:
                                    break;
                                }

                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            // This handler reacts only while the page is running.
                            if (!isPageStop) {
                                super.onFailure(statusCode, headers, throwable,
                                        errorResponse);

                                // Retry re-runs uploadPhoto with the same path, target and current
                                // token. The other button deletes the photo from its slot, with
                                // deletePhoto shifting later photos down.
                                showConfirm(context, R.string.tips,
                                        R.string.upload_failure_tips,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                try {
                                                    uploadPhoto(filePath,
                                                            target);
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                switch (target) {
                                                case PHOTOLICENCE:
                                                    deleteLicencePhoto(1);
                                                    break;
                                                case PHOTO_QUALITY1:
                                                    deletePhoto(1);
                                                    break;
                                                case PHOTO_QUALITY2:
                                                    deletePhoto(2);
                                                    break;
                                                case PHOTO_QUALITY3:
                                                    deletePhoto(3);
                                                    break;
                                                default:
                                                    break;
                                                }
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers,
                                    responseString, throwable);

                            // Same retry-or-delete choice for failures whose body is not JSON,
                            // shown without the isPageStop check.
                            showConfirm(context, R.string.tips,
                                    R.string.upload_failure_tips,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                uploadPhoto(filePath, target);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            switch (target) {
                                            case PHOTOLICENCE:
                                                deleteLicencePhoto(1);
                                                break;
                                            case PHOTO_QUALITY1:
                                                deletePhoto(1);
                                                break;
                                            case PHOTO_QUALITY2:
                                                deletePhoto(2);
                                                break;
                                            case PHOTO_QUALITY3:
                                                deletePhoto(3);
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFinish() {
                            // Dismisses the upload progress for every outcome, success or failure.
                            super.onFinish();
                            dissProgress();
                        }
                    });

        }
    }

    /**
     * 注册协议请求.
     */
    private class RegistStep2ResponseHandler extends MyJsonHttpResponseHandler {

        /**
         * Shows progress while the registration request runs; onFinish dismisses it.
         */
        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // loginWriteUserInfo decides success. On true, MainActivity is started, popAllActivity
            // clears the registration screens and this page finishes. On false, only a toast is
            // shown and the entered data stays.
            if (application.loginWriteUserInfo(response)) {
                Intent mIntent = new Intent(RegistStepThreeActivity.this,
                        MainActivity.class);
                startActivity(mIntent);
                SCJShopActivityManager.getManagerInstance()
                        .popAllActivity();
                finish();
            } else {

                showToast(R.string.login_response_error_tip);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                Throwable throwable, JSONObject errorResponse) {
            // The base failure handling runs only while the page is running and a JSON error body
            // exists.
            if (!isPageStop && errorResponse != null) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }

        @Override
        public void onFinish() {
            // Dismisses the progress after both success and failure.
            dissProgress();
        }
    };
}
