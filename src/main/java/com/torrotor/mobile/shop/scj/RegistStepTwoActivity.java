/*
 * Collects the shop details for the second registration step: name, address, phone, province, city
 * and area, map coordinates, opening hours, service categories, supported vehicle brands, one
 * front photo and up to three environment photos. onCreate loads the service categories and the
 * first province, city and area lists from bundled SQLite databases, builds two popup wheel
 * pickers and fetches an upload token if the cached one is missing or expired. A taken or picked
 * photo is scaled on a worker thread, then mHandler shows its thumbnail and starts an upload whose
 * returned key is stored for that slot. Province and city wheel changes run their queries on a
 * single-thread executor and post the results to mHandler, which swaps the maps and adapters on
 * the main thread. When checkInput passes, Next starts the third step with every value as an
 * intent extra.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.shop.scj.adapter.ServiceGvAdapter;
import com.torrotor.mobile.shop.scj.app.SCJShopActivityManager;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetUptokenRequest;
import com.torrotor.mobile.shop.scj.model.ServiceBigCategory;
import com.torrotor.mobile.shop.scj.utils.DBUtils;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.PrefUtils;
import com.torrotor.mobile.shop.scj.view.HackyViewPager;
import com.torrotor.mobile.shop.scj.view.MyGridView;
import com.torrotor.mobile.shop.scj.view.WheelView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Most views report clicks to onClick below, which switches on the view id; the two add-photo
 * buttons use AddPhotoClickListener instead, and the full-screen overlay uses its own listeners.
 */
public class RegistStepTwoActivity extends BaseActivity implements
		View.OnClickListener {

	private final static String TAG = "RegistStepTwoActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the four results
	 * apart by these values.
	 */
	private final static int CAMERA_CODE = 60;
	private final static int GALLERY_CODE = 70;
	private final static int REQ_MAP_LOCATION = 600;
	private final static int REQ_PICK = 610;
	/**
	 * File name given to DBUtils.openDatabase together with R.raw.city; the city database is
	 * opened and closed again for every wheel query.
	 */
	private static final String DATABASE_NAME = "city.db";

	/**
	 * Initial opening hours. The time buttons find the wheel positions by matching these strings
	 * against R.array.times, so a value missing from that array leaves the wheel where it was.
	 */
	private static final String DEFAULT_START_TIME = "08:00";
	private static final String DEFAULT_END_TIME = "19:00";

	/**
	 * Message codes for mHandler: a finished photo scale, new city and area lists for a province,
	 * and new area list for a city.
	 */
	private static final int SET_IMAGE = 500;
	private static final int WHEEL_PRO_CHANGE = 200;
	private static final int WHEEL_CITY_CHANGE = 220;

	private ImageView mBackIv;
	private Button mNextBtn;

	private EditText mShopNameEdt;
	private EditText mShopAddressEdt;
	private EditText mShopTelEdt;
	private LinearLayout mMapLocationBtn;
	private TextView mMapLocationTv;
	private Button mStartTimeBtn;
	private Button mEndTimeBtn;
	private LinearLayout mSelectServiceModelLl;
	private TextView mSelectServiceModelTv;
	private TextView mSelectCityTv;
	private LinearLayout mSelectCityLl;

	private RelativeLayout mShopPhotoOneRl;
	private ImageView mShopPhotoOneIv;
	private ImageView mShopPhotoOneDelIv;
	private RelativeLayout mShopPhotoAddRl;
	private ImageView mShopPhotoAddIv;

	private RelativeLayout mEnvironmentPhotoAddRl;
	private ImageView mEnvironmentPhotoAddIv;

	private RelativeLayout mEnvironmentPhotoOneRl;
	private ImageView mEnvironmentPhotoOneIv;
	private ImageView mEnvironmentPhotoOneDelIv;

	private RelativeLayout mEnvironmentPhotoTwoRl;
	private ImageView mEnvironmentPhotoTwoIv;
	private ImageView mEnvironmentPhotoTwoDelIv;

	private RelativeLayout mEnvironmentPhotoThreeRl;
	private ImageView mEnvironmentPhotoThreeIv;
	private ImageView mEnvironmentPhotoThreeDelIv;

	private HackyViewPager mBigPhotoVp;

	private PhotoView mBigImageView;

	private RelativeLayout mBigPhotoRl;

	/**
	 * Set by setAvailableUri once a front photo has been scaled and cleared by deleteShopPhoto;
	 * checkInput requires it to be non-null.
	 */
	private Uri mShopPhotoUri1;

	/**
	 * Environment photo slots are filled in order 1, 2, 3 and deletePhoto shifts later photos
	 * down, so the filled slots always start at 1 with no gap.
	 */
	private Uri mEnvironmentPhotoUri1;
	private Uri mEnvironmentPhotoUri2;
	private Uri mEnvironmentPhotoUri3;

	/**
	 * File URI chosen by AddPhotoClickListener before the camera or gallery is launched; the
	 * worker thread in onActivityResult writes the scaled photo there and records it in a slot.
	 */
	private Uri mPhotoUriTemp;

	/**
	 * Set by AddPhotoClickListener from the tapped button; setAvailableUri and
	 * setAvailablePhotoView read it to choose between the front slot and the environment slots.
	 */
	private boolean isShopPhoto = false;
	private String[] mPhotoWay;
	/**
	 * Path of the file behind mPhotoUriTemp; the SET_IMAGE handler draws the thumbnail from it and
	 * uploads it.
	 */
	private String mtempFilePath;

	/**
	 * Shop coordinates from the map picker. Zero means not chosen: checkInput rejects either being
	 * 0, and the map button only passes a start position when both are set.
	 */
	private double mMaplati = 0;
	private double mMaplong = 0;
	/**
	 * Scroll offset saved before opening the brand picker and restored, then reset to 0, when its
	 * result arrives.
	 */
	private int mSCY = 0;

	/**
	 * Token sent with every upload; taken from the application cache or from a token response.
	 */
	private String mUploadToken = "";
	/**
	 * Keys returned by the upload server, one per slot. An empty or null key means that slot's
	 * file has not been uploaded; the three environment keys are joined with commas for the next
	 * step.
	 */
	private String mShopPhotoKey1;
	private String mEnvironmentPhotoKey1 = "";
	private String mEnvironmentPhotoKey2 = "";
	private String mEnvironmentPhotoKey3 = "";
	/**
	 * Chosen opening hours; after initViews they only ever hold entries of mTime.
	 */
	private String mSrartTime = "";
	private String mEndTime = "";

	/**
	 * Labels for both time wheels; a wheel position is an index into this array.
	 */
	private String[] mTime = null;

	// 时间选择器
	private PopupWindow mTimePopupWindow;
	private WheelView mStartTimeWheel;
	private WheelView mEndTimeWheel;

	// 城市选择器
	private PopupWindow mCityPopupWindow;
	private WheelView mProvinceWheel;// 省
	/**
	 * Makes the first WHEEL_PRO_CHANGE select city position 1; every later one selects position 0.
	 */
	private boolean firstLoad = true;
	private WheelView mCityWheel; // 市
	private WheelView mAreaWheel; // 区
	private AreaAdpter mProAdapter;
	private AreaAdpter mCityAdapter;
	private AreaAdpter mAreaAdapter;
	/**
	 * Ids of the confirmed province, city and area. The initial values choose which cities and
	 * areas init loads, and they are sent unchanged if the picker is never confirmed.
	 */
	private String mProvinceId = "7";
	private String mCityId = "141";
	private String mAreaId = "473";
	/**
	 * Wheel position to province row, keyed 0 to n-1 in query order so a wheel index is also a map
	 * key.
	 */
	private HashMap<Integer, Model> mProvinceMap;
	/** Wheel queries run one at a time in order, so the last change is the one that shows. */
	private static final ExecutorService WHEEL_EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * The city and area maps are replaced whole by mHandler rather than changed in place, so the
	 * confirm button always reads the lists the wheels are showing.
	 */
	private HashMap<Integer, Model> mCityMap;
	private HashMap<Integer, Model> mAreaMap;
	private String mProvince = "辽宁";
	private String mCity = "大连";
	private String mArea = "市辖区";

	/**
	 * Result of the brand picker: how many brands were chosen and their codes. A count of 0 blocks
	 * the Next button.
	 */
	private int mSelectBrandsCount = 0;
	private String mSelectBrandsCDS = "";

	private MyGridView mServiceGv;
	private ScrollView mScrollView;

	/**
	 * Big service categories read from service_v4.db in init and shown by mServiceAdapter.
	 */
	private List<ServiceBigCategory> mSerCategoryList;

	private ServiceGvAdapter mServiceAdapter;

	/**
	 * Phone number and password from the first step, passed on to the third step unchanged.
	 */
	private String mMobileNO;
	private String mPassword;

	private AddPhotoClickListener mAddPhotoListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step_2);

		// Order matters: init fills the lists and adapters that initViews hands to the grid and
		// wheels, and findViews must run before addListeners and initViews touch the views.
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		getUploadToken();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the Back key-down is answered here and returned as true without calling super;
		// every other event, including the Back key-up, goes to the default dispatch.
		boolean dispatchKeyEvent = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			dispatchKeyEvent = super.dispatchKeyEvent(event);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// With the full-screen photo overlay open, Back only closes it; otherwise a confirm
			// dialog decides whether to finish.
			if (mBigPhotoRl.getVisibility() == View.VISIBLE) {
				mBigPhotoRl.setVisibility(View.GONE);
			} else {
				showConfirm(R.string.tips, R.string.regist_close_tips,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								RegistStepTwoActivity.this.finish();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}
		} else {
			dispatchKeyEvent = super.dispatchKeyEvent(event);
		}
		return dispatchKeyEvent;
	}

	@SuppressLint("UseSparseArrays")
	private void init() {

		// Created first because addListeners attaches it to both add-photo buttons.
		mAddPhotoListener = new AddPhotoClickListener();

		mPhotoWay = getResources().getStringArray(R.array.image);

		mTime = getResources().getStringArray(R.array.times);

		// Loads the big service categories with SCOPE 1, highest ORDER_BY first. Each cursor loop
		// calls moveToFirst and stops at isAfterLast, so an empty result leaves the list empty
		// instead of failing.
		SQLiteDatabase dbSer = DBUtils.openDatabase(context,
				"service_v4.db", R.raw.service_v4);
		Cursor cursorSer = dbSer.rawQuery(
				"SELECT BST_CD,BST_NM FROM T_S_BST WHERE SCOPE IN(1) ORDER BY ORDER_BY DESC ",
				null);
		mSerCategoryList = new ArrayList<ServiceBigCategory>();
		cursorSer.moveToFirst();
		while (!cursorSer.isAfterLast()) {
			mSerCategoryList.add(new ServiceBigCategory(cursorSer.getString(0),
					cursorSer.getString(1)));
			cursorSer.moveToNext();
		}
		cursorSer.close();
		dbSer.close();

		// Each map is keyed by wheel position from 0, so a position read from a wheel can be
		// looked up directly.
		mProvinceMap = new HashMap<Integer, Model>();
		mCityMap = new HashMap<Integer, Model>();
		mAreaMap = new HashMap<Integer, Model>();

		SQLiteDatabase db = null;
		Cursor cursor = null;

		// The province query is unfiltered; the city and area queries use the starting mProvinceId
		// and mCityId, so the three wheels begin with a consistent chain.
		db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);

		int position = 0;
		cursor = db.rawQuery(
				"SELECT PRO_ID, PRO FROM T_B_PROVINCE ",
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mProvinceMap.put(position, new Model(cursor.getString(0), cursor
					.getString(1)));
			position++;
			cursor.moveToNext();
		}
		mProAdapter = new AreaAdpter(mProvinceMap);
		cursor.close();

		position = 0;
		// Bound as a query argument, so the id is passed to SQLite as a value, not spliced into
		// the SQL text.
		cursor = db.rawQuery(
				"SELECT CITY_ID, CITY FROM T_B_CITY WHERE PRO_ID = ? ",
				new String[] { mProvinceId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mCityMap.put(position, new Model(cursor.getString(0), cursor
					.getString(1)));
			position++;
			cursor.moveToNext();
		}
		mCityAdapter = new AreaAdpter(mCityMap);
		cursor.close();

		position = 0;
		cursor = db.rawQuery(
				"SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ",
				new String[] { mCityId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mAreaMap.put(position, new Model(cursor.getString(0), cursor
					.getString(1)));
			position++;
			cursor.moveToNext();
		}
		mAreaAdapter = new AreaAdpter(mAreaMap);
		cursor.close();
		db.close();
	}

	private void getExtraData() {
		// Either extra may be absent, in which case the field is null and is forwarded as null to
		// the next step.
		mMobileNO = getIntent().getStringExtra("com.torrotor.mobile.shop.scj.mobileNO");
		mPassword = getIntent().getStringExtra("com.torrotor.mobile.shop.scj.password");
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_regist_step_two_back_iv);
		mNextBtn = (Button) findViewById(R.id.act_regist_step_two_next_btn);

		mShopNameEdt = (EditText) findViewById(R.id.act_regist_step_two_shop_name_edt);
		mShopAddressEdt = (EditText) findViewById(R.id.act_regist_step_two_detail_address_edt);
		mShopTelEdt = (EditText) findViewById(R.id.act_regist_step_two_tel_edt);
		mMapLocationBtn = (LinearLayout) findViewById(R.id.act_regist_step_two_map_location_btn);
		mMapLocationTv = (TextView) findViewById(R.id.act_regist_step_two_map_location_tv);
		mStartTimeBtn = (Button) findViewById(R.id.act_regist_step_two_service_start_time_btn);
		mEndTimeBtn = (Button) findViewById(R.id.act_regist_step_two_service_end_time_btn);

		mSelectServiceModelLl = (LinearLayout) findViewById(R.id.act_regist_step_two_select_vehicle_model_ll);
		mSelectServiceModelTv = (TextView) findViewById(R.id.act_regist_step_two_select_vehicle_model_tv);

		mSelectCityTv = (TextView) findViewById(R.id.act_regist_step_two_select_city_tv);
		mSelectCityLl = (LinearLayout) findViewById(R.id.act_regist_step_two_select_city_ll);

		mShopPhotoOneRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_shop_photo_one_rl);
		mShopPhotoOneIv = (ImageView) findViewById(R.id.act_regist_step_two_shop_photo_one_iv);
		mShopPhotoOneDelIv = (ImageView) findViewById(R.id.act_regist_step_two_shop_photo_one_delete_iv);
		mShopPhotoAddRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_shop_photo_add_rl);
		mShopPhotoAddIv = (ImageView) findViewById(R.id.act_regist_step_two_shop_photo_add_iv);

		mEnvironmentPhotoAddRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_enviroment_photo_add_rl);
		mEnvironmentPhotoAddIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_add_iv);

		mEnvironmentPhotoOneRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_enviroment_photo_one_rl);
		mEnvironmentPhotoOneIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_one_iv);
		mEnvironmentPhotoOneDelIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_one_delete_iv);

		mEnvironmentPhotoTwoRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_enviroment_photo_two_rl);
		mEnvironmentPhotoTwoIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_two_iv);
		mEnvironmentPhotoTwoDelIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_two_delete_iv);

		mEnvironmentPhotoThreeRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_enviroment_photo_three_rl);
		mEnvironmentPhotoThreeIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_three_iv);
		mEnvironmentPhotoThreeDelIv = (ImageView) findViewById(R.id.act_regist_step_two_enviroment_photo_three_delete_iv);

		mBigImageView = (PhotoView) findViewById(R.id.act_regist_step_two_big_photo_iv);
		mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_regist_step_two_big_photo_vp);
		mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_regist_step_two_big_photo_rl);

		mServiceGv = (MyGridView) findViewById(R.id.act_regist_step_two_service_gv);

		mScrollView = (ScrollView) findViewById(R.id.act_regist_step_two_sc);
	}

	private void addListeners() {
		// Any touch on the scroll view hides the keyboard; returning false lets the scroll view
		// still handle the touch and scroll.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput();
				return false;
			}
		});
		mBackIv.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mMapLocationBtn.setOnClickListener(this);
		mStartTimeBtn.setOnClickListener(this);
		mEndTimeBtn.setOnClickListener(this);
		mSelectServiceModelLl.setOnClickListener(this);
		mSelectCityLl.setOnClickListener(this);
		// Both add buttons share one listener, which tells the front photo from an environment
		// photo by the view id.
		mEnvironmentPhotoAddIv.setOnClickListener(mAddPhotoListener);
		mShopPhotoAddIv.setOnClickListener(mAddPhotoListener);
		mShopPhotoOneDelIv.setOnClickListener(this);
		mEnvironmentPhotoOneDelIv.setOnClickListener(this);
		mEnvironmentPhotoTwoDelIv.setOnClickListener(this);
		mEnvironmentPhotoThreeDelIv.setOnClickListener(this);
		mShopPhotoOneIv.setOnClickListener(this);
		mEnvironmentPhotoOneIv.setOnClickListener(this);
		mEnvironmentPhotoTwoIv.setOnClickListener(this);
		mEnvironmentPhotoThreeIv.setOnClickListener(this);
		// Tapping the overlay background or the single big image closes the overlay; the pager
		// pages attach the same behaviour in BigPhotoPagerAdapter.
		mBigPhotoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});
		mBigImageView
				.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
					@Override
					public void onViewTap(View view, float x, float y) {
						mBigPhotoRl.setVisibility(View.GONE);
					}
				});
	}

	private void initViews() {
		// Buttons and fields start from the same defaults, so the time popup can find matching
		// wheel positions when it first opens.
		mSrartTime = DEFAULT_START_TIME;
		mEndTime = DEFAULT_END_TIME;
		mStartTimeBtn.setText(mSrartTime);
		mEndTimeBtn.setText(mEndTime);
		initTimePopup();
		initCityPopup();
		// Must follow init, which built mSerCategoryList; the adapter also keeps the selected
		// codes that checkInput and Next read.
		mServiceAdapter = new ServiceGvAdapter(context, mSerCategoryList);
		mServiceGv.setAdapter(mServiceAdapter);
	}

	private void getUploadToken() {
		// Prefetches a token when the cached one is absent: an expiry of 0, an expiry earlier than
		// now in milliseconds, or an empty token. The handler is built with uploadPhoto false, so
		// a response only stores the token.
		if (((application.getTokenExpire() == 0)
				|| (application.getTokenExpire() < System.currentTimeMillis()) || TextUtils
					.isEmpty(application.getUploadToken()))) {
			GetUptokenRequest getUploadTokenRequest = new GetUptokenRequest(
					new GetUploadTokenResponseHandler("", null, false));
			getUploadTokenRequest.sendResquest();
		}
	}

	@SuppressLint("InflateParams")
	private void initTimePopup() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_wheel_time_new, null);

		mStartTimeWheel = (WheelView) view.findViewById(R.id.wheel_time_start);
		// Each wheel gets its own TimeAdpter, but both read the shared mTime array.
		mStartTimeWheel.setViewAdapter(new TimeAdpter());
		mEndTimeWheel = (WheelView) view.findViewById(R.id.wheel_time_end);
		mEndTimeWheel.setViewAdapter(new TimeAdpter());

		view.findViewById(R.id.time_popup_confirm_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Compares wheel positions, not the labels: end position 3 with start
						// position 3 is rejected, and so is any end before the start. A rejected
						// choice leaves the popup open.
						if (mEndTimeWheel.getCurrentItem() <= mStartTimeWheel
								.getCurrentItem()) {
							showToast("选择的时间无效");
						} else {
							mSrartTime = mTime[mStartTimeWheel
									.getCurrentItem()];
							mEndTime = mTime[mEndTimeWheel.getCurrentItem()];
							mStartTimeBtn.setText(mSrartTime);
							mEndTimeBtn.setText(mEndTime);
							mTimePopupWindow.dismiss();
						}
					}
				});

		view.findViewById(R.id.time_popup_cancel_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mTimePopupWindow.dismiss();
					}
				});
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Full screen width and match-parent height, focusable so the wheels receive touches; the
		// background drawable with setOutsideTouchable lets a touch outside dismiss the popup.
		mTimePopupWindow = new PopupWindow(view, metrics.widthPixels,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources()));
		mTimePopupWindow.setOutsideTouchable(true);
	}

	@SuppressLint("InflateParams")
	private void initCityPopup() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_wheel_city_new, null);

		mProvinceWheel = (WheelView) view.findViewById(R.id.wheel_province);
		mProvinceWheel.setViewAdapter(mProAdapter);
		// Runs wheelPro on WHEEL_EXECUTOR so the database query stays off the UI thread; the
		// single worker runs queued changes in order.
		mProvinceWheel.addChangingListener(new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, final int newValue) {
				// The database query runs off the UI thread. wheelPro posts a message so the
				// maps and adapters are swapped together on the handler's thread.
				WHEEL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						wheelPro(mProvinceMap.get(newValue).modelId);
					}
				});
			}
		});

		mCityWheel = (WheelView) view.findViewById(R.id.wheel_city);
		mCityWheel.setViewAdapter(mCityAdapter);
		mCityWheel.addChangingListener(new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, final int newValue) {
				WHEEL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						// By the time this task runs, mHandler may already have swapped in the
						// cities of another province, where newValue may have no entry; the checks
						// skip the query in that case.
						if (mCityMap != null
								&& mCityMap.get(newValue) != null
								&& mCityMap.get(newValue).modelId != null) {
							wheelCity(mCityMap.get(newValue).modelId);
						}
					}
				});
			}
		});

		// The area wheel has no listener; its position is read only when the picker is confirmed.
		mAreaWheel = (WheelView) view.findViewById(R.id.wheel_area);
		mAreaWheel.setViewAdapter(mAreaAdapter);

		view.findViewById(R.id.pca_popup_confirm_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Copies id and name from each map at the wheels' current positions into
						// the selection fields, and shows them joined as province-city-area.
						mProvinceId = mProvinceMap.get(
								mProvinceWheel.getCurrentItem()).modelId;
						mProvince = mProvinceMap.get(
								mProvinceWheel.getCurrentItem()).modelNm;
						mCityId = mCityMap.get(mCityWheel.getCurrentItem()).modelId;
						mCity = mCityMap.get(mCityWheel.getCurrentItem()).modelNm;
						mAreaId = mAreaMap.get(mAreaWheel.getCurrentItem()).modelId;
						mArea = mAreaMap.get(mAreaWheel.getCurrentItem()).modelNm;
						mSelectCityTv.setText(mProvince + "-" + mCity + "-"
								+ mArea);
						mCityPopupWindow.dismiss();
					}
				});

		view.findViewById(R.id.pca_popup_cancel_tv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mCityPopupWindow.dismiss();
					}
				});
		// Positioned after the province listener is attached. The first WHEEL_PRO_CHANGE that
		// reaches mHandler, whether from this or from a user scroll, selects city position 1
		// through firstLoad.
		mProvinceWheel.setCurrentItem(6);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Built the same way as the time popup: screen width, match-parent height, focusable,
		// dismissed by an outside touch.
		mCityPopupWindow = new PopupWindow(view, metrics.widthPixels,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		mCityPopupWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources()));
		mCityPopupWindow.setOutsideTouchable(true);
	}

	/**
	 * Loads the cities of a province and the areas of its first city into fresh maps. Only when at
	 * least one city exists does it hand them to the handler, which swaps them into the fields and
	 * refreshes both wheels. A province with no cities keeps the previous lists and sends no message.
	 */
	@SuppressLint("UseSparseArrays")
	private void wheelPro(String proId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// The lists are built in local maps on the worker thread, so the fields only change on the
		// handler's thread.
		HashMap<Integer, Model> tempCityMap = new HashMap<Integer, Model>();
		HashMap<Integer, Model> tempAreaMap = new HashMap<Integer, Model>();

		db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);

		int position = 0;
		cursor = db.rawQuery(
				"SELECT CITY_ID, CITY FROM T_B_CITY WHERE PRO_ID = ? ",
				new String[] { proId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tempCityMap.put(position, new Model(cursor.getString(0), cursor
					.getString(1)));
			position++;
			cursor.moveToNext();
		}

		// tempCityMap is never null here; the real test is whether key 0 exists, that is, whether
		// the province has at least one city.
		if (tempCityMap != null && tempCityMap.get(0) != null
				&& tempCityMap.get(0).modelId != null) {
			cursor.close();
			position = 0;
			cursor = db.rawQuery(
					"SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ",
					new String[] { tempCityMap.get(0).modelId });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				tempAreaMap.put(position, new Model(cursor.getString(0), cursor
						.getString(1)));
				position++;
				cursor.moveToNext();
			}
			cursor.close();
			db.close();

			// The pair is ordered {cities, areas}; mHandler unpacks index 0 and index 1 in that
			// order.
			mHandler.obtainMessage(WHEEL_PRO_CHANGE, new Object[] { tempCityMap, tempAreaMap }).sendToTarget();
		} else {
			cursor.close();
			db.close();
		}
	}

	@SuppressLint("UseSparseArrays")
	private void wheelCity(String cityId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		HashMap<Integer, Model> tempAreaMap = new HashMap<Integer, Model>();

		db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);

		int position = 0;
		cursor = db.rawQuery(
				"SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ",
				new String[] { cityId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tempAreaMap.put(position, new Model(cursor.getString(0), cursor
					.getString(1)));
			position++;
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		mHandler.obtainMessage(WHEEL_CITY_CHANGE, tempAreaMap).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {

			if (msg.what == SET_IMAGE) {
				// Skips the update if no target path was set by AddPhotoClickListener.
				if (!TextUtils.isEmpty(RegistStepTwoActivity.this.mtempFilePath)) {
					setAvailablePhotoView(RegistStepTwoActivity.this.mtempFilePath);
				}
			} else if (msg.what == WHEEL_PRO_CHANGE) {
				// Both maps get new adapters, because an AreaAdpter keeps the map it was built
				// with.
				mCityMap = (HashMap<Integer, Model>) ((Object[]) msg.obj)[0];
				mAreaMap = (HashMap<Integer, Model>) ((Object[]) msg.obj)[1];
				mCityAdapter = new AreaAdpter(mCityMap);
				mCityWheel.setViewAdapter(mCityAdapter);
				if (firstLoad) {
					firstLoad = false;
					mCityWheel.setCurrentItem(1);
				} else {
					mCityWheel.setCurrentItem(0);
				}
				mAreaAdapter = new AreaAdpter(mAreaMap);
				mAreaWheel.setViewAdapter(mAreaAdapter);
				// The area wheel is reset to its first entry, matching the list loaded for that
				// city.
				mAreaWheel.setCurrentItem(0);
			} else if (msg.what == WHEEL_CITY_CHANGE) {
				// Only the area wheel changes; the province and city wheels keep their positions.
				mAreaMap = (HashMap<Integer, Model>) msg.obj;
				mAreaAdapter = new AreaAdpter(mAreaMap);
				mAreaWheel.setViewAdapter(mAreaAdapter);
				mAreaWheel.setCurrentItem(0);
			}
		}
	};

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.act_regist_step_two_back_iv:
			// Unlike the hardware Back path, the confirmation here also clears
			// RegistStepThreeActivity's data before finishing.
			showConfirm(R.string.tips, R.string.regist_close_tips,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							RegistStepThreeActivity.clearData();
							RegistStepTwoActivity.this.finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;

		case R.id.act_regist_step_two_next_btn:
			if (checkInput()) {
				// The activity is registered with SCJShopActivityManager before the third step
				// starts.
				SCJShopActivityManager.getManagerInstance().pushActivity(this);
				intent = new Intent(this, RegistStepThreeActivity.class);
				intent.putExtra("mReqMobileNO", mMobileNO);// 手机号
				intent.putExtra("mReqSpName", mShopNameEdt.getText().toString()
						.trim());// 店铺名
				intent.putExtra("mReqProvince", String.valueOf(mProvinceId));// 省份编号
				intent.putExtra("mReqCity", String.valueOf(mCityId));// 城市编号
				intent.putExtra("mReqArea", String.valueOf(mAreaId));// 区域编号
				intent.putExtra("mReqspAdd", mShopAddressEdt.getText()
						.toString().trim());// 详细地址
				// "#.000000" with US symbols always gives six decimals and a dot, whatever the
				// device locale: 121.5 becomes "121.500000" and 0.5 becomes ".500000", since the
				// pattern needs no integer digit.
				DecimalFormat decimalFormat = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US));
				intent.putExtra("mReqLng",
						String.valueOf(decimalFormat.format(mMaplong)));// 经度
				intent.putExtra("mReqLat",
						String.valueOf(decimalFormat.format(mMaplati)));// 纬度
				intent.putExtra("mReqPhone", mShopTelEdt.getText().toString());// 店铺联系电话
				intent.putExtra("mReqStTime", mSrartTime);// 开始时间
				intent.putExtra("mReqEtTime", mEndTime);// 结束时间
				// Brand codes are sent with all spaces removed.
				intent.putExtra("mReqSupportCarBrand", mSelectBrandsCDS.replace(
						" ", ""));
				// Turns the collection's bracketed string form into a plain list: for example [3,
				// 12] becomes 3,12.
				intent.putExtra("mReqSupportBsts", mServiceAdapter
						.getSelectServiceCDs().toString().replace("[", "")
						.replace("]", "").replace(" ", "").trim());// 服务范围
				intent.putExtra("mReqCover", mShopPhotoKey1);// 门头图
				// The three environment keys go to DataUtils.concatString with "," as the
				// separator.
				intent.putExtra("mReqEnvPic", DataUtils.concatString(",",
						mEnvironmentPhotoKey1, mEnvironmentPhotoKey2,
						mEnvironmentPhotoKey3));// 环境图
				// The password from the first step is forwarded as it arrived.
				intent.putExtra("mReqPassword", mPassword);

				startActivity(intent);
			}
			break;

		case R.id.act_regist_step_two_map_location_btn:
			clearEditFocus();
			intent = new Intent(this, SelectMapLocationActivity.class);
			// A start position is only passed when both coordinates are nonzero; otherwise the map
			// picker opens without one.
			if (mMaplati != 0 && mMaplong != 0) {
				intent.putExtra("currentPosition", true);
				intent.putExtra("lat", String.valueOf(mMaplati));
				intent.putExtra("lng", String.valueOf(mMaplong));
			}
			startActivityForResult(intent, REQ_MAP_LOCATION);
			break;

		case R.id.act_regist_step_two_service_start_time_btn:
			// Before the popup opens, each wheel is moved to the label of the current value by
			// linear search; if no label matches, that wheel keeps its last position.
			for (int i = 0; i < mTime.length; i++) {
				if (mTime[i].equals(mSrartTime)) {
					mStartTimeWheel.setCurrentItem(i);
					break;
				}
			}
			for (int i = 0; i < mTime.length; i++) {
				if (mTime[i].equals(mEndTime)) {
					mEndTimeWheel.setCurrentItem(i);
					break;
				}
			}
			mTimePopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			mTimePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			hideSoftInput();
			clearEditFocus();
			break;

		case R.id.act_regist_step_two_service_end_time_btn:
			clearEditFocus();
			hideSoftInput();
			for (int i = 0; i < mTime.length; i++) {
				if (mTime[i].equals(mSrartTime)) {
					mStartTimeWheel.setCurrentItem(i);
					break;
				}
			}
			for (int i = 0; i < mTime.length; i++) {
				if (mTime[i].equals(mEndTime)) {
					mEndTimeWheel.setCurrentItem(i);
					break;
				}
			}
			mTimePopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			mTimePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			break;

		case R.id.act_regist_step_two_select_city_ll:
			clearEditFocus();
			hideSoftInput();
			mCityPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
			// The popup shows whatever the wheels were left at, which may differ from the
			// confirmed selection if the last visit was cancelled.
			mCityPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			break;

		case R.id.act_regist_step_two_select_vehicle_model_ll:
			clearEditFocus();
			intent = new Intent(this, PickServiceVehicleBrandActivity.class);
			// Current brand codes go to the picker as "sb"; the scroll offset is saved so the form
			// can return to the same place.
			intent.putExtra("sb", mSelectBrandsCDS.replace(" ", ""));
			mSCY = mScrollView.getScrollY();
			startActivityForResult(intent, REQ_PICK);
			break;

		case R.id.act_regist_step_two_shop_photo_one_iv:
			// The front photo has a single slot, so it uses the single PhotoView and hides the
			// pager.
			mBigImageView.setImageURI(mShopPhotoUri1);
			mBigPhotoVp.setVisibility(View.GONE);
			mBigImageView.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;

		case R.id.act_regist_step_two_shop_photo_one_delete_iv:
			deleteShopPhoto(1);
			break;

		case R.id.act_regist_step_two_enviroment_photo_one_iv:
			// A new adapter on each tap makes getCount reflect the slots filled now; the current
			// item is the tapped slot, 0, 1 or 2.
			BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vpAdapter);
			mBigPhotoVp.setCurrentItem(0);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;

		case R.id.act_regist_step_two_enviroment_photo_one_delete_iv:
			deletePhoto(1);
			break;

		case R.id.act_regist_step_two_enviroment_photo_two_iv:
			BigPhotoPagerAdapter vp1Adapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vp1Adapter);
			mBigPhotoVp.setCurrentItem(1);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;

		case R.id.act_regist_step_two_enviroment_photo_two_delete_iv:
			deletePhoto(2);
			break;

		case R.id.act_regist_step_two_enviroment_photo_three_iv:
			BigPhotoPagerAdapter vp2Adapter = new BigPhotoPagerAdapter();
			mBigPhotoVp.setAdapter(vp2Adapter);
			mBigPhotoVp.setCurrentItem(2);
			mBigImageView.setVisibility(View.GONE);
			mBigPhotoVp.setVisibility(View.VISIBLE);
			mBigPhotoRl.setVisibility(View.VISIBLE);
			break;

		case R.id.act_regist_step_two_enviroment_photo_three_delete_iv:
			deletePhoto(3);
			break;

		default:
			break;

		}
	}

	private boolean checkInput() {
		// Checks run in a fixed order and only the first failure shows a toast. Environment photos
		// are optional; the front photo must be both added and uploaded.
		boolean check = false;
		if (TextUtils.isEmpty(mShopNameEdt.getText().toString())) {
			showToast("请输入店铺名称");
		} else if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity)
				|| TextUtils.isEmpty(mArea)) {
			showToast("请选择省市区");
		} else if (TextUtils.isEmpty(mShopAddressEdt.getText().toString())) {
			showToast("请输入店铺地址");
		} else if (mMaplati == 0 || mMaplong == 0) {
			showToast("请在地图上选择店铺的位置");
		} else if (TextUtils.isEmpty(mShopTelEdt.getText().toString())) {
			showToast("请输入店铺联系电话");
		} else if (mServiceAdapter.getSelectServiceCDs().size() == 0) {
			showToast("请选择服务范围");
		} else if (mSelectBrandsCount == 0) {
			showToast("请选择服务车型");
		} else if (mShopPhotoUri1 != null && TextUtils.isEmpty(mShopPhotoKey1)) {
			showToast("门头照片未上传成功，请重新上传门头照片");
		} else if (mShopPhotoUri1 == null) {
			showToast("请至少添加一张门头照片");
		} else if (TextUtils.isEmpty(mShopPhotoKey1)) {
			showToast("门头照片未上传成功，请重新上传门头照片");
		} else {
			check = true;
		}
		return check;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the fields keep their previous values.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CODE) {
				// Scales the captured file on a worker thread with 960 by 960 bounds, records its
				// URI in a slot, then posts SET_IMAGE so the views change on the main thread. An
				// exception ends the thread without posting, so no thumbnail appears.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							DataUtils.scaleImage(
									RegistStepTwoActivity.this.mPhotoUriTemp
											.getPath(), null, 960, 960);
							setAvailableUri(RegistStepTwoActivity.this.mPhotoUriTemp);
							mHandler.sendEmptyMessage(SET_IMAGE);
						} catch (Exception e) {
						}
					}
				}).start();
			} else if (requestCode == GALLERY_CODE) {
				// The picked content URI is turned into a file path through the MediaStore DATA
				// column, and the scaled copy is written to mPhotoUriTemp's path.
				final Uri photoUri = data.getData();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							DataUtils.scaleImage(
									getAbsoluteImagePath(photoUri),
									RegistStepTwoActivity.this.mPhotoUriTemp
											.getPath(), 960, 960);
							setAvailableUri(RegistStepTwoActivity.this.mPhotoUriTemp);
							mHandler.sendEmptyMessage(SET_IMAGE);
						} catch (Exception e) {
						}
					}
				}).start();
			} else if (requestCode == REQ_MAP_LOCATION) {
				// The chosen coordinates are read from static fields on SelectMapLocationActivity,
				// not from the result intent.
				mMapLocationTv.setText("店铺坐标：" + SelectMapLocationActivity.mLati
						+ "," + SelectMapLocationActivity.mLong);
				mMaplati = SelectMapLocationActivity.mLati;
				mMaplong = SelectMapLocationActivity.mLong;
			} else if (requestCode == REQ_PICK) {
				// Brand count and codes come from the result extras; the saved scroll position is
				// restored only if one was recorded.
				mSelectBrandsCount = data.getIntExtra("count", 0);
				mSelectBrandsCDS = data.getStringExtra("cds");
				if (mSCY != 0) {
					mScrollView.scrollTo(0, mSCY);
					mSCY = 0;
				}
				mSelectServiceModelTv.setText("已选择" + mSelectBrandsCount
						+ "种车型");
			}
		}
	}

	private void setAvailableUri(Uri mPhotoUriTemp) {
		// Runs on the photo worker thread. Environment photos fill the first empty slot; with all
		// three filled, nothing is recorded.
		if (isShopPhoto) {
			mShopPhotoUri1 = mPhotoUriTemp;
		} else {
			if (mEnvironmentPhotoUri1 == null) {
				mEnvironmentPhotoUri1 = mPhotoUriTemp;
			} else if (mEnvironmentPhotoUri2 == null) {
				mEnvironmentPhotoUri2 = mPhotoUriTemp;
			} else if (mEnvironmentPhotoUri3 == null) {
				mEnvironmentPhotoUri3 = mPhotoUriTemp;
			}
		}
	}

	/**
	 * Fills the same slot order as setAvailableUri, so the visible row and its URI stay aligned.
	 * Each thumbnail is a 120 square crop, and the upload target tells the response which key to
	 * set.
	 */
	private void setAvailablePhotoView(String filePath) {
		if (isShopPhoto) {
			if (mShopPhotoOneRl.getVisibility() == View.GONE) {
				mShopPhotoOneIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mShopPhotoOneRl.setVisibility(View.VISIBLE);
				mShopPhotoAddRl.setVisibility(View.GONE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTOSHOP);
			}
		} else {
			if (mEnvironmentPhotoOneRl.getVisibility() == View.GONE) {
				mEnvironmentPhotoOneIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mEnvironmentPhotoOneRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV1);
			} else if (mEnvironmentPhotoTwoRl.getVisibility() == View.GONE) {
				mEnvironmentPhotoTwoIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mEnvironmentPhotoTwoRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV2);
			} else if (mEnvironmentPhotoThreeRl.getVisibility() == View.GONE) {
				mEnvironmentPhotoThreeIv.setImageBitmap(DataUtils
						.centerSquareScaleBitmap(filePath, 120));
				mEnvironmentPhotoThreeRl.setVisibility(View.VISIBLE);
				getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV3);
				// The third photo fills the last row, so the add button is disabled and its row
				// hidden until a deletion.
				mEnvironmentPhotoAddIv.setEnabled(false);
				mEnvironmentPhotoAddRl.setVisibility(View.GONE);
			}
		}
	}

	private void getUploadToken(String filePath, PhotoItem target) {
		// The reverse of the prefetch test: a cached, unexpired, non-empty token uploads at once;
		// otherwise a token is requested and the handler uploads once it arrives.
		if ((application.getTokenExpire() != 0)
				&& (application.getTokenExpire() >= System.currentTimeMillis())
				&& !TextUtils.isEmpty(application.getUploadToken())) {
			mUploadToken = application.getUploadToken();
			try {
				uploadPhoto(filePath, target);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			GetUptokenRequest getUploadTokenRequest = new GetUptokenRequest(
					new GetUploadTokenResponseHandler(filePath, target, true));
			getUploadTokenRequest.sendResquest();
		}
	}

	private void deleteShopPhoto(int index) {
		// Only index 1 exists for the front photo; any other index does nothing.
		if (index == 1) {
			mShopPhotoOneRl.setVisibility(View.GONE);
			mShopPhotoOneIv.setImageBitmap(null);
			mShopPhotoUri1 = null;
			mShopPhotoKey1 = "";
			mShopPhotoAddRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes one environment photo and moves the later ones forward, re-decoding their thumbnails
	 * from the stored URIs. For photos A, B, C, deleting 1 leaves B in row one, C in row two, row
	 * three hidden, slot 3 empty and the add button shown again.
	 */
	private void deletePhoto(int index) {
		if (index == 1) {
			if (mEnvironmentPhotoUri2 == null) {
				// Only one photo: its row is hidden and its slot cleared.
				mEnvironmentPhotoOneRl.setVisibility(View.GONE);
				mEnvironmentPhotoOneIv.setImageBitmap(null);
				mEnvironmentPhotoUri1 = null;
				mEnvironmentPhotoKey1 = "";
			} else {
				if (mEnvironmentPhotoUri3 == null) {
					try {
						mEnvironmentPhotoOneIv
								.setImageBitmap(DataUtils
										.centerSquareScaleBitmap(
												MediaStore.Images.Media
														.getBitmap(
																getContentResolver(),
																mEnvironmentPhotoUri2),
												120));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Two photos: B moves into row one and slot 1, and row two is hidden.
					mEnvironmentPhotoTwoRl.setVisibility(View.GONE);
					mEnvironmentPhotoTwoIv.setImageBitmap(null);
					mEnvironmentPhotoUri1 = mEnvironmentPhotoUri2;
					mEnvironmentPhotoKey1 = mEnvironmentPhotoKey2;
					mEnvironmentPhotoUri2 = null;
					mEnvironmentPhotoKey2 = "";
				} else {
					try {
						mEnvironmentPhotoOneIv
								.setImageBitmap(DataUtils
										.centerSquareScaleBitmap(
												MediaStore.Images.Media
														.getBitmap(
																getContentResolver(),
																mEnvironmentPhotoUri2),
												120));
						mEnvironmentPhotoTwoIv
								.setImageBitmap(DataUtils
										.centerSquareScaleBitmap(
												MediaStore.Images.Media
														.getBitmap(
																getContentResolver(),
																mEnvironmentPhotoUri3),
												120));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mEnvironmentPhotoThreeRl.setVisibility(View.GONE);
					mEnvironmentPhotoThreeIv.setImageBitmap(null);
					mEnvironmentPhotoUri1 = mEnvironmentPhotoUri2;
					mEnvironmentPhotoKey1 = mEnvironmentPhotoKey2;
					mEnvironmentPhotoUri2 = null;
					mEnvironmentPhotoKey2 = "";
					mEnvironmentPhotoUri2 = mEnvironmentPhotoUri3;
					mEnvironmentPhotoKey2 = mEnvironmentPhotoKey3;
					mEnvironmentPhotoUri3 = null;
					mEnvironmentPhotoKey3 = "";
					mEnvironmentPhotoAddIv.setEnabled(true);
					mEnvironmentPhotoAddRl.setVisibility(View.VISIBLE);
				}
			}
		} else if (index == 2) {
			// With no third photo, row two is simply cleared; with one, C moves into row two and
			// row three is hidden.
			if (mEnvironmentPhotoUri3 == null) {
				mEnvironmentPhotoTwoRl.setVisibility(View.GONE);
				mEnvironmentPhotoTwoIv.setImageBitmap(null);
				mEnvironmentPhotoUri2 = null;
				mEnvironmentPhotoKey2 = "";
			} else {
				try {
					mEnvironmentPhotoTwoIv.setImageBitmap(DataUtils
							.centerSquareScaleBitmap(MediaStore.Images.Media
									.getBitmap(getContentResolver(),
											mEnvironmentPhotoUri3), 120));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mEnvironmentPhotoThreeRl.setVisibility(View.GONE);
				mEnvironmentPhotoThreeIv.setImageBitmap(null);
				mEnvironmentPhotoUri2 = mEnvironmentPhotoUri3;
				mEnvironmentPhotoKey2 = mEnvironmentPhotoKey3;
				mEnvironmentPhotoUri3 = null;
				mEnvironmentPhotoKey3 = "";
				mEnvironmentPhotoAddIv.setEnabled(true);
				mEnvironmentPhotoAddRl.setVisibility(View.VISIBLE);
			}
		} else if (index == 3) {
			// The last slot has nothing after it, so it is cleared and the add button comes back.
			mEnvironmentPhotoThreeRl.setVisibility(View.GONE);
			mEnvironmentPhotoThreeIv.setImageBitmap(null);
			mEnvironmentPhotoUri3 = null;
			mEnvironmentPhotoKey3 = "";
			mEnvironmentPhotoAddIv.setEnabled(true);
			mEnvironmentPhotoAddRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the names of a position-keyed map. Each getItem inflates a new row without reusing
	 * convertView, and an empty name leaves the layout's own text.
	 */
	class AreaAdpter extends AbstractWheelAdapter {
		private HashMap<Integer, Model> contentMap;

		protected AreaAdpter(HashMap<Integer, Model> map) {
			contentMap = map;
		}

		@Override
		public int getItemsCount() {
			// A null map counts as an empty wheel.
			return contentMap == null ? 0 : contentMap.size();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(RegistStepTwoActivity.this)
					.inflate(R.layout.item_wheel_pca, null);
			viewHolder.mTitleTv = (TextView) view
					.findViewById(R.id.item_area_name_tv);
			if (!TextUtils.isEmpty(contentMap.get(index).modelNm)) {
				viewHolder.mTitleTv.setText(contentMap.get(index).modelNm);
			}
			return view;
		}

		class ViewHolder {
			TextView mTitleTv;
		}
	}

	/**
	 * Shows the mTime labels by index; the map constructor ignores its argument.
	 */
	class TimeAdpter extends AbstractWheelAdapter {
		public TimeAdpter() {
		}

		protected TimeAdpter(HashMap<Integer, Model> map) {
		}

		@Override
		public int getItemsCount() {
			return mTime == null ? 0 : mTime.length;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(RegistStepTwoActivity.this)
					.inflate(R.layout.item_wheel_time, null);
			viewHolder.mTitleTv = (TextView) view
					.findViewById(R.id.item_area_name_tv);
			if (!TextUtils.isEmpty(mTime[index])) {
				viewHolder.mTitleTv.setText(mTime[index]);
			}
			return view;
		}

		class ViewHolder {
			TextView mTitleTv;
		}
	}

	/**
	 * Handles a token response and, when uploadPhoto is true, goes on to upload the file it was
	 * given to the given slot.
	 */
	private class GetUploadTokenResponseHandler extends
			MyJsonHttpResponseHandler {
		private String filePath;
		private PhotoItem target;
		private boolean uploadPhoto;

		public GetUploadTokenResponseHandler(String filePath, PhotoItem target,
				boolean uploadPhoto) {
			this.filePath = filePath;
			this.target = target;
			this.uploadPhoto = uploadPhoto;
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
				mUploadToken = response.getString("uptoken");
				// The expiry string is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone
				// and stored as epoch milliseconds under "expire", next to the token under
				// "upload_token".
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				long expire = sdf.parse(response.getString("expires"))
						.getTime();
				PrefUtils.writeString(RegistStepTwoActivity.this.application,
						"upload_token", mUploadToken);
				PrefUtils.writeLong(RegistStepTwoActivity.this.application,
						"expire", expire);
				if (uploadPhoto) {
					uploadPhoto(filePath, target);
				}
			} catch (JSONException e) {
				// A malformed response leaves the token unstored and no upload starts.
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
			// Once the page has stopped, the failure is ignored.
			if (isPageStop)
				return;
			super.onFailure(statusCode, headers, throwable, errorResponse);
			dissProgress();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			dissProgress();
		}

		/**
		 * Overridden with an empty body, so the parent's onFinish does not run.
		 */
		@Override
		public void onFinish() {
		}
	}

	private class AddPhotoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Records which kind of photo is being added before the source dialog opens; the
			// result callbacks read it later.
			if (view.getId() == R.id.act_regist_step_two_shop_photo_add_iv) {
				isShopPhoto = true;
			} else {
				isShopPhoto = false;
			}
			new AlertDialog.Builder(context).setItems(mPhotoWay,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface, int which) {
							// Item 0 launches the camera, any other item the gallery. Both first
							// pick a new file in the external directory and store its path and
							// URI, which later steps read.
							if (which == 0) {
								String fileNameString = DataUtils.getPhotoName();
								mtempFilePath = DataUtils.getExternalDirectory(
										context) + fileNameString;
								File file = new File(mtempFilePath);
								mPhotoUriTemp = Uri.fromFile(file);
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										mPhotoUriTemp);
								startActivityForResult(intent, CAMERA_CODE);
							} else {
								String fileNameString = DataUtils.getPhotoName();
								mtempFilePath = DataUtils.getExternalDirectory(
										context) + fileNameString;

								// Built from the same path, so both branches leave mPhotoUriTemp
								// as a file URI for the scaled copy.
								mPhotoUriTemp = Uri.parse("file://"
										+ mtempFilePath);
								Intent intent = new Intent(
										Intent.ACTION_PICK, null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent, GALLERY_CODE);
							}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	protected String getAbsoluteImagePath(Uri uri) {
		// Reads the DATA column of the first row, the file path MediaStore holds for the picked
		// image.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String resultString = cursor.getString(column_index);
		cursor.close();
		return resultString;
	}

	private void uploadPhoto(final String filePath, final PhotoItem target)
			throws FileNotFoundException {
		File photoFile = new File(filePath);
		// A missing file sends nothing and reports nothing.
		if (photoFile.exists()) {
			RequestParams params = new RequestParams();
			params.put("token", mUploadToken);
			params.put("file", photoFile);
			AsyncHttpClient client = new AsyncHttpClient();
			// The upload address comes from preferences under "upload", falling back to
			// ConstantsUrl.UPLOAD_URL; the request carries the token and the file.
			client.post(PrefUtils.getString(application, "upload", ConstantsUrl.UPLOAD_URL), params,
					new MyJsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							showProgress(getResources().getString(
									R.string.loading));
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								String mResponseKey = response
										.getString("key");
								// target chooses the key field, so a response arriving after other
								// photos were added still lands in its own slot.
								switch (target) {
								case PHOTOSHOP:
									mShopPhotoKey1 = mResponseKey;
									break;
								case PHOTO_ENV1:
									mEnvironmentPhotoKey1 = mResponseKey;
									break;
								case PHOTO_ENV2:
									mEnvironmentPhotoKey2 = mResponseKey;
									break;
								case PHOTO_ENV3:
									mEnvironmentPhotoKey3 = mResponseKey;
									break;
								default:
									break;
								}
							} catch (JSONException e) {
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							// Ignored once the page has stopped or when there is no error body;
							// otherwise the user either retries the same upload or removes that
							// photo.
							if (isPageStop)
								return;
							if (null == errorResponse) {
								return;
							}
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							showConfirm(context, R.string.tips,
									R.string.upload_failure_tips,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											try {
												uploadPhoto(filePath, target);
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											switch (target) {
											case PHOTOSHOP:
												deleteShopPhoto(1);
												break;
											case PHOTO_ENV1:
												deletePhoto(1);
												break;
											case PHOTO_ENV2:
												deletePhoto(2);
												break;
											case PHOTO_ENV3:
												deletePhoto(3);
												break;
											default:
												break;
											}
										}
									});
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							// A plain-text failure always offers the same retry-or-remove choice.
							showConfirm(context, R.string.tips,
									R.string.upload_failure_tips,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											try {
												uploadPhoto(filePath, target);
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											switch (target) {
											case PHOTOSHOP:
												deleteShopPhoto(1);
												break;
											case PHOTO_ENV1:
												deletePhoto(1);
												break;
											case PHOTO_ENV2:
												deletePhoto(2);
												break;
											case PHOTO_ENV3:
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
							super.onFinish();
							// Runs after success or failure, so the progress shown in onStart is
							// always dismissed.
							dissProgress();
						}
					});
		}
	}

	private class BigPhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Counts up to the highest filled slot by key or URI: with slots 1 and 2 filled, 2
			// pages.
			if (!TextUtils.isEmpty(mEnvironmentPhotoKey3)
					|| mEnvironmentPhotoUri3 != null) {
				return 3;
			} else if (!TextUtils.isEmpty(mEnvironmentPhotoKey2)
					|| mEnvironmentPhotoUri2 != null) {
				return 2;
			} else if (!TextUtils.isEmpty(mEnvironmentPhotoKey1)
					|| mEnvironmentPhotoUri1 != null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public View instantiateItem(final ViewGroup container, int position) {
			// Each page is a new full-size PhotoView for its slot; tapping it closes the overlay.
			PhotoView photoView = new PhotoView(container.getContext());
			if (position == 0) {
				if (mEnvironmentPhotoUri1 != null) {
					photoView.setImageURI(mEnvironmentPhotoUri1);
				}
				container.addView(photoView, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			} else if (position == 1) {
				if (mEnvironmentPhotoUri2 != null) {
					photoView.setImageURI(mEnvironmentPhotoUri2);
				}
				container.addView(photoView, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			} else if (position == 2) {
				if (mEnvironmentPhotoUri3 != null) {
					photoView.setImageURI(mEnvironmentPhotoUri3);
				}
				container.addView(photoView, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			photoView
					.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
						@Override
						public void onViewTap(View view, float x, float y) {
							mBigPhotoRl.setVisibility(View.GONE);
						}
					});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity decides the match.
			return view == object;
		}
	}

	/**
	 * Clears focus from the three text fields so none keeps the keyboard or cursor when a picker
	 * opens.
	 */
	private void clearEditFocus() {
		mShopNameEdt.clearFocus();
		mShopAddressEdt.clearFocus();
		mShopTelEdt.clearFocus();
	}

	/**
	 * One database row: id sent to the server and name shown on the wheel.
	 */
	private class Model {
		private String modelId;
		private String modelNm;

		public Model(String id, String name) {
			modelId = id;
			modelNm = name;
		}
	}

	/**
	 * Names the upload slot of a photo so the upload callbacks set the right key and delete the
	 * right slot.
	 */
	private enum PhotoItem {
		PHOTOSHOP, PHOTO_ENV1, PHOTO_ENV2, PHOTO_ENV3;
	}
}
