/*
 * Shows a Baidu map centred on the device and, when the launching intent carries "lat" and "lng"
 * extras, plans and draws a driving route from the first location fix to that point. onCreate
 * initialises the SDK, inflates the MapView, sets compass mode and registers a location listener,
 * and then InitLocation starts updates every 10 s. The listener keeps the latest fix in stll and
 * the address fields. The first fix moves the camera and starts the route search, whose answer
 * arrives in onGetDrivingRouteResult and is drawn by MyDrivingRouteOverlay. One PopDialog is
 * shared by all of these steps, and MapView lifecycle calls are forwarded from the activity's own.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.jalbedor.blc.publicview.PopDialog;

import java.util.ArrayList;

public class MapViewActivity extends Activity implements BaiduMap.OnMapClickListener,
		OnGetRoutePlanResultListener, View.OnClickListener,
		android.widget.CompoundButton.OnCheckedChangeListener {
	MapView mMapView;
	BaiduMap mBaiduMap;
	private MKOfflineMap OfflineMap;

	CheckBox CollectBtn;

	// UI相关
	BitmapDescriptor bd;

	MyLocationData locData;
	// 定位相关
	LocationClient mLocClient;
	/**
	 * Gates the one-time camera move and route search, so the periodic fixes after the first only
	 * update position data.
	 */
	boolean isFirstLoc = true; // 是否首次定位

	/**
	 * Null until the first fix arrives; used as the route start and as the target of the
	 * my-location button.
	 */
	LatLng stll;

	double latitude = 0, longitude = 0;// 地理位置信息
	String AddrStr = "", CityStr = "", Citycode = "";
	BitmapDescriptor mCurrentMarker;

	MyLocationConfiguration.LocationMode mCurrentMode;

	RoutePlanSearch mSearch = null;

	PopDialog mPopDialog;

	RouteLine route = null;
	LatLng endLatLng;

	private ArrayList<MKOLUpdateElement> localMapList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the layout inflates a MapView that needs the
		// initialised SDK.
		SDKInitializer.initialize(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainmapview);

		mPopDialog = new PopDialog(this);

		mMapView = (MapView) findViewById(R.id.mapView);
		// Whichever comes first closes this dialog: map loaded, a changed fix, or the route
		// result.
		mPopDialog.show("路线加载中...");
		mBaiduMap = mMapView.getMap();
		mCurrentMode = LocationMode.COMPASS;
		// Applies compass mode with a null marker, so the default location icon is used.
		setCurrentMode();

		// 是否显示放大缩小控件
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		mBaiduMap.setOnMapClickListener(this);
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				mPopDialog.cancel();
			}
		});

		mLocClient = new LocationClient(this);

		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null || mMapView == null) {
					Toast.makeText(MapViewActivity.this, "无法获取地理位置", Toast.LENGTH_SHORT).show();
				} else {

					// A repeated fix with identical coordinates skips the redraw and the field
					// updates, but still reaches the isFirstLoc check below.
					if (locData == null
							|| locData.latitude != location.getLatitude()
							|| locData.longitude != location.getLongitude()) {
						// Keeps the heading the map already shows; 100.0f is used only while the
						// map has no location data yet.
						locData = new MyLocationData.Builder()
								.direction(
										mBaiduMap.getLocationData() != null ? mBaiduMap
												.getLocationData().direction
												: 100.0f)
								.latitude(location.getLatitude())
								.longitude(location.getLongitude()).build();
						mBaiduMap.setMyLocationData(locData);// 设置定位数据

						// 关闭定位缓冲框
						mPopDialog.cancel();
						stll = new LatLng(location.getLatitude(),
								location.getLongitude());

						latitude = location.getLatitude();
						longitude = location.getLongitude();
						Citycode = location.getCityCode();
						CityStr = location.getCity();
						AddrStr = location.getAddrStr();
					}
					// 跳转到我的位置
					if (isFirstLoc) {
						isFirstLoc = false;
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngZoom(stll, 14.0f);
						mBaiduMap.animateMapStatus(u);

						// Route planning happens only when "lat" is present; "lng" is read with a
						// default of 0, so an intent carrying only lat=30.5 routes to (30.5, 0).
						if (getIntent().hasExtra("lat")) {
							double lat = getIntent().getDoubleExtra("lat", 0);
							double lng = getIntent().getDoubleExtra("lng", 0);
							endLatLng = new LatLng(lat, lng);

							// 定位到我们的位置
							// 定位初始化
							mCurrentMode = LocationMode.COMPASS;
							mBaiduMap
									.setMyLocationConfigeration(new MyLocationConfiguration(
											mCurrentMode, true, mCurrentMarker));

							PlanNode stNode = PlanNode.withLocation(stll);

							PlanNode enNode = PlanNode.withLocation(endLatLng);

							// Created only on the first fix; registering this activity as listener
							// routes the answer to onGetDrivingRouteResult.
							mSearch = RoutePlanSearch.newInstance();
							mSearch.setOnGetRoutePlanResultListener(MapViewActivity.this);
							mSearch.drivingSearch(new DrivingRoutePlanOption()
									.from(stNode).to(enNode));
						}
					}
				}

			}

			@Override
			public void onConnectHotSpotMessage(String arg0, int arg1) {
			}
		});

		// Called after the listener is registered, so the first fix is delivered to it.
		InitLocation();

		findViewById(R.id.mylocation).setOnClickListener(this);

		findViewById(R.id.mapview_back).setOnClickListener(this);

	}

	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		// A 10000 ms scan span gives periodic fixes, each passing through the listener above.
		option.setScanSpan(10000);
		option.setAddrType("all");
		option.setProdName("通过GPS定位我当前的位置");
		option.disableCache(true); // 禁止启用缓存定位
		option.setPriority(1); // 设置定位优先级
		mLocClient.setLocOption(option);
		mLocClient.start();

		// Reuses the dialog shown in onCreate, replacing its text.
		mPopDialog.show("获取定位中...");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("Tab", "AAAAAAAAAA____onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// activity 恢复时必须调用
		mMapView.onResume();
		Log.i("Tab", "AAAAAAAAAA____onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// activity 暂停时必须调用
		mMapView.onPause();
		Log.i("Tab", "AAAAAAAAAA____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Tab", "AAAAAAAAAA____onStop");
	}

	@Override
	public void onDestroy() {
		Log.i("Tab", "AAAAAAAAAA____onDestroy");
		super.onDestroy();
		// Location stops before the map is torn down; a callback arriving after mMapView is nulled
		// takes the toast branch instead of touching the map.
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		if (bd != null) {
			bd.recycle();
		}

	}

	/**
	 * Re-applies whatever mode mCurrentMode holds, with a null marker; each case assigns the mode
	 * to itself, and any other value changes nothing.
	 */
	private void setCurrentMode() {
		mCurrentMarker = null;
		switch (mCurrentMode) {
		case NORMAL:

			mCurrentMode = LocationMode.NORMAL;
			mBaiduMap
					.setMyLocationConfigeration(new MyLocationConfiguration(
							mCurrentMode, true, mCurrentMarker));
			break;
		case FOLLOWING:
			mCurrentMode = LocationMode.FOLLOWING;
			mBaiduMap
					.setMyLocationConfigeration(new MyLocationConfiguration(
							mCurrentMode, true, mCurrentMarker));
			break;
		case COMPASS:
			mCurrentMode = LocationMode.COMPASS;
			mBaiduMap
					.setMyLocationConfigeration(new MyLocationConfiguration(
							mCurrentMode, true, mCurrentMarker));
			break;
		default:
			break;
		}
	}

	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	}

	@Override
	public void onMapClick(LatLng arg0) {
	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}

	@Override
	public void onGetBikingRouteResult(BikingRouteResult arg0) {

	}

	/**
	 * Closes the dialog first, whatever the outcome; a null result or any error shows a toast and
	 * returns. On success it keeps the first route line, draws it with the custom overlay, lets
	 * the overlay handle marker clicks and zooms to fit the whole route.
	 */
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		mPopDialog.cancel();
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有岐义
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			route = result.getRouteLines().get(0);
			MyDrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
			mBaiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
		}
	}

	@Override
	public void onGetIndoorRouteResult(IndoorRouteResult arg0) {

	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult arg0) {

	}

	@Override
	public void onGetMassTransitRouteResult(MassTransitRouteResult arg0) {

	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult arg0) {

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.mapview_back:
			finish();
			break;
		case R.id.mylocation:
			// Recentres on the last stored fix at the same zoom level 14 used for the first fix.
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(stll, 14.0f));
			break;
		}
	}

	/**
	 * Draws the driving route with custom start and end icons; the line colour is the base
	 * class's.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public int getLineColor() {
			return super.getLineColor();
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
		}

	}

}
