/*
 * Lets the user pick a point on an AMap map and returns it through the public static mLati and
 * mLong, so the result is shared through the class rather than in an Intent. The activity is its
 * own location source: in activate it either centres on lat and lng extras, when the
 * currentPosition extra is true, or starts AMap network location updates. The first non-null fix
 * centres the map, enables the complete button and stops updates. A null fix shows a dialog whose
 * text depends on whether GPS is on. Pressing complete stores the map centre and returns
 * RESULT_OK.
 */
package com.torrotor.mobile.shop.scj;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.torrotor.mobile.shop.scj.view.LightDialog;

public class SelectMapLocationActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener,
        LocationSource, AMap.OnMapClickListener {

    private static final String TAG = SelectMapLocationActivity.class.getSimpleName();

    /**
     * 回退
     */
    private ImageView mBackIv;

    /**
     * 完成
     */
    private TextView mCompleteTv;

    /**
     * Static and shared by every instance; 0.0 marks "not set" for the complete check, so values
     * left by an earlier instance also count.
     */
    public static double mLati = 0.0;

    public static double mLong = 0.0;

    // 地图
    private MapView mapView;

    // AMapLocationManager
    private LocationManagerProxy aMapLocManager = null;

    // 定位监听
    private LocationSource.OnLocationChangedListener mListener;

    private AMap aMap;

    /**
     * One-shot flag cleared in activate, so a later activation falls back to live location.
     */
    private boolean isCurrent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCurrent = getIntent().getBooleanExtra("currentPosition", false);

        setContentView(R.layout.activity_select_map_location);
        mapView = (MapView) findViewById(R.id.act_select_map_location_mapview);
        // AMap requires the MapView to receive the activity's lifecycle calls, here and in
        // onResume, onPause and onDestroy.
        mapView.onCreate(savedInstanceState);
        findViews();
        init();
        getExtraData();

        addListeners();

        initViews();
        excuteTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops location updates while the page is not visible.
        this.deactivate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void init() {
        // Setting up the map only once keeps its listeners from being registered again.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置一些map的属性
     */
    private void setUpMap() {
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setOnMapClickListener(this);
        // 设置定位的类型为定位模式 ，可以由定位 LOCATION_TYPE_LOCATE、跟随 LOCATION_TYPE_MAP_FOLLOW
        // 地图根据面向方向旋转 LOCATION_TYPE_MAP_ROTATE三种模式
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

    }

    private void getExtraData() {

    }

    private void findViews() {
        mBackIv = (ImageView) findViewById(R.id.act_select_map_location_back_iv);
        mCompleteTv = (TextView) findViewById(R.id.act_select_map_location_complete_tv);
    }

    private void addListeners() {
        mBackIv.setOnClickListener(this);
        mCompleteTv.setOnClickListener(this);
    }

    private void initViews() {

    }

    private void excuteTask() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_select_map_location_back_iv:
                finish();
                break;
            case R.id.act_select_map_location_complete_tv:
                // Only acts after a position has been set: with both still 0.0, as before any fix
                // arrives, pressing complete does nothing.
                if (mLati != 0.0 && mLong != 0.0) {
                    // Replaces the stored fix with the camera centre, so the chosen point is
                    // wherever the user panned the map to.
                    mLati = aMap.getCameraPosition().target.latitude;
                    mLong = aMap.getCameraPosition().target.longitude;
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onMapClick(LatLng arg0) {

    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        if (isCurrent) {
            isCurrent = false;
            // Both extras must be present and numeric, as Double.parseDouble throws on null or
            // malformed text.
            String lat = getIntent().getStringExtra("lat");
            String lng = getIntent().getStringExtra("lng");
            mLati = Double.parseDouble(lat);
            mLong = Double.parseDouble(lng);
            aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng))));
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

            // Reveals the location pin view and enables the complete button, as the live-fix path
            // also does.
            findViewById(R.id.select_location).setVisibility(View.VISIBLE);
            mCompleteTv.setEnabled(true);
        } else {
            if (aMapLocManager == null) {
                // The manager is only created when none exists, so repeated activate calls don't
                // stack update requests.
                aMapLocManager = LocationManagerProxy.getInstance(this);
                // 每隔固定时间发起一次网络定位请求（最小间隔2000ms），在deactivate()中调用removeUpdates()和destory()取消定位
                aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
            }
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener makes onLocationChanged ignore late fixes; nulling the manager
        // lets deactivate run again harmlessly, as it does both after a fix and in onPause.
        mListener = null;
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destory();
        }
        aMapLocManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {

        // A fix is used only while a listener is set, meaning between activate and deactivate.
        if (mListener != null && aLocation != null) {
            mLati = aLocation.getLatitude();
            mLong = aLocation.getLongitude();
            // Removes earlier overlays before recentring on the new fix.
            aMap.clear();
            aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLati, mLong)));
            aMap.moveCamera(CameraUpdateFactory.zoomTo(18));

            findViewById(R.id.select_location).setVisibility(View.VISIBLE);
            mCompleteTv.setEnabled(true);

            // One fix is enough, so updates stop right after the map is centred.
            deactivate();
        }

        // A null fix shows a dialog: with GPS on it only informs, and with GPS off its confirm
        // button opens the location settings.
        if (aLocation == null) {

            boolean isGPSOpen = isGPSOpen();
            if (isGPSOpen) {
                LightDialog.Builder builder = new LightDialog.Builder(SelectMapLocationActivity.this);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.location_failure_tips);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                LightDialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.show();
            } else {
                LightDialog.Builder builder = new LightDialog.Builder(SelectMapLocationActivity.this);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.location_failure_tips2);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingGSP();
                    }
                });
                LightDialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.show();
            }
        }
    }

    /**
     * 判断gps是否开启
     * 
     * @return true 表示开启
     */
    private boolean isGPSOpen() {
        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        boolean gps = false;
        try {
            // A SecurityException is swallowed, leaving the result false, so the user is offered
            // the GPS settings.
            gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {

        }

        return gps;
    }

    /**
     * 设置gps
     */
    private void settingGSP() {
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // resolveActivity returns null when no app handles the settings action; then nothing is
        // started.
        ComponentName cn = intent.resolveActivity(pm);

        if (cn != null) {
            startActivity(intent);
        }
    }
}
