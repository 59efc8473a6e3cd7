/*
 * Lets the user pick which vehicle brands a service covers, from every row of T_B_BRAND in
 * carmodel.db, and returns the choice as a comma-separated code list. onCreate loads the brand
 * list first, then reads the preselected codes from the "sb" extra, builds CarBrandAdapter, and
 * wires the letter side bar, the select-all checkbox and the top-right text view. That text view
 * doubles as a mode switch: once it reads "确定", a tap returns "count" and "cds" with RESULT_OK.
 * The adapter is handed mHandler, through which the label can be switched (what 123) or the
 * select-all box unticked (what 124).
 */
package com.torrotor.mobile.shop.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.shop.scj.adapter.CarBrandAdapter;
import com.torrotor.mobile.shop.scj.model.CarBrand;
import com.torrotor.mobile.shop.scj.utils.DBUtils;
import com.torrotor.mobile.shop.scj.view.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PickServiceVehicleBrandActivity extends BaseActivity implements
        View.OnClickListener {
    private SideBar sideBar;
    private TextView dialog;
    private CarBrandAdapter adapter;
    private List<CarBrand> carBrandList;
    private ImageView mBackIv;
    private ListView mBrandLv;
    private TextView mSelectAllTv;
    private CheckBox mCheckAllCb;
    /**
     * Outgoing selection string: it starts as the incoming list and is overwritten with the
     * adapter's codes on confirm.
     */
    private String mSelectBrandCDs = "";
    private int selectCount = 0;
    /**
     * Toggled by taps on the top-right text and set directly by the checkbox.
     */
    private boolean isSelectAll = false;
    /**
     * Raw "sb" extra. Only whether it is empty decides if the back key and back icon may close the
     * screen.
     */
    private String selectBrandCDS = "";

    private static final String DATABASE_NAME = "carmodel.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_service_vehicle_brand);
        init();
        getExtraData();
        findViews();
        addListeners();
        initViews();
        excuteTask();
    }

    /**
     * Every back key-down is consumed by returning true, so the system back action never runs. The
     * screen closes only when the incoming list was non-empty, the same rule the back icon
     * follows.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (TextUtils.isEmpty(selectBrandCDS)) {
                showToast("请选择服务车型");
            } else {
                finish();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 123) {
                mSelectAllTv.setText("确定");
            } else if (msg.what == 124) {
                mCheckAllCb.setChecked(false);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        // Must run before initViews, because the adapter is built from carBrandList.
        initCarModelData();
    }

    private void getExtraData() {
        selectBrandCDS = getIntent().getStringExtra("sb");
    }

    private void findViews() {
        sideBar = (SideBar) findViewById(R.id.act_pick_service_vehicle_brand_sidrbar);
        dialog = (TextView) findViewById(R.id.act_pick_service_vehicle_brand_dialog);
        sideBar.setTextView(dialog);

        mBackIv = (ImageView) findViewById(R.id.act_pick_service_vehicle_brand_back_iv);
        mSelectAllTv = (TextView) findViewById(R.id.act_pick_service_vehicle_brand_right_select_all_tv);
        mBrandLv = (ListView) findViewById(R.id.act_pick_service_vehicle_brand_lv);
        mCheckAllCb = (CheckBox) findViewById(R.id.act_pick_service_vehicle_brand_select_all_cb);
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mSelectAllTv.setOnClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter maps the touched letter to a list position. -1 means no brand is
                // filed under that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mBrandLv.setSelection(position);
                }

            }
        });
        mCheckAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking selects every brand and switches the label to confirm mode. Unticking
                // clears the adapter's selection. Both refresh the list.
                if (isChecked) {
                    isSelectAll = true;
                    if (isSelectAll) {
                        adapter.addAllBrand();
                        mSelectAllTv.setText("确定");
                    }
                    adapter.refreshAdapter();
                } else {
                    isSelectAll = false;
                    adapter.clearSelect();
                    adapter.refreshAdapter();
                }
            }
        });

    }

    private void initViews() {
        if (!TextUtils.isEmpty(selectBrandCDS)) {
            mSelectBrandCDs = selectBrandCDS;
            // A TreeSet sorts and de-duplicates the codes, e.g. "B2,A1,B2" becomes {A1, B2}. This
            // local set shadows the String field of the same name.
            String[] sbCD = selectBrandCDS.split(",");
            TreeSet<String> mSelectBrandCDs = new TreeSet<String>();
            for (int i = 0; i < sbCD.length; i++) {
                mSelectBrandCDs.add(sbCD[i]);
            }
            adapter = new CarBrandAdapter(context, carBrandList, mHandler, mSelectBrandCDs);
        } else {
            adapter = new CarBrandAdapter(context, carBrandList, mHandler);
        }

        mBrandLv.setAdapter(adapter);
        selectCount = adapter.getSelectBrandCount();
        // The adapter's selected count is compared with the fixed value 137. Because the checkbox
        // listener is already registered, ticking here also runs addAllBrand and relabels the
        // text.
        if (selectCount == 137) {
            mCheckAllCb.setChecked(true);
        }
    }

    private void excuteTask() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.act_pick_service_vehicle_brand_back_iv:
            if (TextUtils.isEmpty(selectBrandCDS)) {
                showToast("请选择服务车型");
            } else {
                finish();
            }
            break;
        case R.id.act_pick_service_vehicle_brand_right_select_all_tv:
            // The label's text is the mode: in confirm mode a tap returns the selection, otherwise
            // it toggles select-all.
            if (mSelectAllTv.getText().toString().equals("确定")) {
                selectCount = adapter.getSelectBrandCount();
                if (selectCount == 0) {
                    showToast(R.string.select_vehicle_tips);
                } else {
                    // The set's toString is stripped to a bare list, e.g. "[A1, B2]" becomes "A1,
                    // B2", and the spaces are removed below to give "A1,B2".
                    mSelectBrandCDs = adapter.getmSelectBrandCDs().toString().replace("[", "")
                            .replace("]", "").trim();
                    selectCount = adapter.getSelectBrandCount();
                    Intent data = new Intent();
                    data.putExtra("count", selectCount);
                    data.putExtra("cds",
                            mSelectBrandCDs.replace(" ", ""));
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else {
                // Only toggling on selects everything and enters confirm mode. Toggling off just
                // refreshes, leaving the current selection in place.
                isSelectAll = !isSelectAll;
                if (isSelectAll) {
                    adapter.addAllBrand();
                    mSelectAllTv.setText("确定");
                }
                adapter.refreshAdapter();
            }
            break;
        default:
            break;
        }
    }

    private void initCarModelData() {
        carBrandList = new ArrayList<CarBrand>();

        // The result columns are read by index, so the getString positions 0–3 must follow the
        // order of the SELECT list.
        SQLiteDatabase db = DBUtils.openDatabase(context, DATABASE_NAME, R.raw.carmodel);
        Cursor cursor = db
                .rawQuery(
                        "SELECT BRAND_ID, BRAND_KEY, BRAND_CD, BRAND_NM FROM T_B_BRAND ",
                        null);

        // On an empty table, isAfterLast is already true after moveToFirst, so the loop is skipped
        // and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CarBrand cBrand = new CarBrand();
            cBrand.setBrandId(cursor.getString(0));
            cBrand.setBrandKey(cursor.getString(1));
            cBrand.setBrandCD(cursor.getString(2));
            cBrand.setBrandName(cursor.getString(3));
            carBrandList.add(cBrand);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }
}
