/*
 * Edits a shop's profile: the current record is fetched from the server, shown in a form (map
 * position, hours, service categories, vehicle brands, region, photos and text fields) and sent
 * back after local checks and a confirmation. Region and service lists come from bundled SQLite
 * databases, the region lists as position-keyed maps behind three wheel pickers. Database reads,
 * image scaling and region lookup run off the UI thread and pass results to mHandler for the view
 * work. New photos fill the first free slot, and uploads made with a cached or fresh token return
 * the keys the save sends.
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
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
import com.torrotor.mobile.shop.scj.app.SCJShopApplication;
import com.torrotor.mobile.shop.scj.common.ConstantsUrl;
import com.torrotor.mobile.shop.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.shop.scj.http.request.account.GetUptokenRequest;
import com.torrotor.mobile.shop.scj.http.request.core.GetShopInfoRequest;
import com.torrotor.mobile.shop.scj.http.request.core.UpdateShopInfoRequest;
import com.torrotor.mobile.shop.scj.model.ServiceBigCategory;
import com.torrotor.mobile.shop.scj.utils.DBUtils;
import com.torrotor.mobile.shop.scj.utils.DataUtils;
import com.torrotor.mobile.shop.scj.utils.DiskLruCache;
import com.torrotor.mobile.shop.scj.utils.ImageFetcher;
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
import java.util.Iterator;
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
 * 店铺信息修改页面
 */
public class ShopInfoActivity extends BaseActivity implements View.OnClickListener {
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
    private RelativeLayout mShopPhotoOneRl;
    private RelativeLayout mShopPhotoTwoRl;
    private RelativeLayout mShopPhotoThreeRl;
    private ImageView mShopPhotoOneIv;
    private ImageView mShopPhotoOneDelIv;
    private ImageView mShopPhotoTwoIv;
    private ImageView mShopPhotoTwoDelIv;
    private ImageView mShopPhotoThreeIv;
    private ImageView mShopPhotoThreeDelIv;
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
    private PhotoView mBigImageView;
    private RelativeLayout mBigPhotoRl;
    private HackyViewPager mBigPhotoVp;

    /**
     * Set by AddPhotoClickListener before the camera or gallery opens, and read later by
     * setAvailableUri and setAvailablePhotoView to send the returned image to the shop-front slots
     * (true) or the environment slots (false).
     */
    private boolean isShopPhoto = false;
    private String[] mPhotoWay;
    /**
     * Absolute path of the file the next camera or gallery image ends up in; the SET_IMAGE message
     * carries no data and reads this path to build the thumbnail and to upload that file.
     */
    private String mtempFilePath;
    /**
     * Request codes that onActivityResult branches on, one per screen this activity starts for a
     * result.
     */
    private static final int REQ_MAP_LOCATION = 600;
    private static final int CAMERA_CODE = 60;
    private static final int GALLERY_CODE = 70;
    /**
     * Message what-values handled by mHandler: SET_IMAGE after a photo is scaled, WHEEL_PRO_CHANGE
     * and WHEEL_CITY_CHANGE after a wheel query, SET_CITY after the region names are looked up;
     * GET_SHOP_INFO is declared further down.
     */
    private static final int SET_IMAGE = 500;
    private static final int WHEEL_PRO_CHANGE = 200;
    private static final int WHEEL_CITY_CHANGE = 220;
    private static final int SET_CITY = 630;
    /**
     * File Uri for the image being added: the camera writes to it directly, the gallery branch
     * writes a scaled copy to its path, and setAvailableUri then stores it in a slot.
     */
    private Uri mPhotoUriTemp;
    /**
     * Token sent with each upload; filled either from the application's cached token or from a
     * fresh GetUptokenRequest response.
     */
    private String mUploadToken = "";
    /**
     * Keys from the upload service or from the server record; an empty string marks a free slot,
     * and deletePhoto, setAvailableUri and BigPhotoPagerAdapter test emptiness rather than null.
     */
    private String mShopPhotoKey1 = ""; // 店铺门头照
    private String mEnvironmentPhotoKey1 = ""; // 店铺环境图1
    private String mEnvironmentPhotoKey2 = ""; // 店铺环境图2
    private String mEnvironmentPhotoKey3 = ""; // 店铺环境图3
    /**
     * Local file Uris for images added in this session; a slot filled only from the server keeps a
     * null Uri, and its thumbnail and big view then load by key instead.
     */
    private Uri mShopPhotoUri1; // 店铺门头照
    private Uri mEnvironmentPhotoUri1; // 店铺环境图1
    private Uri mEnvironmentPhotoUri2; // 店铺环境图2
    private Uri mEnvironmentPhotoUri3; // 店铺环境图3
    /**
     * Two fetchers with different target sizes: the big one for the full-screen viewer, the small
     * one for thumbnails; both are sized in init from the app density.
     */
    private ImageFetcher mImageFetcher;
    private ImageFetcher mImageFetcherBig;
    private Uri mShopPhotoUri2;
    private Uri mShopPhotoUri3;
    
    private final static String DEFAULT_START_TIME = "08:00";
    private final static String DEFAULT_END_TIME = "19:00";
    /**
     * Current opening and closing times; they must be entries of mTime for the time wheels to find
     * their index when the picker opens, and they are sent as they are on save.
     */
    private String mSrartTime="";
    private String mEndTime="";
    /**
     * Time labels from R.array.times; a time wheel index is an index into this array, and the
     * picker accepts a pair only when the end index is greater than the start index.
     */
    private String[] mTime = null;
    private MyGridView mServiceGv;

    private WheelView mCityWheel;
    private WheelView mProvinceWheel;
    private WheelView mAreaWheel;
    /**
     * Region lists keyed by wheel position 0..n-1, each entry holding the database id and the
     * display name; a wheel's current item is used directly as the map key.
     */
    private HashMap<Integer, Model> mProvinceMap;
    /** Wheel queries run one at a time in order, so the last change is the one that shows. */
    private static final ExecutorService WHEEL_EXECUTOR = Executors.newSingleThreadExecutor();
    private HashMap<Integer, Model> mCityMap;
    private HashMap<Integer, Model> mAreaMap;
    /**
     * Adapters wrapping the maps; the handler replaces a map and its adapter in one step, so a
     * wheel never indexes a map other than the one it displays.
     */
    private AreaAdpter mProAdapter;
    private AreaAdpter mCityAdapter;
    private AreaAdpter mAreaAdapter;
    /**
     * Region ids sent on save; their starting values decide which city and area lists init loads,
     * and they are overwritten by queryPCAName with the server's values or by the city popup's
     * confirm button.
     */
    private String mProvinceId="7";
    private String mCityId = "141";
    private String mAreaId = "473";
    /**
     * Region names; checkInput requires all three to be non-empty, and they are set only by
     * queryPCAName or the popup's confirm button.
     */
    private String mProvince="";
    private String mCity="";
    private String mArea="";
    /**
     * Bundled database opened through DBUtils with R.raw.city on every region query; each reader
     * opens and closes its own handle.
     */
    private static final String DATABASE_NAME = "city.db";
    private static final String TAG = "RegistStepTwoActivity";

    private PopupWindow mCityPopupWindow;
    private AddPhotoClickListener mAddPhotoListener;
    private ScrollView mSc;
    /**
     * Scroll offset saved before the brand picker opens and reapplied in onActivityResult; 0 means
     * nothing to restore.
     */
    private int mSCY=0;
    private static final int REQ_PICK = 610;
    
    /**
     * Values from the last GetShopInfoRequest response, held as text until the GET_SHOP_INFO
     * message copies them into the form; tmpLng and tmpLat also tell the map button whether the
     * server had a position.
     */
    private String tmpEnvPic;
    private String tmpCover;
    private String tmpPhone;
    private String tmpProvinceId;
    private String tmpCityId;
    private String tmpAreaId;
    private String tmpAddr;
    private String tmpLng;
    private String tmpLat;
    /**
     * Shop coordinates in degrees; 0 in either one is what checkInput treats as not yet chosen.
     */
    private double mMaplong;
    private double mMaplati;
    private String tmpSupportCarBrand;
    private String tmpSupportBsts;
    private String tmpStTime;
    private String tmpEtTime;
    private String tempSpNm;
    /**
     * Count and comma-separated codes of the chosen vehicle brands, set from the server record or
     * from the brand picker's result; the codes are also passed back into the picker under the
     * extra sb.
     */
    private int mSelectBrandsCount=0;
    private String mSelectBrandsCDs="";
    /**
     * Region names found by queryPCAName on its worker thread and shown by the SET_CITY message on
     * the UI thread.
     */
    private String tmpProvinceName;
    private String tmpCityName;
    private String tmpAreaName;
    /**
     * Names the slot an upload belongs to, so the upload callbacks know which key field to fill
     * and which slot to delete when the user cancels after a failure.
     */
    private enum PhotoItem {
        PHOTOSHOP, PHOTO_ENV1, PHOTO_ENV2, PHOTO_ENV3;
    }

    private static final int GET_SHOP_INFO = 620;
    /**
     * isEdit flag from the server; 1 makes GET_SHOP_INFO show the act_shop_info_ll section, and
     * any other value leaves it as the layout sets it.
     */
    private int tmpIsEdit;

    private PopupWindow mTimePopupWindow;

    /**
     * Time pickers inside mTimePopupWindow, both backed by TimeAdpter over mTime.
     */
    private WheelView mStartTimeWheel;
    private WheelView mEndTimeWheel;
    /**
     * The order matters: init builds the lists and adapters that initViews hands to the popups and
     * the grid, findViews must run before addListeners and initViews touch the views, and
     * excuteTask starts the network load last so its callbacks find every view ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_info);
        init();
        getExtraData();
        findViews();
        addListeners();
        initViews();
        excuteTask();
    }
    /**
     * A back press first closes the full-screen photo overlay when it is open, and reaches the
     * default handling only when the overlay is hidden. Only ACTION_DOWN is consumed; the matching
     * key-up still goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isConsumed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if( mBigPhotoRl.getVisibility() == View.VISIBLE) {
                mBigPhotoRl.setVisibility(View.GONE);
                isConsumed = true;
            }
            
        }
        return isConsumed ? isConsumed : super.dispatchKeyEvent(event);
    }
    /**
     * Loads the data the pickers need before any view exists. Fetcher sizes are dp times
     * appDensity, so at density 2 the viewer asks for 720 by 1280 pixels and thumbnails for 160 by
     * 160. Service categories with SCOPE 1 come in descending ORDER_BY order for the grid. The
     * city list is read for the starting mProvinceId and the area list for the starting mCityId,
     * so the three wheels start consistent with each other.
     */
    @SuppressLint("UseSparseArrays")
    private void init() {
        mImageFetcherBig = new ImageFetcher(context, (int) (360 * SCJShopApplication.appDensity), (int) (640 * SCJShopApplication.appDensity));
        mImageFetcher = new ImageFetcher(context, (int) (80 * SCJShopApplication.appDensity), (int) (80 * SCJShopApplication.appDensity));
        
        SQLiteDatabase dbSer = DBUtils.openDatabase(context, "service_v4.db", R.raw.service_v4);
        Cursor cursorSer = dbSer.rawQuery("SELECT BST_CD,BST_NM FROM T_S_BST WHERE SCOPE IN(1) ORDER BY ORDER_BY DESC ", null);
        mSerCategoryList = new ArrayList<ServiceBigCategory>();
        cursorSer.moveToFirst();
        while (!cursorSer.isAfterLast()) {
            mSerCategoryList.add(new ServiceBigCategory(cursorSer.getString(0), cursorSer.getString(1)));
            cursorSer.moveToNext();
        }
        cursorSer.close();
        dbSer.close();
        
        mProvinceMap = new HashMap<Integer, ShopInfoActivity.Model>();
        mCityMap = new HashMap<Integer, ShopInfoActivity.Model>();
        mAreaMap = new HashMap<Integer, ShopInfoActivity.Model>();
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);
        Cursor cursor = db.rawQuery("SELECT PRO_ID, PRO FROM T_B_PROVINCE ", null);
        // Positions start at 0 and follow cursor order, which is the order the wheel displays.
        int position = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mProvinceMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
            position++;
            cursor.moveToNext();
        }
        mProAdapter = new AreaAdpter(mProvinceMap);

        cursor = db.rawQuery("SELECT CITY_ID, CITY FROM T_B_CITY WHERE PRO_ID = ? ", new String[] { mProvinceId });
        position = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mCityMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
            position++;
            cursor.moveToNext();
        }
        mCityAdapter = new AreaAdpter(mCityMap);
         // 区
        cursor = db.rawQuery("SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ", new String[] { mCityId });
        position = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mAreaMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
            position++;
            cursor.moveToNext();
        }
        mAreaAdapter = new AreaAdpter(mAreaMap);
        cursor.close();
        db.close();

        // mAddPhotoListener must exist before addListeners runs, and mPhotoWay and mTime before
        // the photo dialog and the time wheels read them.
        mAddPhotoListener = new AddPhotoClickListener();
        mPhotoWay = getResources().getStringArray(R.array.image);
        mTime = getResources().getStringArray(R.array.times);
    }

    @SuppressLint("UseSparseArrays")
    private void wheelPro(String proId) {
        // Results go into new maps that the handler assigns to mCityMap and mAreaMap once complete.
        // If the province has no cities, nothing is assigned and no message is sent, so the wheels
        // keep their previous lists.
        HashMap<Integer, Model> tempCityMap = new HashMap<Integer, Model>();
        HashMap<Integer, Model> tempAreaMap = new HashMap<Integer, Model>();
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);
        Cursor cursor = db.rawQuery("SELECT CITY_ID, CITY FROM T_B_CITY WHERE PRO_ID = ? ", new String[] { proId });
        int position = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tempCityMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
            position++;
            cursor.moveToNext();
        }

        // Areas are loaded for the first city only, because WHEEL_PRO_CHANGE puts the city wheel
        // back on item 0; no entry at position 0 means the province has no cities.
        if (tempCityMap == null || tempCityMap.get(0) == null || tempCityMap.get(0).modelId == null) {
            cursor.close();
            db.close();
        } else {
            cursor = db.rawQuery("SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ", new String[] { tempCityMap.get(0).modelId });
            position = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tempAreaMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
                position++;
                cursor.moveToNext();
            }

            cursor.close();
            db.close();
            // Both maps travel in one Object array, so the handler installs the two lists in a
            // single UI-thread step.
            mHandler.obtainMessage(WHEEL_PRO_CHANGE, new Object[] { tempCityMap, tempAreaMap }).sendToTarget();
        }
    }
    /**
     * Runs on WHEEL_EXECUTOR after a city wheel change, loads that city's areas into a new map and
     * posts it; the handler swaps the area map and adapter but leaves the area wheel's current
     * item where it was.
     */
    @SuppressLint("UseSparseArrays")
    private void wheelCity(String CityId) {
        HashMap<Integer, Model> tempAreaMap = new HashMap<Integer, Model>();
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);
        Cursor cursor = db.rawQuery("SELECT AREA_ID, AREA FROM T_B_AREA WHERE CITY_ID = ? ", new String[] { CityId });
        int position = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tempAreaMap.put(position, new Model(cursor.getString(0), cursor.getString(1)));
            position++;
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        mHandler.obtainMessage(WHEEL_CITY_CHANGE, tempAreaMap).sendToTarget();
    }
    /**
     * Created during activity construction on the main thread, so it runs on the main looper;
     * every worker-thread result touches views or the wheel maps only through here. SET_IMAGE
     * attaches the just-scaled photo, the wheel messages swap in new region maps, GET_SHOP_INFO
     * copies the server record into the form and SET_CITY shows the looked-up region names.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what == SET_IMAGE) {
                // mtempFilePath is set only once the user picks camera or gallery, so an empty
                // path means there is no image to attach.
                if (!TextUtils.isEmpty(mtempFilePath)) {
                    setAvailablePhotoView(mtempFilePath);
                }
            } else if (msg.what == WHEEL_PRO_CHANGE) {
                // Map and adapter are replaced before setCurrentItem(0), so the wheel never reads
                // an index from the old list against the new one.
                mCityMap = (HashMap<Integer, Model>) ((Object[]) msg.obj)[0];
                mAreaMap = (HashMap<Integer, Model>) ((Object[]) msg.obj)[1];
                mCityAdapter=new AreaAdpter(mCityMap);
                mCityWheel.setViewAdapter(mCityAdapter);
                mCityWheel.setCurrentItem(0);
                mAreaAdapter=new AreaAdpter(mAreaMap);
                mAreaWheel.setViewAdapter(mAreaAdapter);
                mAreaWheel.setCurrentItem(0);
            } else if (msg.what == WHEEL_CITY_CHANGE) {
                 mAreaMap = (HashMap<Integer, Model>) msg.obj;
                 mAreaAdapter = new AreaAdpter(mAreaMap);
                mAreaWheel.setViewAdapter(mAreaAdapter);
            } else if (msg.what == GET_SHOP_INFO) {
                if(tmpIsEdit==1){
                    findViewById(R.id.act_shop_info_ll).setVisibility(View.VISIBLE);
                }
                mShopNameEdt.setText(tempSpNm);
                mShopAddressEdt.setText(tmpAddr);
                // tmpLng and tmpLat arrive as text and must parse as decimal numbers, for example
                // "113.5"; the label shows latitude first, then longitude.
                mMaplong = Double.parseDouble(tmpLng);
                mMaplati = Double.parseDouble(tmpLat);
                mMapLocationTv.setText("店铺坐标："+mMaplati+","+mMaplong);
                mShopTelEdt.setText(tmpPhone);
                mStartTimeBtn.setText(tmpStTime);
                mEndTimeBtn.setText(tmpEtTime);
                
                mSrartTime=tmpStTime;
                mEndTime=tmpEtTime;
                // Each comma-separated code is marked selected in the grid adapter; for "1,3" the
                // codes "1" and "3" are added, then the grid is redrawn once.
                if(!TextUtils.isEmpty(tmpSupportBsts)){
                    String[] bst = tmpSupportBsts.split(",");
                        for(int i=0;i<bst.length;i++){
                            mServiceAdapter.addSelectServiceCDs(bst[i]);
                        }
                        mServiceAdapter.notifyDataSetChanged();
                }

                // The brand count is the number of comma-separated parts, so "a,b,c" shows 3; the
                // same string is kept in mSelectBrandsCDs for the next save or picker launch.
                if (!TextUtils.isEmpty(tmpSupportCarBrand)) {
                    int spl = tmpSupportCarBrand.split(",").length;

                    mSelectServiceModelTv.setText("您已选择" + spl + "种车型");
                    mSelectBrandsCount = spl;
                    mSelectBrandsCDs = tmpSupportCarBrand;
                }
                // The cover key becomes the first shop-front photo, so a saved shop passes the
                // at-least-one-photo check without a new upload; the thumbnail loads from picHost
                // plus key with a 120 by 120 imageView2 query and is cached under key plus _sm.
                mShopPhotoKey1=tmpCover;
                mImageFetcher.loadImage(application.getShopUser().getPicHost() + tmpCover
                        + "?imageView2/1/w/120/h/120", tmpCover + "_sm", mShopPhotoOneIv);

                // envPic holds comma-separated keys; an empty string keeps the count at 0 even
                // though splitting it yields one empty part. A count above 3 matches no branch, so
                // no environment photo is shown.
                String[] envPics = tmpEnvPic.split(",");
                int envPhoCount = 0;

                if (!TextUtils.isEmpty(tmpEnvPic)) {
                    envPhoCount = envPics.length;
                }

                // Each branch fills keys from the front, so slot n holds the n-th key; only the
                // three-photo branch hides the add button, because every environment slot is then
                // taken.
                if (envPhoCount == 1) {
                    mEnvironmentPhotoKey1 = envPics[0];
                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey1 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey1 + "_sm", mEnvironmentPhotoOneIv);
                    mEnvironmentPhotoOneRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoOneIv.setVisibility(View.VISIBLE);
                } else if (envPhoCount == 2) {
                    mEnvironmentPhotoKey2 = envPics[1];
                    mEnvironmentPhotoKey1 = envPics[0];

                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey1 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey1 + "_sm", mEnvironmentPhotoOneIv);
                    mEnvironmentPhotoOneRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoOneIv.setVisibility(View.VISIBLE);

                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey2 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey2 + "_sm", mEnvironmentPhotoTwoIv);
                    mEnvironmentPhotoTwoRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoTwoIv.setVisibility(View.VISIBLE);
                } else if (envPhoCount == 3) {
                    mEnvironmentPhotoKey3 = envPics[2];
                    mEnvironmentPhotoKey2 = envPics[1];
                    mEnvironmentPhotoKey1 = envPics[0];
                    // 加载3张环境照
                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey1 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey1 + "_sm", mEnvironmentPhotoOneIv);
                    mEnvironmentPhotoOneRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoOneIv.setVisibility(View.VISIBLE);

                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey2 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey2 + "_sm", mEnvironmentPhotoTwoIv);
                    mEnvironmentPhotoTwoRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoTwoIv.setVisibility(View.VISIBLE);

                    mImageFetcher.loadImage(
                            application.getShopUser().getPicHost() + mEnvironmentPhotoKey3 + "?imageView2/1/w/120/h/120",
                            mEnvironmentPhotoKey3 + "_sm", mEnvironmentPhotoThreeIv);
                    mEnvironmentPhotoThreeRl.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoThreeIv.setVisibility(View.VISIBLE);
                    mEnvironmentPhotoAddRl.setVisibility(View.GONE);
                }
                // The cover slot is shown and its add button hidden whatever the cover value is.
                mShopPhotoOneRl.setVisibility(View.VISIBLE);
                mShopPhotoOneIv.setVisibility(View.VISIBLE);
                mShopPhotoAddRl.setVisibility(View.GONE);
                
            } else if (msg.what == SET_CITY) {
                // The names were set on the worker thread in queryPCAName before this message was
                // sent.
                mSelectCityTv.setText(tmpProvinceName+"-"+tmpCityName+"-"+tmpAreaName);
            }
        };
    };

    private List<ServiceBigCategory> mSerCategoryList;
    private ServiceGvAdapter mServiceAdapter;

    /**
     * Reads no intent extras; the screen gets its data from the network request in excuteTask.
     */
    private void getExtraData() {
    }

    /**
     * Binds every view field; later methods assume these are non-null, so this runs before
     * addListeners, initViews and any handler message.
     */
    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_shop_info_back_iv);
        mNextBtn = (Button) findViewById(R.id.act_shop_info_save_btn);
        mShopNameEdt = (EditText) findViewById(R.id.act_shop_info_shop_name_edt);
        mShopAddressEdt = (EditText) findViewById(R.id.act_shop_info_detail_address_edt);
        mShopTelEdt = (EditText) findViewById(R.id.act_shop_info_tel_edt);
        mMapLocationBtn = (LinearLayout) findViewById(R.id.act_shop_info_map_location_btn);
        mMapLocationTv = (TextView) findViewById(R.id.act_shop_info_map_location_tv);
        mStartTimeBtn = (Button) findViewById(R.id.act_shop_info_service_start_time_btn);
        mEndTimeBtn = (Button) findViewById(R.id.act_shop_info_service_end_time_btn);
        mSelectServiceModelLl = (LinearLayout) findViewById(R.id.act_shop_info_select_vehicle_model_ll);
        mSelectServiceModelTv = (TextView) findViewById(R.id.act_shop_info_select_vehicle_model_tv);
        mSelectCityTv = (TextView) findViewById(R.id.act_shop_info_select_city_tv);
        mShopPhotoOneRl = (RelativeLayout) findViewById(R.id.act_shop_info_shop_photo_one_rl);
        mShopPhotoTwoRl = (RelativeLayout) findViewById(R.id.act_shop_info_shop_photo_two_rl);
        mShopPhotoThreeRl = (RelativeLayout) findViewById(R.id.act_shop_info_shop_photo_three_rl);
        mShopPhotoOneIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_one_iv);
        mShopPhotoOneDelIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_one_delete_iv);
        mShopPhotoTwoIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_two_iv);
        mShopPhotoTwoDelIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_two_delete_iv);
        mShopPhotoThreeIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_three_iv);
        mShopPhotoThreeDelIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_three_delete_iv);
        mShopPhotoAddRl = (RelativeLayout) findViewById(R.id.act_shop_info_shop_photo_add_rl);
        mShopPhotoAddIv = (ImageView) findViewById(R.id.act_shop_info_shop_photo_add_iv);
        mEnvironmentPhotoAddRl = (RelativeLayout) findViewById(R.id.act_shop_info_enviroment_photo_add_rl);
        mEnvironmentPhotoAddIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_add_iv);
        mEnvironmentPhotoOneRl = (RelativeLayout) findViewById(R.id.act_shop_info_enviroment_photo_one_rl);
        mEnvironmentPhotoOneIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_one_iv);
        mEnvironmentPhotoOneDelIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_one_delete_iv);
        mEnvironmentPhotoTwoRl = (RelativeLayout) findViewById(R.id.act_shop_info_enviroment_photo_two_rl);
        mEnvironmentPhotoTwoIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_two_iv);
        mEnvironmentPhotoTwoDelIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_two_delete_iv);
        mEnvironmentPhotoThreeRl = (RelativeLayout) findViewById(R.id.act_shop_info_enviroment_photo_three_rl);
        mEnvironmentPhotoThreeIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_three_iv);
        mEnvironmentPhotoThreeDelIv = (ImageView) findViewById(R.id.act_shop_info_enviroment_photo_three_delete_iv);
        mBigImageView = (PhotoView) findViewById(R.id.act_shop_info_big_photo_iv);
        mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_shop_info_big_photo_rl);
        mBigPhotoVp = (HackyViewPager) findViewById(R.id.act_shop_info_big_photo_vp);
        mServiceGv = (MyGridView) findViewById(R.id.act_shop_info_service_gv);
        mSc = (ScrollView) findViewById(R.id.act_shop_info_sc);
    }

    /**
     * Routes the form buttons, photo thumbnails and delete icons to onClick, and the two add-photo
     * icons to mAddPhotoListener, which init has already created. A tap on the overlay, on its
     * image or inside the zoom view closes the full-screen viewer.
     */
    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mMapLocationBtn.setOnClickListener(this);
        mStartTimeBtn.setOnClickListener(this);
        mEndTimeBtn.setOnClickListener(this);
        mSelectCityTv.setOnClickListener(this);
        mEnvironmentPhotoAddIv.setOnClickListener(mAddPhotoListener);
        mShopPhotoAddIv.setOnClickListener(mAddPhotoListener);
        mShopPhotoOneDelIv.setOnClickListener(this);
        mShopPhotoTwoDelIv.setOnClickListener(this);
        mShopPhotoThreeDelIv.setOnClickListener(this);
        mEnvironmentPhotoOneDelIv.setOnClickListener(this);
        mEnvironmentPhotoTwoDelIv.setOnClickListener(this);
        mEnvironmentPhotoThreeDelIv.setOnClickListener(this);
        mShopPhotoOneIv.setOnClickListener(this);
        mShopPhotoTwoIv.setOnClickListener(this);
        mShopPhotoThreeIv.setOnClickListener(this);
        mEnvironmentPhotoOneIv.setOnClickListener(this);
        mEnvironmentPhotoTwoIv.setOnClickListener(this);
        mEnvironmentPhotoThreeIv.setOnClickListener(this);
        mSelectServiceModelLl.setOnClickListener(this);
        mBigImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });
        
        mBigPhotoRl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });

        // Any touch-down on the scroll view hides the soft keyboard of the focused field;
        // returning false lets the scroll view still receive the touch and scroll.
        findViewById(R.id.act_shop_info_sc).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        commomManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        mBigImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            
            @Override
            public void onViewTap(View view, float x, float y) {
                mBigPhotoRl.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the default hours 08:00 to 19:00 until the server record replaces them, then builds
     * both popups on the adapters made in init and attaches the service grid adapter, which
     * GET_SHOP_INFO later marks.
     */
    private void initViews() {
    mSrartTime="08:00";
    mEndTime="19:00";
    mStartTimeBtn.setText(mSrartTime);
    mEndTimeBtn.setText(mEndTime);
        initTimePopup();
        initCityPopup();
        mServiceAdapter = new ServiceGvAdapter(context, mSerCategoryList);
        mServiceGv.setAdapter(mServiceAdapter);
    }

    /**
     * Requests the shop record for the logged-in shop id; the response handler parses it and
     * drives the rest of the form filling. Without a shop user only a toast is shown and the form
     * keeps its defaults.
     */
    private void excuteTask() {
        if (application.getShopUser() != null) {
            GetShopInfoRequest request = new GetShopInfoRequest(new GetShopInfoResponseHandler(),
                    application.getShopUser().getSpId());
            request.sendResquest();
        } else {
            showToast("获取店铺信息失败，请退出重新登录");
        }
    }

    /**
     * Dispatches each control registered with this listener in addListeners by view id; ids not
     * listed fall to default and do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.act_shop_info_back_iv:
                finish();
                break;
            case R.id.act_shop_info_select_city_tv:
            	 // The keyboard is hidden before the bottom popup opens so it does not cover the
            	 // wheels.
            	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                 if (imm != null) {
                     imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                 }
                mCityPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
                mCityPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                clearEditFocus();
                break;
            case R.id.act_shop_info_map_location_btn:
                // When the server record had a position, the picker receives it as text under lat
                // and lng with currentPosition true; the values sent are the current mMaplati and
                // mMaplong, which may already reflect an earlier pick.
                Intent selMapPosition = new Intent(this, SelectMapLocationActivity.class);
                if(!TextUtils.isEmpty(tmpLat)&&!TextUtils.isEmpty(tmpLng)){
                    selMapPosition.putExtra("currentPosition", true);
                    selMapPosition.putExtra("lat", String.valueOf(mMaplati));
                    selMapPosition.putExtra("lng", String.valueOf(mMaplong));
                }
                clearEditFocus();
                startActivityForResult(selMapPosition, REQ_MAP_LOCATION);
                break;
            case R.id.act_shop_info_service_start_time_btn:
                // Both wheels are moved to the indices of the current start and end strings before
                // showing; a string not found in mTime leaves that wheel where it was.
                for(int i=0;i<mTime.length;i++){
                    if(mTime[i].equals(mSrartTime)){
                        mStartTimeWheel.setCurrentItem(i);
                        break;
                    }
                }
                for(int i=0;i<mTime.length;i++){
                    if(mTime[i].equals(mEndTime)){
                        mEndTimeWheel.setCurrentItem(i);
                        break;
                    }
                }
                mTimePopupWindow.setAnimationStyle(R.style.popwin_anim_style);
                mTimePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                hideSoftInput();
                clearEditFocus();
                break;
            // Same preparation as the start button; both buttons open the one popup that holds
            // both wheels.
            case R.id.act_shop_info_service_end_time_btn:
                for(int i=0;i<mTime.length;i++){
                    if(mTime[i].equals(mSrartTime)){
                        mStartTimeWheel.setCurrentItem(i);
                        break;
                    }
                }
                for(int i=0;i<mTime.length;i++){
                    if(mTime[i].equals(mEndTime)){
                        mEndTimeWheel.setCurrentItem(i);
                        break;
                    }
                }
                mTimePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                hideSoftInput();
                clearEditFocus();
                break;
            case R.id.act_shop_info_select_vehicle_model_ll:
                clearEditFocus();
                Intent intent1 = new Intent(this, PickServiceVehicleBrandActivity.class);
                // The scroll offset is saved here and reapplied in onActivityResult when the
                // picker returns OK.
                mSCY = mSc.getScrollY();
                intent1.putExtra("sb", mSelectBrandsCDs);
                startActivityForResult(intent1, REQ_PICK);
                
                break;
            case R.id.act_shop_info_shop_photo_one_iv:
                // A photo taken this session shows from its local Uri; otherwise the full image
                // loads from the server through an imageView2 query bounded to 960 by 960 at
                // quality 75, with the path built from the key plus _sm.png as the loading image.
                if(mShopPhotoUri1!=null){
                    mBigImageView.setImageURI(mShopPhotoUri1);
                }else{
                    
                    mImageFetcherBig.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                            + mShopPhotoKey1 + "_sm.png");
                    mImageFetcherBig.loadImage(application.getShopUser().getPicHost() + mShopPhotoKey1
                            + "?imageView2/0/w/960/h/960/q/75/", mShopPhotoKey1, mBigImageView);
                }
                // The single-image view and the pager share the overlay, so the pager is hidden
                // for this case.
                mBigPhotoVp.setVisibility(View.GONE);
                mBigImageView.setVisibility(View.VISIBLE);
                mBigPhotoRl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_shop_info_shop_photo_one_delete_iv:
                deleteShopPhoto(1);
                break;
            case R.id.act_shop_info_shop_photo_two_iv:
                if(mShopPhotoUri2!=null){
                    mBigImageView.setImageURI(mShopPhotoUri2);
                }
                mBigPhotoRl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_shop_info_shop_photo_two_delete_iv:
                deleteShopPhoto(2);
                break;
            case R.id.act_shop_info_shop_photo_three_iv:
                if(mShopPhotoUri3!=null){
                    mBigImageView.setImageURI(mShopPhotoUri3);
                }
                mBigPhotoRl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_shop_info_shop_photo_three_delete_iv:
                deleteShopPhoto(3);
                break;
            case R.id.act_shop_info_enviroment_photo_one_iv:
                // A fresh adapter each time picks up the current environment keys and Uris;
                // setCurrentItem opens the pager on the tapped slot, 0, 1 or 2.
                BigPhotoPagerAdapter vpAdapter = new BigPhotoPagerAdapter();
                mBigPhotoVp.setAdapter(vpAdapter);
                mBigPhotoVp.setCurrentItem(0);
                mBigImageView.setVisibility(View.GONE);
                mBigPhotoVp.setVisibility(View.VISIBLE);
                mBigPhotoRl.setVisibility(View.VISIBLE);
                
                break;
            case R.id.act_shop_info_enviroment_photo_one_delete_iv:
                deletePhoto(1);
                break;
            case R.id.act_shop_info_enviroment_photo_two_iv:
                BigPhotoPagerAdapter vp2Adapter = new BigPhotoPagerAdapter();
                mBigPhotoVp.setAdapter(vp2Adapter);
                mBigPhotoVp.setCurrentItem(1);
                mBigImageView.setVisibility(View.GONE);
                mBigPhotoVp.setVisibility(View.VISIBLE);
                mBigPhotoRl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_shop_info_enviroment_photo_two_delete_iv:
                deletePhoto(2);
                break;
            case R.id.act_shop_info_enviroment_photo_three_iv:
                BigPhotoPagerAdapter vp3Adapter = new BigPhotoPagerAdapter();
                mBigPhotoVp.setAdapter(vp3Adapter);
                mBigPhotoVp.setCurrentItem(2);
                mBigImageView.setVisibility(View.GONE);
                mBigPhotoVp.setVisibility(View.VISIBLE);
                mBigPhotoRl.setVisibility(View.VISIBLE);
                break;
            case R.id.act_shop_info_enviroment_photo_three_delete_iv:
                deletePhoto(3);
                break;
            // checkInput runs first, then a confirmation dialog; only its positive button sends
            // the update, the negative one just closes the dialog.
            case R.id.act_shop_info_save_btn:
                if(checkInput()){
                    showConfirm(context, R.string.tips, R.string.modify_shop_info_tip, new DialogInterface.OnClickListener() {
    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateShopInfoTask();
                        }
                    }, new DialogInterface.OnClickListener() {
    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sends the form as one update request. Coordinates get six decimals and a US decimal point,
     * so 113.5 becomes "113.500000" under any device locale. Spaces are removed from the brand
     * codes, and the selected service codes lose their brackets and spaces, so "[1, 2]" becomes
     * "1,2". The environment keys are joined with commas through DataUtils.concatString.
     */
    private void updateShopInfoTask() {
        DecimalFormat formater = new DecimalFormat( "#.000000", DecimalFormatSymbols.getInstance(Locale.US) );
        new UpdateShopInfoRequest(new UpdateShopInfoResponseHandler(), 
                application.getShopUser().getSpId(), 
                mShopNameEdt.getText().toString().trim(),
                String.valueOf(mProvinceId), 
                String.valueOf(mCityId), 
                String.valueOf(mAreaId), 
                mShopAddressEdt.getText().toString().trim(),
                String.valueOf(formater.format(mMaplong)),
                String.valueOf(formater.format(mMaplati)),
                mShopTelEdt.getText().toString(),
                mSrartTime,
                mEndTime,
                mSelectBrandsCDs.replace(" ", ""),
                mServiceAdapter.getSelectServiceCDs().toString().replace("[", "").replace("]", "").replace(" ", "").trim(),
                mShopPhotoKey1,
                DataUtils.concatString(",", mEnvironmentPhotoKey1, mEnvironmentPhotoKey2, mEnvironmentPhotoKey3)
        ).sendResquest();
    }

    /**
     * Checks fields in form order and toasts the first missing one, returning true only when every
     * check passes. The region is judged by mProvince, mCity and mArea, which only queryPCAName or
     * the city popup set, and a coordinate of exactly 0 counts as no position picked. Only the
     * first shop-front key is required; environment photos are optional.
     */
    private boolean checkInput() {
        if (TextUtils.isEmpty(mShopNameEdt.getText().toString())) {
            showToast("请输入店铺名称");
        } else if (TextUtils.isEmpty(mProvince)
                || TextUtils.isEmpty(mCity)
                || TextUtils.isEmpty(mArea)) {
            showToast("请选择省市区");
        } else if (TextUtils.isEmpty(mShopAddressEdt.getText().toString())) {
            showToast("请输入店铺地址");
        } else if(mMaplati==0||mMaplong==0){
            showToast("请在地图上选择店铺的位置");
        }else if (TextUtils.isEmpty(mShopTelEdt.getText().toString())) {
            showToast("请输入店铺联系电话");
        } else if (mServiceAdapter.getSelectServiceCDs().size()==0) {
            showToast("请选择服务范围");
        } else if (mSelectBrandsCount==0) {
            showToast("请选择服务车型");
        } else if (TextUtils.isEmpty(mShopPhotoKey1)) {
            showToast("请至少添加一张门头照片");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled camera, gallery or picker leaves all
     * state unchanged. The camera and gallery branches scale the image on a new thread, record the
     * Uri in a slot and post SET_IMAGE for the view and upload work; any exception on that thread
     * is dropped, so no message is sent.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 拍照完成
            if (requestCode == CAMERA_CODE) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            DataUtils.scaleImage(mPhotoUriTemp.getPath(), null,
                                    960,960);
                            setAvailableUri(mPhotoUriTemp);
                            mHandler.sendEmptyMessage(SET_IMAGE);
                            
                        } catch (Exception e) {

                        }
                    };
                }).start();
            }
            // 打开相册
            else if (requestCode == GALLERY_CODE) {
                // The gallery returns a content Uri; its file path is looked up in the media
                // store, and the scaled copy is written to mPhotoUriTemp's path, so both branches
                // leave the image at mtempFilePath.
                final Uri photoUri = data.getData();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            DataUtils.scaleImage(getAbsoluteImagePath(photoUri), mPhotoUriTemp.getPath(), 960, 960);
                            setAvailableUri(mPhotoUriTemp);
                            mHandler.sendEmptyMessage(SET_IMAGE);
                           
                        } catch (Exception e) {

                        }
                    };
                }).start();
            }else if (requestCode == REQ_MAP_LOCATION) {
                // The map picker hands back its position through static fields on
                // SelectMapLocationActivity rather than through the result Intent.
                mMapLocationTv.setText("店铺坐标："+SelectMapLocationActivity.mLati+","+SelectMapLocationActivity.mLong);
                mMaplati = SelectMapLocationActivity.mLati;
                mMaplong = SelectMapLocationActivity.mLong;
            }  else if (requestCode == REQ_PICK) {
                // The picker returns the count under count and the codes under cds; a missing
                // count reads as 0, which checkInput then rejects.
                mSelectBrandsCount = data.getIntExtra("count", 0);
                mSelectBrandsCDs = data.getStringExtra("cds");
                mSelectServiceModelTv.setText("您已选择" + mSelectBrandsCount + "种车型");
                if (mSCY != 0) {
                    mSc.scrollTo(0, mSCY);
                    mSCY = 0;
                }
            }
        }
    }

    /**
     * Fills the first hidden slot of the chosen group with a 120-pixel centre-square thumbnail of
     * the file. In the shop-front group only the first slot starts an upload and hides the add
     * button; the second and third only show the image. In the environment group every slot
     * uploads, and filling the third disables and hides the add button. When every slot is visible
     * nothing happens.
     */
    private void setAvailablePhotoView(String filePath) {
        if (isShopPhoto) {
            if (mShopPhotoOneRl.getVisibility() == View.GONE) {
                mShopPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mShopPhotoOneRl.setVisibility(View.VISIBLE);
                mShopPhotoAddRl.setVisibility(View.GONE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTOSHOP);
            } else if (mShopPhotoTwoRl.getVisibility() == View.GONE) {
                mShopPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mShopPhotoTwoRl.setVisibility(View.VISIBLE);
            } else if (mShopPhotoThreeRl.getVisibility() == View.GONE) {
                mShopPhotoThreeIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mShopPhotoThreeRl.setVisibility(View.VISIBLE);
                mShopPhotoAddIv.setEnabled(false);
                mShopPhotoAddRl.setVisibility(View.GONE);
            }
        } else {
            if (mEnvironmentPhotoOneRl.getVisibility() == View.GONE) {
                mEnvironmentPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mEnvironmentPhotoOneRl.setVisibility(View.VISIBLE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV1);
            } else if (mEnvironmentPhotoTwoRl.getVisibility() == View.GONE) {
                mEnvironmentPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mEnvironmentPhotoTwoRl.setVisibility(View.VISIBLE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV2);
            } else if (mEnvironmentPhotoThreeRl.getVisibility() == View.GONE) {
                mEnvironmentPhotoThreeIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(filePath, 120));
                mEnvironmentPhotoThreeRl.setVisibility(View.VISIBLE);
                getUploadToken(mtempFilePath, PhotoItem.PHOTO_ENV3);
                mEnvironmentPhotoAddIv.setEnabled(false);
                mEnvironmentPhotoAddRl.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Uses the application's cached token when its expiry is set, not yet past and the token is
     * non-empty: an expiry one minute ahead passes, one a second ago does not. Otherwise a new
     * token is requested, and GetUploadTokenResponseHandler starts the upload once it arrives.
     */
    private void getUploadToken(String filePath, PhotoItem target) {
        if (application.getTokenExpire() != 0 && application.getTokenExpire() >= System.currentTimeMillis()
                && !TextUtils.isEmpty(application.getUploadToken())) {
            mUploadToken = application.getUploadToken();
            try {
                uploadPhoto(filePath, target);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            GetUptokenRequest request = new GetUptokenRequest(new GetUploadTokenResponseHandler(filePath, target));
            request.sendResquest();
        }
    }

    /**
     * Stores the new image Uri in the first free slot and returns whether one was free. Shop-front
     * slots count as free when their Uri is null, environment slots when their key is empty, so
     * with environment keys a and b loaded from the server the Uri goes to slot three. The
     * parameter shadows the field of the same name.
     */
    private boolean setAvailableUri(Uri  mPhotoUriTemp) {
        if (isShopPhoto) {
            if (mShopPhotoUri1 == null) {
                mShopPhotoUri1 = mPhotoUriTemp;
                return true;
            } else if (mShopPhotoUri2 == null) {
                mShopPhotoUri2 = mPhotoUriTemp;
                return true;
            } else if (mShopPhotoUri3 == null) {
                mShopPhotoUri3 = mPhotoUriTemp;
                return true;
            }
        } else {
            if(TextUtils.isEmpty(mEnvironmentPhotoKey1)){
                mEnvironmentPhotoUri1 = mPhotoUriTemp;
                return true;
            }else if(TextUtils.isEmpty(mEnvironmentPhotoKey2)){
                mEnvironmentPhotoUri2 = mPhotoUriTemp;
                return true;
            }else if(TextUtils.isEmpty(mEnvironmentPhotoKey3)){
                mEnvironmentPhotoUri3 = mPhotoUriTemp;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a shop-front slot and shifts later ones down so filled slots stay at the front.
     * Deleting slot one while slot two is empty clears the cover key and brings back the add
     * button; it is the only branch that clears mShopPhotoKey1. Otherwise later images are re-read
     * from their local Uris and redrawn, and the last visible slot is hidden. For Uris [A, B, C],
     * deleting slot one leaves [B, C, null].
     */
    private void deleteShopPhoto(int i) {
       
        if (i == 1) {
            if (mShopPhotoUri2 == null) {
                mShopPhotoOneRl.setVisibility(View.GONE);
                mShopPhotoOneIv.setImageBitmap(null);
                mShopPhotoUri1 = null;
                mShopPhotoKey1 = "";
                mShopPhotoAddRl.setVisibility(View.VISIBLE);
            } else if (mShopPhotoUri3 == null) {
                try {
                    mShopPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), mShopPhotoUri2), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mShopPhotoTwoRl.setVisibility(View.GONE);
                mShopPhotoTwoIv.setImageBitmap(null);
                mShopPhotoUri1 = mShopPhotoUri2;
                mShopPhotoUri2 = null;
            } else {
                try {
                    mShopPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), mShopPhotoUri2), 120));
                    mShopPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), mShopPhotoUri3), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mShopPhotoThreeRl.setVisibility(View.GONE);
                mShopPhotoThreeIv.setImageBitmap(null);
                mShopPhotoUri1 = mShopPhotoUri2;
                mShopPhotoUri2 = mShopPhotoUri3;
                mShopPhotoUri3 = null;
                mShopPhotoAddIv.setEnabled(true);
                mShopPhotoAddRl.setVisibility(View.VISIBLE);
            }
        } else if (i == 2) {
            if (mShopPhotoUri3 == null) {
                mShopPhotoTwoRl.setVisibility(View.GONE);
                mShopPhotoTwoIv.setImageBitmap(null);
                mShopPhotoUri2 = null;
            } else {
                try {
                    mShopPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), mShopPhotoUri3), 120));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mShopPhotoThreeRl.setVisibility(View.GONE);
                mShopPhotoThreeIv.setImageBitmap(null);
                mShopPhotoUri2 = mShopPhotoUri3;
                mShopPhotoUri3 = null;
                mShopPhotoAddIv.setEnabled(true);
                mShopPhotoAddRl.setVisibility(View.VISIBLE);
            }
        } else if (i == 3) {
            mShopPhotoThreeRl.setVisibility(View.GONE);
            mShopPhotoThreeIv.setImageBitmap(null);
            mShopPhotoUri3 = null;
            mShopPhotoAddIv.setEnabled(true);
            mShopPhotoAddRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes an environment slot and shifts later ones down, judging which slots are filled by
     * their keys. Each moved image is redrawn from its local Uri when there is one, or refetched
     * as a thumbnail by key. Keys and Uris move together: for keys [a, b, c], deleting slot one
     * leaves [b, c, ""], hides slot three and re-enables the add button.
     */
    private void deletePhoto(int i) {
        if (i == 1) {
            if(TextUtils.isEmpty(mEnvironmentPhotoKey2)){
                mEnvironmentPhotoOneRl.setVisibility(View.GONE);
                mEnvironmentPhotoOneIv.setImageBitmap(null);
                mEnvironmentPhotoUri1 = null;
                mEnvironmentPhotoKey1="";
            }else if(TextUtils.isEmpty(mEnvironmentPhotoKey3)){
                if(mEnvironmentPhotoUri2!=null){
                    try {
                        mEnvironmentPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), mEnvironmentPhotoUri2), 120));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    mImageFetcher.loadImage(application.getShopUser().getPicHost()+mEnvironmentPhotoKey2+"?imageView2/1/w/120/h/120", mEnvironmentPhotoKey2 + "_sm",mEnvironmentPhotoOneIv);
                }
               
                mEnvironmentPhotoTwoRl.setVisibility(View.GONE);
                mEnvironmentPhotoTwoIv.setImageBitmap(null);
                mEnvironmentPhotoUri1 = mEnvironmentPhotoUri2;
                mEnvironmentPhotoKey1 = mEnvironmentPhotoKey2;
                mEnvironmentPhotoUri2 = null;
                mEnvironmentPhotoKey2 = "";
            }else{
                // Local images are used only when both later slots have Uris; otherwise both
                // thumbnails are refetched by key.
                if(mEnvironmentPhotoUri3!=null&&mEnvironmentPhotoUri2!=null){
                    try {
                        mEnvironmentPhotoOneIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), mEnvironmentPhotoUri2), 120));
                        mEnvironmentPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), mEnvironmentPhotoUri3), 120));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    
                    mImageFetcher.loadImage(application.getShopUser().getPicHost()+mEnvironmentPhotoKey2+"?imageView2/1/w/120/h/120", mEnvironmentPhotoKey2 + "_sm",mEnvironmentPhotoOneIv);
                    mImageFetcher.loadImage(application.getShopUser().getPicHost()+mEnvironmentPhotoKey3+"?imageView2/1/w/120/h/120", mEnvironmentPhotoKey3 + "_sm",mEnvironmentPhotoTwoIv);
                }
                mEnvironmentPhotoThreeRl.setVisibility(View.GONE);
                mEnvironmentPhotoThreeIv.setImageBitmap(null);
                // The shift goes through slot two in two steps, ending with slot one from old two,
                // slot two from old three and slot three empty.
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
            
        } else if(i == 2){
            if(TextUtils.isEmpty(mEnvironmentPhotoKey3)){
                mEnvironmentPhotoTwoRl.setVisibility(View.GONE);
                mEnvironmentPhotoTwoIv.setImageBitmap(null);
                mEnvironmentPhotoUri2 = null;
                mEnvironmentPhotoKey2 = "";
            }else{
                if(mEnvironmentPhotoUri3!=null){
                    try {
                        mEnvironmentPhotoTwoIv.setImageBitmap(DataUtils.centerSquareScaleBitmap(MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), mEnvironmentPhotoUri3), 120));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    mImageFetcher.loadImage(application.getShopUser().getPicHost()+mEnvironmentPhotoKey3+"?imageView2/1/w/120/h/120", mEnvironmentPhotoKey3 + "_sm",mEnvironmentPhotoTwoIv);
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
        } else if(i == 3){
            mEnvironmentPhotoThreeRl.setVisibility(View.GONE);
            mEnvironmentPhotoThreeIv.setImageBitmap(null);
            mEnvironmentPhotoUri3 = null;
            mEnvironmentPhotoKey3 = "";
            mEnvironmentPhotoAddIv.setEnabled(true);
            mEnvironmentPhotoAddRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取图片在媒体库中的文件路径
     */
    protected String getAbsoluteImagePath(Uri uri) {
        // Asks the content resolver for the DATA column of the media Uri and returns it from the
        // first row; getColumnIndexOrThrow throws when the provider lacks that column, and the
        // caller's catch then drops the image.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String resultString = cursor.getString(column_index);
        cursor.close();
        return resultString;
    }
    /**
     * Builds the hours popup once, with both wheels listing mTime. Confirm stores the pair and
     * updates the buttons only when the end index is after the start index, so the same time for
     * both is refused; cancel closes without changes.
     */
    private void initTimePopup() {
        View popView = LayoutInflater.from(context).inflate(R.layout.popup_wheel_time_new, null);
        // 开始时间
        mStartTimeWheel = (WheelView) popView.findViewById(R.id.wheel_time_start);
        mStartTimeWheel.setViewAdapter(new TimeAdpter());
        mEndTimeWheel=(WheelView) popView.findViewById(R.id.wheel_time_end);
        mEndTimeWheel.setViewAdapter(new TimeAdpter());

        popView.findViewById(R.id.time_popup_confirm_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mEndTimeWheel.getCurrentItem()<=mStartTimeWheel.getCurrentItem()){
                    showToast("选择的时间无效");
                }else{
                    
                    mSrartTime=mTime[mStartTimeWheel.getCurrentItem()];
                    mEndTime=mTime[mEndTimeWheel.getCurrentItem()];
                    mStartTimeBtn.setText(mSrartTime);
                    mEndTimeBtn.setText(mEndTime);
                    mTimePopupWindow.dismiss();
                }
            }
        });

        popView.findViewById(R.id.time_popup_cancel_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mTimePopupWindow.dismiss();
            }
        });

        // The popup spans the screen width and is focusable; it gets a background drawable
        // together with setOutsideTouchable so a touch outside closes it.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mTimePopupWindow = new PopupWindow(popView, dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        mTimePopupWindow.setOutsideTouchable(true);
    }
    /**
     * 初始化城市选择器
     */
    private void initCityPopup() {
        // Builds the region popup on the adapters from init. A province change reloads cities and
        // areas, a city change reloads areas, both through WHEEL_EXECUTOR and mHandler. Confirm
        // reads the three maps at the wheels' current items, which match because the handler
        // replaces each map with its adapter; cancel closes without changing the chosen ids or
        // names.
        View popView = LayoutInflater.from(context).inflate(R.layout.popup_wheel_city_new, null);
        // 省份
        mProvinceWheel = (WheelView) popView.findViewById(R.id.wheel_province);
        mProvinceWheel.setViewAdapter(mProAdapter);
        mProvinceWheel.addChangingListener(new WheelView.OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, final int oldValue, final int newValue) {
                // Each province change queries the city database on the wheel thread, in order.
                // wheelPro then posts WHEEL_PRO_CHANGE so the maps and wheels are swapped together
                // on the UI thread.
                WHEEL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        wheelPro(mProvinceMap.get(newValue).modelId);
                    };
                });
            }
        });

        // 城市
        mCityWheel = (WheelView) popView.findViewById(R.id.wheel_city);
        mCityWheel.setViewAdapter(mCityAdapter);
        mCityWheel.addChangingListener(new WheelView.OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, final int newValue) {
                WHEEL_EXECUTOR.execute(new Runnable() {
                    public void run() {
                        // An index with no matching entry ends the task with no query and no
                        // message.
                        if (mCityMap == null || mCityMap.get(newValue) == null || mCityMap.get(newValue).modelId == null) {
                            return;
                        }
                        wheelCity(mCityMap.get(newValue).modelId);
                    };
                });

            }
        });

        // 区
        mAreaWheel = (WheelView) popView.findViewById(R.id.wheel_area);
        mAreaWheel.setViewAdapter(mAreaAdapter);

        popView.findViewById(R.id.pca_popup_confirm_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mProvinceId = mProvinceMap.get(mProvinceWheel.getCurrentItem()).modelId;
                mProvince = mProvinceMap.get(mProvinceWheel.getCurrentItem()).modelNm;
                mCityId = mCityMap.get(mCityWheel.getCurrentItem()).modelId;
                mCity = mCityMap.get(mCityWheel.getCurrentItem()).modelNm;
                mAreaId = mAreaMap.get(mAreaWheel.getCurrentItem()).modelId;
                mArea = mAreaMap.get(mAreaWheel.getCurrentItem()).modelNm;
                mSelectCityTv.setText(mProvince+"-"+mCity+"-"+mArea);
                mCityPopupWindow.dismiss();
            }
        });

        popView.findViewById(R.id.pca_popup_cancel_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCityPopupWindow.dismiss();
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mCityPopupWindow = new PopupWindow(popView, dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mCityPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        mCityPopupWindow.setOutsideTouchable(true);
    }

    /**
     * 上传店铺照片
     * 
     * @throws FileNotFoundException 
     */
    private void uploadPhoto(final String filePath, final PhotoItem target) throws FileNotFoundException {
        // Posts the file and token as multipart form data to the upload URL from preferences,
        // falling back to ConstantsUrl.UPLOAD_URL, and on success stores the returned key in the
        // field named by target. A missing file sends nothing and leaves that key empty. On
        // failure, while the page is running, a dialog offers a retry with the same path, slot and
        // token, or a cancel that deletes the slot's photo.
        File photoFile = new File(filePath);
        if (photoFile.exists()) {
            RequestParams params = new RequestParams();
            params.put("token", mUploadToken);
            params.put("file", photoFile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(PrefUtils.getString(application, "upload", ConstantsUrl.UPLOAD_URL), params, new MyJsonHttpResponseHandler() {

                // The progress dialog is shown only while the page is running; onFinish dismisses
                // it on success and failure alike.
                @Override
                public void onStart() {
                    if (!isPageStop) {
                        super.onStart();
                        showProgress(getResources().getString(R.string.loading));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A response without key throws JSONException, which is dropped, so the
                        // slot's key stays empty and the save sends no key for it.
                        String mResponseKey=response.getString("key");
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
                                mEnvironmentPhotoKey3 =mResponseKey;
                                break;

                        }
                    } catch (JSONException e) {
                    }
                }

                // Called when the failure body is not JSON; the JSON-body overload below offers
                // the same retry or cancel.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (!isPageStop) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        showConfirm(context, R.string.tips, R.string.upload_failure_tips, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    uploadPhoto(filePath, target);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // PHOTOSHOP uploads come only from the first shop-front slot, so
                                // cancelling deletes slot one.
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
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // This overload shows the dialog only while the page is still running.
                    if (!isPageStop) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        showConfirm(context, R.string.tips, R.string.upload_failure_tips, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    uploadPhoto(filePath, target);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    dissProgress();
                }
            });
        }
    }

    /**
     * Runs on a worker thread started by GetShopInfoResponseHandler. It stores the three ids,
     * looks up each name by id (the last matching row wins, and an unknown id leaves the name
     * unchanged), then moves the wheels to the positions of those ids in the current maps.
     * keyString is given the tmp ids, which hold the same values the caller passes in. SET_CITY is
     * sent last so the label is set on the UI thread.
     */
    private void queryPCAName(String proid, String cityid, String areaid) {
        mProvinceId = proid;
        mCityId = cityid;
        mAreaId = areaid;
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.city);
        Cursor cursor = db.rawQuery("SELECT PRO FROM T_B_PROVINCE WHERE PRO_ID = ? ", new String[] { proid });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tmpProvinceName = cursor.getString(0);
            mProvince = tmpProvinceName;
            cursor.moveToNext();
        }
        
        cursor = db.rawQuery("SELECT CITY FROM T_B_CITY WHERE CITY_ID = ? ", new String[] { cityid });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tmpCityName = cursor.getString(0);
            mCity = tmpCityName;
            cursor.moveToNext();
        }
        
        
        cursor = db.rawQuery("SELECT AREA FROM T_B_AREA WHERE AREA_ID = ? ", new String[] { areaid });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tmpAreaName = cursor.getString(0);
            mArea = tmpAreaName;
            cursor.moveToNext();
        }
        int pro = keyString(mProvinceMap, tmpProvinceId);
        if(pro!=-1){
            mProvinceWheel.setCurrentItem(pro);
            
        }
        // Positions come from the maps as they stand now; a city or area not in those lists gives
        // -1 and that wheel is left alone.
        final int city = keyString(mCityMap, tmpCityId);
        
        if(city!=-1){
            // Moving the province wheel above can start wheelPro through its changing listener.
            // That sends WHEEL_PRO_CHANGE, which rebuilds the city and area wheels and puts them
            // back on item 0. The 600 ms delay lets that settle first, so these positions are not
            // overwritten by the reset.
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mCityWheel.setCurrentItem(city);
                }
            }, 600);
        }
        final int area = keyString(mAreaMap, tmpAreaId);
        if(area!=-1){
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mAreaWheel.setCurrentItem(area);
                }
            }, 600);
        }
        cursor.close();
        db.close();
        mHandler.sendEmptyMessage(SET_CITY);
    }
    
    /**
     * Linear search for the position whose model id equals o, returning -1 when none matches; for
     * a map {0: id 7, 1: id 9} and o "9" it returns 1. equals is called on each entry's modelId,
     * so every entry must have one.
     */
    private Integer keyString(HashMap<Integer, Model> map, String o) {
        Iterator<Integer> iterator = map.keySet().iterator();
        Integer keyString = -1;
        while (iterator.hasNext()) {
            keyString = iterator.next();
            if (map.get(keyString).modelId.equals(o)) {
                return keyString;
            }
        }
        return -1;
    }
    /**
     * Drops focus from the three text fields before a popup or another screen opens.
     */
    private void clearEditFocus() {
        mShopNameEdt.clearFocus();
        mShopAddressEdt.clearFocus();
        mShopTelEdt.clearFocus();
    }
    /**
     * Shared by both add buttons: records which group the next image belongs to, then offers the
     * choices in mPhotoWay. Item 0 launches the camera with EXTRA_OUTPUT set to a new file in the
     * app's external directory; any other item opens the image picker and reserves a new path for
     * the scaled copy. Path and Uri are kept in fields because onActivityResult reads them after
     * the other app returns.
     */
    private class AddPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.act_shop_info_shop_photo_add_iv) {
                isShopPhoto = true;
            } else {
                isShopPhoto = false;
            }

            new AlertDialog.Builder(context).setItems(mPhotoWay, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        // 启动相机
                        String fileNameString = DataUtils.getPhotoName();
                        // The camera writes the photo straight to this file, so mtempFilePath
                        // already names the image when the result arrives.
                        mtempFilePath = DataUtils.getExternalDirectory(context)
                                + fileNameString;
                        File file = new File(mtempFilePath);
                        mPhotoUriTemp = Uri.fromFile(file);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUriTemp);
                        startActivityForResult(intent, CAMERA_CODE);
                    } else {
                        // 打开相册
                        String fileNameString = DataUtils.getPhotoName();
                        mtempFilePath = DataUtils.getExternalDirectory(context)
                                + fileNameString;
                        // The picked image is scaled into this path later, so both sources end up
                        // at mtempFilePath.
                        mPhotoUriTemp = Uri.parse("file://" + mtempFilePath);
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, GALLERY_CODE);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            }).show();

        }

    }
    /**
     * Wheel adapter over a position-keyed region map; the item count is the map size (0 for null)
     * and item i shows the name at key i. A new row view is inflated on every call, so convertView
     * is not reused.
     */
    class AreaAdpter extends AbstractWheelAdapter {
        private HashMap<Integer, Model> contentMap;

        protected AreaAdpter(HashMap<Integer, Model> contentMap) {
            this.contentMap = contentMap;
        }

        @Override
        public int getItemsCount() {
            return contentMap == null ? 0 : contentMap.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(ShopInfoActivity.this).inflate(R.layout.item_wheel_pca, null);
            viewHolder.mTitleTv = (TextView) convertView.findViewById(R.id.item_area_name_tv);
            if (!TextUtils.isEmpty(contentMap.get(index).modelNm)) {
                viewHolder.mTitleTv.setText(contentMap.get(index).modelNm);
            }
            return convertView;
        }

        class ViewHolder {
            TextView mTitleTv;
        }
    }
    /**
     * Pair of database id and display name for one province, city or area row.
     */
    private class Model {
        private String modelId;
        private String modelNm;

        public Model(String id, String nm) {
            this.modelId = id;
            this.modelNm = nm;
        }
    }
    /**
     * Carries the file path and slot of the pending upload through the token request, so the
     * upload starts as soon as the token arrives.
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
            if (!isPageStop) {
                super.onStart();
                showProgress(getResources().getString(R.string.loading));
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                // The expiry is parsed as local time in the yyyy-MM-dd HH:mm:ss pattern into epoch
                // milliseconds and saved with the token in preferences. If the date does not
                // parse, nothing is saved and no upload starts, though mUploadToken already holds
                // the new token.
                mUploadToken = response.getString("uptoken");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                long expire = format.parse(response.getString("expires")).getTime();
                PrefUtils.writeString(application, "upload_token", mUploadToken);
                PrefUtils.writeLong(application, "expire", expire);

                uploadPhoto(filePath, target);
            } catch (JSONException e) {
                Log.e(TAG, "json string parse error(GetUploadToken)");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Progress is dismissed here only while the page is running.
            if (!isPageStop) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissProgress();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (!isPageStop) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dissProgress();
            }
        }
    }

    /**
     * Pages through the environment photos for the full-screen viewer. The count is the number of
     * the highest filled slot, a slot counting as filled when it has a key or a local Uri: with
     * slots one and two filled it is 2, with only slot three filled it is still 3. Each page uses
     * the local Uri when present, otherwise the full image by key with the _sm.png path as the
     * loading image.
     */
    private class BigPhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TextUtils.isEmpty(mEnvironmentPhotoKey3)&&mEnvironmentPhotoUri3==null?
                    TextUtils.isEmpty(mEnvironmentPhotoKey2)&&mEnvironmentPhotoUri2==null? 
                            TextUtils.isEmpty(mEnvironmentPhotoKey1)&&mEnvironmentPhotoUri1==null? 0:1:2:3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            if(position==0){
                if(mEnvironmentPhotoUri1!=null){
                    photoView.setImageURI(mEnvironmentPhotoUri1);
                }else{
                    
                    mImageFetcherBig.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                            + mEnvironmentPhotoKey1 + "_sm.png");
                    mImageFetcherBig.loadImage(application.getShopUser().getPicHost() + mEnvironmentPhotoKey1,
                            mEnvironmentPhotoKey1, photoView);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }else if(position==1){
                if(mEnvironmentPhotoUri2!=null){
                    photoView.setImageURI(mEnvironmentPhotoUri2);
                }else{
                    
                    mImageFetcherBig.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                            + mEnvironmentPhotoKey2 + "_sm.png");
                    mImageFetcherBig.loadImage(application.getShopUser().getPicHost() + mEnvironmentPhotoKey2,
                            mEnvironmentPhotoKey2, photoView);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }else if(position==2){
                if(mEnvironmentPhotoUri3!=null){
                    photoView.setImageURI(mEnvironmentPhotoUri3);
                }else{
                    
                    mImageFetcherBig.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp") + "/"
                            + mEnvironmentPhotoKey3 + "_sm.png");
                    mImageFetcherBig.loadImage(application.getShopUser().getPicHost() + mEnvironmentPhotoKey3,
                            mEnvironmentPhotoKey3, photoView);
                }
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // A tap on any page closes the overlay, as on the single-image view.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
                @Override
                public void onViewTap(View view, float x, float y) {
                    mBigPhotoRl.setVisibility(View.GONE);
                }
            });
            return photoView;
        }

        /**
         * Pages are plain PhotoViews, so removing the view is the only cleanup, and
         * isViewFromObject compares the view with the object instantiateItem returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    /**
     * Shows a progress dialog for the save; if the page is still running and the response's
     * successful flag is true, it toasts that the request awaits review and closes the screen. A
     * false flag keeps the form open with no message from this handler.
     */
    private class UpdateShopInfoResponseHandler extends MyJsonHttpResponseHandler{
        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if(!isPageStop){
                super.onSuccess(statusCode, headers, response);
                try {
                    if(response.getBoolean("successful")){
                        showToast("请求提交成功，等待审核通过");
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               
            }
        }
        
        @Override
        public void onFinish() {
            dissProgress();
        }
    }
    /**
     * Parses the shop record into the tmp fields, then starts two paths: queryPCAName on a new
     * thread for the region names and wheel positions, and GET_SHOP_INFO through mHandler for the
     * rest of the form. A missing field throws JSONException, which is printed, and no form update
     * is posted.
     */
    private class GetShopInfoResponseHandler extends MyJsonHttpResponseHandler{
        @Override
        public void onStart() {
            super.onStart();
            showProgress(getResources().getString(R.string.loading), true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if(!isPageStop){
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject sp = response.getJSONObject("sp");
                    
                    // envPic is JSON array text flattened by removing brackets and quotes, so
                    // ["a","b"] becomes a,b.
                    tmpEnvPic = response.getString("envPic").replace("[", "").replace("]", "").replace("\"", "");
                    tempSpNm = sp.getString("spNm");
                    tmpCover = sp.getString("cover");
                    tmpPhone = sp.getString("phone");
                    tmpProvinceId = sp.getString("province");
                    tmpCityId = sp.getString("city");
                    tmpAreaId = sp.getString("area");
                    tmpAddr = sp.getString("spAddr");
                    tmpLng = sp.getString("lng");
                    tmpLat = sp.getString("lat");
                    tmpSupportCarBrand = sp.getString("supportCarBrand");
                    tmpSupportBsts = sp.getString("supportBsts");
                    tmpStTime = sp.getString("stTime");
                    tmpEtTime = sp.getString("etTime");
                    tmpIsEdit=sp.getInt("isEdit");
                    new Thread(new Runnable() {
                        public void run() {
                            queryPCAName(tmpProvinceId,tmpCityId,tmpAreaId);
                         };
                    }).start();
                    
                    mHandler.sendEmptyMessage(GET_SHOP_INFO);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               
            }
        }
        
        @Override
        public void onFinish() {
            dissProgress();
        }
    }

    /**
     * Wheel adapter over the outer mTime array, shared by both time wheels; the map-taking
     * constructor ignores its argument. Like AreaAdpter it inflates a fresh row for every item.
     */
    class TimeAdpter extends AbstractWheelAdapter {
        public TimeAdpter() {
        }
        protected TimeAdpter(HashMap<Integer, Model> contentMap) {

        }

        @Override
        public int getItemsCount() {
            return mTime == null ? 0 : mTime.length;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(ShopInfoActivity.this).inflate(R.layout.item_wheel_time, null);
            viewHolder.mTitleTv = (TextView) convertView.findViewById(R.id.item_area_name_tv);
            if (!TextUtils.isEmpty(mTime[index])) {
                viewHolder.mTitleTv.setText(mTime[index]);
            }
            return convertView;
        }

        class ViewHolder {
            TextView mTitleTv;
        }
    }

}
