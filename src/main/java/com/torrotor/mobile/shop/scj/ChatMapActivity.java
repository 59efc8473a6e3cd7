/*
 * Shows an AMap map in one of two modes. When the "currentPosition" extra is set, it marks the
 * coordinates passed in the intent. Otherwise it acts as its own LocationSource and takes a single
 * network fix. In send mode, the complete button takes the map centre, reverse-geocodes it, and
 * returns latitude, longitude and address through the result intent. After the first fix,
 * onLocationChanged calls deactivate, which stops updates until the map calls activate again.
 */
package com.torrotor.mobile.shop.scj;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class ChatMapActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener,
		LocationSource, AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

	private static final String TAG = "ChatMapLocationActivity";
	private MapView mapView;
	private AMap aMap;
	private LocationManagerProxy aMapLocManager = null;
	private LocationSource.OnLocationChangedListener mListener;

	private GeocodeSearch geocoderSearch;
	private boolean myLocMaker = false;

	private ImageView mBackIv;
	private TextView mCompleteTv;

	/**
	 * Set from the "send" extra. Only in this mode do the complete button and reverse geocoding
	 * take effect.
	 */
	private boolean isSendLocation = false;
	/**
	 * Cleared inside the first activate, so any later activation falls through to a device
	 * location request.
	 */
	private boolean isCurrent = false;

	/**
	 * Both stay 0 until a fix or the intent's coordinates arrive; onClick treats either one being
	 * 0 as no position yet.
	 */
	private double mLati = 0;
	private double mLong = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		isSendLocation = intent.getBooleanExtra("send", false);
		isCurrent = intent.getBooleanExtra("currentPosition", false);
		
		setContentView(R.layout.activity_chat_map);
		mapView = (MapView) findViewById(R.id.act_chat_map_location_mapview);
		// The MapView must receive onCreate before init calls getMap on it.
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
		// Stops location updates while the activity is paused.
		deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	

	private void init() {
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}
	
	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setOnMapClickListener(this);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
	}

	private void getExtraData() {

	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_chat_map_location_back_iv);
		mCompleteTv = (TextView) findViewById(R.id.act_chat_map_location_complete_tv);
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
		case R.id.act_chat_map_location_back_iv:
			finish();
			break;
		case R.id.act_chat_map_location_complete_tv:
			// Ignores the tap until a position exists. After that, the current map centre replaces
			// the fix, so a panned map sends the panned position.
			if(mLati == 0 || mLong == 0){
				return;
			}
			mLati = aMap.getCameraPosition().target.latitude;
			mLong = aMap.getCameraPosition().target.longitude;
			if(isSendLocation){
				getAddress(new LatLonPoint(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude));
			}
			break;
		default:
			break;
		}
	}
	
	public void getAddress(final LatLonPoint latLonPoint) {
		showProgress(false);
		// Searches within 200 m of the point in the AMap coordinate system. The answer arrives
		// asynchronously in onRegeocodeSearched, which also dismisses the progress.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onMapClick(LatLng latlng) {

	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		 // In the currentPosition branch no location request is made: the camera jumps to the
		 // intent's "lat"/"lng" at zoom 18, a marker is added, and the complete button is hidden.
		 mListener = listener;
		if(isCurrent){
			isCurrent = false;
			
			mLati = getIntent().getDoubleExtra("lat", 0);
			mLong = getIntent().getDoubleExtra("lng", 0);
			
			aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLati, mLong)));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location));
			markerOptions.position(new LatLng(mLati, mLong));
			aMap.addMarker(markerOptions);
			
			findViewById(R.id.chat_location).setVisibility(View.GONE);
			((TextView)findViewById(R.id.act_chat_map_location_title)).setText("位置信息");
			mCompleteTv.setEnabled(false);
			mCompleteTv.setVisibility(View.GONE);
		}else{
			if (aMapLocManager == null) {
				aMapLocManager = LocationManagerProxy.getInstance(this);
	
				// Requests network positions at least 2000 ms and 10 m apart; only the first one
				// is used.
				aMapLocManager.requestLocationUpdates(
						LocationProviderProxy.AMapNetwork, 2000, 10, this);
			}
		} 
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		// Clearing the proxy lets the next activate create and register a new one.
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
		// mListener is null after deactivate, so fixes that arrive late are ignored.
		if (mListener != null && aLocation != null) {
			mLati = aLocation.getLatitude();
			mLong = aLocation.getLongitude();
			
			aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLati, mLong)));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
			if(isSendLocation){
				// In send mode any markers are cleared and the chat_location view is shown
				// instead; the complete button becomes usable only from here.
				aMap.clear();
				findViewById(R.id.chat_location).setVisibility(View.VISIBLE);
				mCompleteTv.setEnabled(true);
			}else if (!myLocMaker) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location));
				markerOptions.position(new LatLng(mLati, mLong));
				aMap.addMarker(markerOptions);
				myLocMaker = true;
			}
			deactivate();
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		dissProgress();
		String addressName = "位置信息";
		// Only rCode 0 with a formatted address replaces the default title. Every other case shows
		// a toast but still returns the coordinates with the default address.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				addressName = result.getRegeocodeAddress().getFormatAddress() + "附近";
			} else {
				showToast("获取地址信息失败");
			}
		} else if (rCode == 27) {
			showToast("获取地址信息失败，请检查您的网络设置");
		} else if (rCode == 32) {
			showToast("获取地址信息失败");
		} else {
			showToast("获取地址信息失败");
		}
		// The launching intent is reused as the result data, carrying "latitude", "longitude" and
		// "address".
		Intent intent = getIntent();
		intent.putExtra("latitude", mLati);
		intent.putExtra("longitude", mLong);
		intent.putExtra("address", addressName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
