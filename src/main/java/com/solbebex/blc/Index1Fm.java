/*
 * Hosts the home map screen: it shows the user's position and pins nearby charging stations, and
 * opens a detail panel for the station the user taps. The location client calls back about once a
 * minute, and the first fix starts an ElectNearbyThread request on a background thread. Server
 * replies (the nearby list or a favourite change) go to MyHandler on the main thread. There they
 * are decrypted, parsed and drawn as markers, and the markers are cached in OOs and StackMap so
 * taps, map clicks and onResume can redraw them. Favourite toggles go through SiteCollectThread,
 * and when one succeeds the station list is fetched again.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class Index1Fm extends Fragment implements OnClickListener,
		InfoWindow.OnInfoWindowClickListener {
	// 定位相关
	View MainView;
	private LocationClient mLocClient;
	private MyLocationData locData;
	/**
	 * Stays true until the first location callback has moved the camera and started the first
	 * station fetch; later fixes only update the position.
	 */
	private boolean isFirstLoc = true;// 是否首次定位

	// 地图
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * End point for route planning, set to the position of the last tapped station marker.
	 */
	private LatLng endLatLng;
	private RelativeLayout mView;

	// 电站标记图标
	private BitmapDescriptor bd;
	/**
	 * Static, so it holds the last known user position for every instance; it is null until the
	 * first fix arrives, and the code that reads it does not check for null.
	 */
	public static LatLng stll;

	// 经纬度
	private double latitude = 0.0;
	/**
	 * Both coordinates stay 0.0 until the first fix, and onStart and the search button treat 0.0
	 * as "no position yet".
	 */
	private double longitude = 0.0;

	/**
	 * Comes from the location result, which asks for address data, and is sent as the "city" field
	 * of the nearby-station request.
	 */
	private String CityStr = "";

	// 自定义内容
	private PopDialog mPopDialog;
	private Intent mIntent;

	/**
	 * Holds the most recently started fetch; each refresh replaces it with a new instance running
	 * on a new thread.
	 */
	ElectNearbyThread rt;
	/**
	 * The two values tell MyHandler which request produced the message and pick the branch that
	 * handles its reply.
	 */
	public final int ELECTNEARBY = 1;
	public final int SITECOLLECT = 2;

	String Tag = "Index1Fm";

	/**
	 * Set only when a phone number is shown, so the dial listener and onDestroy can close that
	 * dialog.
	 */
	Dialog TipDialog;

	// 基本信息
	private TextView NameTv;
	private TextView AddressTv;
	private TextView DistanceTv;

	private Button TelBtn;

	private TextView kPileNum;
	private TextView kFreeNum;
	private TextView mPileNum;
	private TextView mFreeNum;

	private Button RouteBtn;
	private CheckBox CollectBtn;
	private CheckBox isFree;

	/**
	 * Written by SiteCollectThread before its request, and read by MyHandler to choose the wording
	 * of the success toast.
	 */
	Boolean Iscollect;
	/**
	 * Marker options for the current station list, kept so the markers can be redrawn after
	 * mBaiduMap.clear() removes them on a marker tap or map click.
	 */
	ArrayList<OverlayOptions> OOs;
	/**
	 * Icon lists for a selected marker: icon1 when the station has free piles, icon2 when it has
	 * none.
	 */
	ArrayList<BitmapDescriptor> icon1;
	ArrayList<BitmapDescriptor> icon2;
	/**
	 * Last successful nearby-station reply, passed as a string to the search and list screens so
	 * they can show it without a new request.
	 */
	private JSONObject StackListJson;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("Tab", "Index1Fm____onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Tab", "Index1Fm____onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("Tab", "Index1Fm____onCreateView");
		MainView = inflater.inflate(R.layout.index1view, container, false);

		// 地图相关
		mMapView = (MapView) MainView.findViewById(R.id.mapView);
		// The loading dialog is shown before the map is set up, and the map-loaded callback and
		// the first location fix both cancel it.
		mPopDialog = new PopDialog(getActivity());
		mPopDialog.show("地图加载中...");
		setMapView();// 设置地图视图
		setBaiduMap();// 设置地图

		// 客户端定位设置
		setLocationClient();// 设置百度定位客户端
		// setLocationClient must run first: setLocation sets options on mLocClient and starts it.
		setLocation();// 设置百度定位

		// 设置事件监听
		MainView.findViewById(R.id.main_stack_list).setOnClickListener(this);
		MainView.findViewById(R.id.mylocation).setOnClickListener(this);
		MainView.findViewById(R.id.main_search).setOnClickListener(this);

		isFree = (CheckBox) MainView.findViewById(R.id.isfree);
		// The tag is 0 or 1 and is sent as the "isfree" request field, so the toggle filters the
		// server query rather than the markers already drawn.
		isFree.setTag(0);
		isFree.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					isFree.setTag(1);
				} else {
					isFree.setTag(0);

				}

				mPopDialog.show("更新电站...");
				// Clears the old markers at once, and the new thread redraws them when its reply
				// arrives.
				mBaiduMap.clear();
				rt = new ElectNearbyThread();
				new Thread(rt).start();

			}
		});

		// 底部基本信息
		mView = (RelativeLayout) MainView.findViewById(R.id.stackitem);

		NameTv = (TextView) MainView.findViewById(R.id.nametv);
		AddressTv = (TextView) MainView.findViewById(R.id.addresstv);
		DistanceTv = (TextView) MainView.findViewById(R.id.distancetv);

		TelBtn = (Button) MainView.findViewById(R.id.tel_btn);

		kPileNum = (TextView) MainView.findViewById(R.id.kpilenum);
		kFreeNum = (TextView) MainView.findViewById(R.id.kfreenum);
		mPileNum = (TextView) MainView.findViewById(R.id.mpilenum);
		mFreeNum = (TextView) MainView.findViewById(R.id.mfreenum);

		RouteBtn = (Button) MainView.findViewById(R.id.route_btn);
		CollectBtn = (CheckBox) MainView.findViewById(R.id.collect_btn);

		// 事件监听
		TelBtn.setOnClickListener(this);
		RouteBtn.setOnClickListener(this);
		mView.setOnClickListener(this);

		// The station detail panel stays hidden until a marker is tapped.
		mView.setVisibility(View.GONE);
		return MainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("Tab", "Index1Fm____onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();

		// A nonzero latitude means a fix has already arrived, so returning to the screen fetches
		// again; on the first start the first location callback triggers the fetch instead.
		if (latitude != 0.0) {
			mBaiduMap.clear();
			rt = new ElectNearbyThread();
			new Thread(rt).start();
		}

		Log.i("Tab", "Index1Fm____onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// 在activity执行onResume时必须调用mMapView. onResume ()
		mMapView.onResume();

		int Free_state_num = 0;

		// Redraws the cached stations with no network call. StackMap is null before the first
		// reply and after onDestroy, and then nothing is drawn.
		if (StackMap != null) {
			mBaiduMap.clear();
			OOs.clear();
			Iterator<Entry<String, JSONObject>> iter = StackMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, JSONObject> entry = iter.next();
				JSONObject ItemInfo = entry.getValue();

				try {

					// The camera moves back to the user at zoom 13 whenever any station is more
					// than 5 km away (the panel shows distance in kilometres); one such station is
					// enough.
					if (ItemInfo.getDouble("distance") > 5) {
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngZoom(stll, 13);
						mBaiduMap.animateMapStatus(u);
					}

					// Stations with at least one free pile get one icon and are counted for the
					// badge; all others get the second icon.
					if (ItemInfo.getInt("free") > 0) {
						Free_state_num++;
						bd = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_gcoding12);

					} else {
						bd = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_gcoding22);
					}

					LatLng llA = new LatLng(ItemInfo.getDouble("lat"),
							ItemInfo.getDouble("lng"));
					OverlayOptions ooA = new MarkerOptions().position(llA)
							.icon(bd).zIndex(9).draggable(true);

					OOs.add(ooA);
					mBaiduMap.addOverlay(ooA);

					// Re-puts each entry under the key it was stored with (lat then lng, joined
					// with no separator), which only replaces a value and does not disturb the
					// iteration.
					StackMap.put(
							ItemInfo.getDouble("lat") + ""
									+ ItemInfo.getDouble("lng"), ItemInfo);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			LinearLayout layout = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.free_state_num_layout,
							null);

			TextView free_state_num = (TextView) layout
					.findViewById(R.id.free_state_num);

			free_state_num.setText(Free_state_num + "");
			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent mIntent = new Intent();
					mIntent.setClass(getActivity(), NearbyStackActivity.class);
					mIntent.putExtra("latitude", latitude);
					mIntent.putExtra("longitude", longitude);
					mIntent.putExtra("Isfree", true);

					getActivity().startActivity(mIntent);

				}
			});

			// The badge with the free-station count is placed at the user's position, 150 pixels
			// above it, and tapping it opens the nearby list filtered to free stations.
			InfoWindow mInfoWindow = new InfoWindow(layout, stll, 150);

			mBaiduMap.showInfoWindow(mInfoWindow);

		}

		Log.i("Tab", "Index1Fm____onResume");
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i("Tab", "Index1Fm____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Tab", "Index1Fm____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("Tab", "Index1Fm____onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Location updates stop before the map is destroyed, so a late fix does not find mMapView
		// null.
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		// The map view is nulled here, and the location callback checks mMapView for null.
		mMapView.onDestroy();
		mMapView = null;

		if (bd != null) {
			bd.recycle();
		}

		mPopDialog.dismiss();

		OOs = null;

		if (TipDialog != null) {
			TipDialog.dismiss();
		}

		icon1 = null;
		icon2 = null;

		StackListJson = null;
		StackMap = null;
		Log.i("Tab", "Index1Fm____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("Tab", "Index1Fm____onDetach");
	}

	private void setMapView() {
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);
	}

	/**
	 * Gets the map from mMapView and installs the map listeners, so it must run after setMapView
	 * has the view set up and before any marker or location data is used.
	 */
	private void setBaiduMap() {
		mBaiduMap = mMapView.getMap();

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setBuildingsEnabled(true);

		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {

				// A click on empty map closes an open panel, then clears the map and re-adds the
				// plain markers from OOs, which drops the highlight icon and the free-count badge.
				if (mView.getVisibility() == View.VISIBLE) {
					mView.setVisibility(View.GONE);
					mBaiduMap.clear();

					for (int i = 0; i < OOs.size(); i++) {

						mBaiduMap.addOverlay(OOs.get(i));
					}

				}

			}
		});

		// The loading dialog stays up until the map reports it has loaded.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mPopDialog.cancel();
			}
		});

		// Each list holds a single icon; Marker.setIcons takes a list, so this is how the single
		// highlight icon is passed.
		icon1 = new ArrayList<BitmapDescriptor>();
		icon1.add(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding14));
		icon2 = new ArrayList<BitmapDescriptor>();
		icon2.add(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding24));

		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				try {
					// The lookup key is built from the marker's position in the same lat-then-lng
					// format used when the station was stored, e.g. 31.2 and 121.5 give
					// "31.2121.5"; markers with no entry are ignored, but the tap is still
					// consumed.
					if (StackMap.get(marker.getPosition().latitude+""
							+marker.getPosition().longitude) != null) {

						mBaiduMap.clear();

						JSONObject js = StackMap.get(marker.getPosition().latitude+""
								+marker.getPosition().longitude);

						// All markers are redrawn from OOs; the one matching the tapped marker
						// gets the highlight icon for its free or busy state.
						for (int i = 0; i < OOs.size(); i++) {

							Marker mMarker = (Marker) mBaiduMap.addOverlay(OOs
									.get(i));

							if (mMarker.getPosition() == marker.getPosition()) {

								if (js.getInt("free") > 0) {
									mMarker.setIcons(icon1);
								} else {
									mMarker.setIcons(icon2);
								}
							}
						}

						Log.i("mView", js.toString());

						mView.setTag(js.getString("siteid"));
						mView.setVisibility(View.VISIBLE);

						mView.startAnimation(AnimationUtils.loadAnimation(
								getActivity(), R.anim.top_in));

						endLatLng = marker.getPosition();

						NameTv.setText(js.getString("sitename"));
						AddressTv.setText(js.getString("address"));
						DistanceTv.setText("距离" + js.getString("distance")
								+ "千米");

						kPileNum.setText(js.getInt("kPileNum") + "");
						kFreeNum.setText(js.getInt("kFreeNum") + "");
						mPileNum.setText(js.getInt("mPileNum") + "");
						mFreeNum.setText(js.getInt("mFreeNum") + "");

						CollectBtn = (CheckBox) MainView
								.findViewById(R.id.collect_btn);

						// The listener is removed before setChecked so that filling in the stored
						// favourite state does not send a favourite request.
						CollectBtn.setOnCheckedChangeListener(null);
						CollectBtn.setChecked(js.getBoolean("isstore"));
						CollectBtn.setText(js.getBoolean("isstore") ? "取消收藏"
								: "收藏");
						CollectBtn.setTag(js.getString("siteid"));

						CollectBtn
								.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {

										// Only a logged-in user sends a request; the label changes
										// at once and the handler shows the result toast.
										if (Config.isLogin) {
											mPopDialog.show("收藏操作中...");
											SiteCollectThread st = new SiteCollectThread();
											st.iscollect = isChecked;
											st.StackId = (String) buttonView
													.getTag();

											new Thread(st).start();

											CollectBtn
													.setText(isChecked ? "取消收藏"
															: "收藏");

										} else {
											// Without a login the box is set back to its old state
											// and the login screen is opened.
											buttonView.setChecked(!isChecked);
											Intent intent = new Intent();
											intent.setClass(getActivity(),
													LoginActivity.class);
											startActivity(intent);
										}

									}
								});

						// The tag holds the station's phone number, which the tel_btn branch of
						// onClick reads.
						TelBtn.setTag(js.getString("phone"));

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return true;
			}
		});

	}

	private void setLocationClient() {
		// 定位初始化
		mLocClient = new LocationClient(getActivity());

		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {

				// A null result only shows a toast; the first-fix logic below runs only for a
				// non-null location.
				if (location == null || mMapView == null)
					Toast.makeText(getActivity(), "无法获取地理位置", Toast.LENGTH_SHORT)
							.show();
				else {

					// 位置有变化时更新定位数据
					if (locData == null
							|| locData.latitude != location.getLatitude()
							|| locData.longitude != location.getLongitude()) {

						// A new MyLocationData is built only when the coordinates change; it keeps
						// the map's current heading, or 100 when there is none yet.
						locData = new MyLocationData.Builder()
								.direction(
										mBaiduMap.getLocationData() == null ? 100
												: mBaiduMap.getLocationData().direction)
								.latitude(location.getLatitude())
								.longitude(location.getLongitude()).build();

						// 设置定位数据
						mBaiduMap.setMyLocationData(locData);

						// 加载完毕
						mPopDialog.cancel();

						stll = new LatLng(location.getLatitude(),
								location.getLongitude());

						latitude = location.getLatitude();
						longitude = location.getLongitude();
						CityStr = location.getCity();
					}

					// Runs once: it centres the map on the user at zoom 13 and starts the first
					// nearby-station fetch, which needs the latitude, longitude and city set just
					// above.
					if (isFirstLoc) {
						isFirstLoc = false;

						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngZoom(stll, 13); // 设置所在位置周围显示13级精度
						mBaiduMap.animateMapStatus(u);

						rt = new ElectNearbyThread();
						new Thread(rt).start();

					}
				}
			}

			// 回调频出现wifi提醒信息
			@Override
			public void onConnectHotSpotMessage(String s, int i) {
			}
		});
	}

	private void setLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");// 可选，默认gcj02，设置返回的定位结果坐标系
		// A 60-second interval makes the client call back once a minute, not only once.
		option.setScanSpan(60 * 1000);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
		option.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要
		option.setOpenGps(true);// 可选，默认false,设置是否使用gps
		option.setLocationNotify(false);// 可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
		option.setIsNeedLocationDescribe(false);// 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
		option.setIsNeedLocationPoiList(false);// 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
		option.setIgnoreKillProcess(true);// 可选，默认false，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
		option.SetIgnoreCacheException(false);// 可选，默认false，设置是否收集CRASH信息，默认收集
		option.setEnableSimulateGps(true);// 可选，默认false，设置是否需要过滤GPS仿真结果，默认需要
		option.setProdName("");
		option.disableCache(true);// 禁止启用缓存定位
		mLocClient.setLocOption(option);

		// Starts the client, so location callbacks can arrive from this point on.
		mLocClient.start();

		mPopDialog.show("查找附近电站中...");

	}

	// 按钮事件监听
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_search:

			mIntent = new Intent();
			mIntent.setClass(getActivity(), SearchStackActivity.class);

			if (StackListJson != null) {

				mIntent.putExtra("NearbyStackListData", StackListJson.toString());
			}

			// Position extras are sent only when a fix exists, unlike the list branch, which
			// always sends them, even as 0.0.
			if ((latitude != 0.0 || longitude != 0.0)) {

				mIntent.putExtra("latitude", latitude);
				mIntent.putExtra("longitude", longitude);

			}

			startActivity(mIntent);

			break;

		case R.id.main_stack_list:

			mIntent = new Intent();
			mIntent.setClass(getActivity(), NearbyStackActivity.class);

			if (StackListJson != null) {

				mIntent.putExtra("NearbyStackListData", StackListJson.toString());
			}

			// Sent even before a fix, so the list screen may get 0.0 for both.
			mIntent.putExtra("latitude", latitude);
			mIntent.putExtra("longitude", longitude);

			startActivity(mIntent);

			break;

		case R.id.mylocation:
			Log.i("kbd", "mylocation");

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(stll, 13); // 设置所在位置周围显示13级精度
			mBaiduMap.animateMapStatus(u);

			break;

		case R.id.stackitem:

			mIntent = new Intent();
			mIntent.setClass(getActivity(), StackInfoActivity.class);

			// These extras carry the user's position from stll, not the station's; the station is
			// given by the id stored in the panel's tag.
			mIntent.putExtra("lat", stll.latitude);
			mIntent.putExtra("lng", stll.longitude);

			mIntent.putExtra("StackId", (String) v.getTag());
			startActivity(mIntent);

			break;

		case R.id.tel_btn:

			// A missing or empty phone number shows a notice; otherwise a confirmation dialog
			// dials the number with ACTION_CALL.
			if (v.getTag() == null || v.getTag().equals("")) {
				new PublicView()
						.TipDialog(getActivity(), "不好意思！\n该电站未设置站内号码！", null);
			} else {
				TipDialog = new PublicView().TipDialog(
						getActivity(),
						"站内电话："+v.getTag()+"\n是否拨打电话？",
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								// The number is read again from tel_btn's tag at tap time, so it
								// is the one for the station selected at that moment.
								Intent mIntent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:"
												+ MainView.findViewById(
														R.id.tel_btn).getTag()));
								startActivity(mIntent);
								TipDialog.cancel();
							}
						});
			}

			break;

		case R.id.route_btn:

			View dialogView = LayoutInflater.from(getActivity()).inflate(
					R.layout.tip_dialog_view, null);
			final Dialog BarchDialog = new Dialog(getActivity(),
					R.style.mydialog);

			// If the package com.baidu.BaiduMap is installed, navigation opens in that app;
			// otherwise the in-app MapViewActivity gets the station coordinates.
			if (isAppInstalled(getActivity(), "com.baidu.BaiduMap")) {
				((TextView) dialogView.findViewById(R.id.msg))
						.setText("打开百度地图？");
				dialogView.findViewById(R.id.button1).setOnClickListener(
						new OnClickListener() {
							public void onClick(View view) {
								BarchDialog.cancel();
								NaviParaOption para = new NaviParaOption();

								// Navigation runs from the user's last position to the tapped
								// station; an app that cannot navigate only logs the exception.
								para.startPoint(stll); para.startName("我的位置");
								para.endPoint(endLatLng);
								para.endName("电站位置");

								try {
									BaiduMapNavigation.openBaiduMapNavi(para,
											getActivity());
								} catch (BaiduMapAppNotSupportNaviException e) {
									e.printStackTrace();
								}

							}
						});
			} else {
				((TextView) dialogView.findViewById(R.id.msg))
						.setText("打开路径规划？");
				// Fallback route screen, given only the end point from endLatLng.
				dialogView.findViewById(R.id.button1).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								BarchDialog.cancel();
								mIntent = new Intent();
								mIntent.setClass(getActivity(),
										MapViewActivity.class);

								mIntent.putExtra("lat", endLatLng.latitude);
								mIntent.putExtra("lng", endLatLng.longitude);

								getActivity().startActivity(mIntent);

							}
						});
			}

			dialogView.findViewById(R.id.button2).setOnClickListener(
					new OnClickListener() {
						public void onClick(View view) {
							BarchDialog.cancel();
						}
					});
			BarchDialog.setContentView(dialogView);
			BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
			BarchDialog.show();

			break;

		default:

			break;
		}

	}

	/**
	 * 用于显示构造mark
	 * 
	 * @param freenum
	 *            （空闲数）
	 * @param lat
	 *            （纬度）
	 * @param lng
	 *            （经度）
	 */
	public void initOverlay(int freenum, Double lat, Double lng) {

		// Draws one marker with the free or busy icon, like the loops in onResume and MyHandler,
		// but does not add it to OOs or StackMap, so it is not redrawn after a clear and opens no
		// panel when tapped.
		if (freenum > 0) {
			bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding12);

		} else {
			bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding22);
		}

		LatLng llA = new LatLng(lat, lng);
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bd)
				.zIndex(9).draggable(true);

		mBaiduMap.addOverlay(ooA);

	}

	/**
	 * 用于构造mark
	 * 
	 * @param view
	 */
	public Bitmap convertViewToBitmap(TextView view) {

		// Draws the view into a fixed 68 by 92 ARGB bitmap and shows the result in imageView1;
		// getView() must already return the fragment's view.
		Bitmap bitmap = Bitmap.createBitmap(68, 92, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		((ImageView) getView().findViewById(R.id.imageView1))
				.setImageBitmap(bitmap);
		return bitmap;
	}

	/**
	 * 清除Overlay
	 * 
	 * @param view
	 */
	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo info;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which gives false here.
			info = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			e.printStackTrace();
		}
		if (info == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Computes a new coordinate from the given one: fixed offsets are subtracted, and the result
	 * is turned into a radius and an angle, each changed slightly by sine and cosine terms.
	 */
	private LatLng bd_decrypt(LatLng mLatLng) {
		double x_pi = 52.35987755982988;
		double x = mLatLng.longitude - 0.0065, y = mLatLng.latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002
				* Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003
				* Math.cos(x * x_pi);

		// The sine of the angle gives the latitude and the cosine gives the longitude of the
		// result.
		return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
	}

	// 基于弹出窗口显示

	@Override
	public void onInfoWindowClick() {

		mIntent = new Intent();
		mIntent.setClass(getActivity(), NearbyStackActivity.class);

		if (StackListJson != null) {

			mIntent.putExtra("NearbyStackListData", StackListJson.toString());
		}
		mIntent.putExtra("latitude", latitude);
		mIntent.putExtra("longitude", longitude);
		startActivity(mIntent);

	}

	/**
	 * Maps a "lat"+"lng" string key to the station JSON. It is rebuilt on each nearby reply, is
	 * null before the first one, and is set to null in onDestroy.
	 */
	private HashMap<String,JSONObject> StackMap;

	/**
	 * Runs on a plain thread and reads latitude, longitude, CityStr and the isFree tag when it
	 * runs, so it sends the filter and position current at that moment.
	 */
	class ElectNearbyThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			// 向服务器请求附近电站
			String url = Config.URL + "nearelectricitysearch.do";

			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("lat", latitude);
			requestMap.put("lng", longitude);
			requestMap.put("city", CityStr);
			requestMap.put("keyword", "");
			requestMap.put("userid", Config.UserId);
			// The tag is the Integer 0 or 1 set by the checkbox listener.
			requestMap.put("isfree", isFree.getTag());
			String ResponseStr = HttpClient.RequestServer(url, PublicMethod
					.getMapParams(requestMap, getActivity()), getActivity());

			// The raw reply, which may be an error text, goes to the main thread for every
			// outcome; all parsing happens in MyHandler.
			if (MyHandler != null) {
				Message msg = MyHandler.obtainMessage();
				msg.what = ELECTNEARBY;
				msg.obj = ResponseStr;
				MyHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Runs on the thread that created the fragment, so the map and views are changed only there,
	 * never from the worker threads.
	 */
	Handler MyHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			String responseMsg = (String) msg.obj;

			// 页面已不存在时不做处理
			if (getActivity() == null || getActivity().isFinishing()) {
				// Replies can arrive after the screen has gone away, and everything below needs a
				// live activity.
				return;
			}

			if (mPopDialog != null) {
				if (mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}
			}

			// 服务器出错时直接提示返回内容
			if (responseMsg.contains("服务器")) {
				// A reply containing the word for "server" is taken as a plain error message and
				// shown as is, with no decryption.
				LogUtil.Log(
						"e",
						Tag
								+ (msg.what == SITECOLLECT ? " collect"
										: " nearelectricitysearch") + " 返回数据",
						responseMsg);

				Toast.makeText(getActivity(), responseMsg, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// 服务器返回数据去除"和\后解密
			try {
				// The reply is a quoted and escaped string: the quotes and backslashes are
				// stripped before DES decryption with Config.DesCode; any failure shows a retry
				// toast and stops here.
				responseMsg = Des.decryptDES(responseMsg.replace("\"", "")
						.replace("\\", ""), Config.DesCode);

				LogUtil.Log(
						"i",
						Tag
								+ (msg.what == SITECOLLECT ? " collect"
										: " nearelectricitysearch") + " 返回数据",
						responseMsg);

			} catch (Exception e) {
				LogUtil.Log(
						"e",
						Tag
								+ (msg.what == SITECOLLECT ? " collect"
										: " nearelectricitysearch"),
						"数据解析错误:" + responseMsg);

				Toast.makeText(getActivity(), "无法获取数据，请稍后重试", Toast.LENGTH_SHORT)
						.show();

				return;
			}

			try {
				JSONObject json = new JSONObject(responseMsg);
				// An errcode of 200 means success; any other code shows the server's message
				// field.
				if (json.getInt("errcode") == 200) {

					switch (msg.what) {
					case ELECTNEARBY:

						if (mPopDialog != null) {
							if (mPopDialog.isShowing()) {
								mPopDialog.cancel();
							}
						}

						// The whole station state is replaced: the map is cleared and OOs,
						// StackListJson and StackMap are rebuilt from the data array.
						mBaiduMap.clear();

						OOs = new ArrayList<OverlayOptions>();

						JSONArray DataArray = json.getJSONArray("data");

						StackListJson = json;
						StackMap = null;
						StackMap = new HashMap<String, JSONObject>();

						int Free_state_num = 0;

						for (int i = 0; i < DataArray.length(); i++) {

							JSONObject ItemInfo = DataArray.getJSONObject(i);

							// Zoom 12 here, while the onResume redraw uses 13; as there, one
							// station more than 5 km away is enough to move the camera.
							if (ItemInfo.getDouble("distance") > 5) {
								MapStatusUpdate u = MapStatusUpdateFactory
										.newLatLngZoom(stll, 12);
								mBaiduMap.animateMapStatus(u);
							}

							if (ItemInfo.getInt("free") > 0) {
								Free_state_num++;
								bd = BitmapDescriptorFactory
										.fromResource(R.drawable.icon_gcoding12);

							} else {
								bd = BitmapDescriptorFactory
										.fromResource(R.drawable.icon_gcoding22);
							}

							LatLng llA = new LatLng(ItemInfo.getDouble("lat"),
									ItemInfo.getDouble("lng"));
							OverlayOptions ooA = new MarkerOptions()
									.position(llA).icon(bd).zIndex(9)
									.draggable(true);

							OOs.add(ooA);
							mBaiduMap.addOverlay(ooA);

							// Same key format the marker-click lookup uses, so a tap can find this
							// station's JSON from the marker position.
							StackMap.put(ItemInfo.getDouble("lat") + "" + ItemInfo.getDouble("lng"),ItemInfo);

						}

						LinearLayout layout = (LinearLayout) getActivity()
								.getLayoutInflater().inflate(
										R.layout.free_state_num_layout, null);

						TextView free_state_num = (TextView) layout
								.findViewById(R.id.free_state_num);

						free_state_num.setText(Free_state_num + "");
						layout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent mIntent = new Intent();
								mIntent.setClass(getActivity(),
										NearbyStackActivity.class);
								mIntent.putExtra("latitude", latitude);
								mIntent.putExtra("longitude", longitude);
								mIntent.putExtra("Isfree", true);

								getActivity().startActivity(mIntent);

							}
						});

						// The free-station count badge is anchored at the user's position with a
						// 150-pixel vertical offset.
						InfoWindow mInfoWindow = new InfoWindow(layout, stll,
								150);

						mBaiduMap.showInfoWindow(mInfoWindow);

						break;

					case SITECOLLECT:

						// Cancels the "collect in progress" dialog shown by the checkbox listener.
						mPopDialog.cancel();

						Toast.makeText(getActivity(),
								(Iscollect ? "" : "取消") + "收藏成功",
								Toast.LENGTH_LONG).show();

						// Fetches the stations again so that each station's isstore flag, which
						// the panel uses for its checkbox, matches the new favourite state.
						rt = new ElectNearbyThread();
						new Thread(rt).start();

						break;

					default:
						break;
					}

				} else {
					// mPopDialog is used without the null check done above, so this path needs a
					// dialog already created in onCreateView.
					mPopDialog.cancel();
					Toast.makeText(getActivity(), json.getString("message"),
							Toast.LENGTH_LONG).show();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Its fields iscollect and StackId are set by the checkbox listener before the thread starts,
	 * and run() reads both; a null iscollect would fail when it is unboxed.
	 */
	class SiteCollectThread implements Runnable {

		Boolean iscollect;
		String responseMsg;
		String StackId;

		@Override
		public void run() {

			// 向服务器提交收藏或取消收藏

			Iscollect = iscollect;

			// The checkbox state picks the endpoint: checked adds the station to favourites,
			// unchecked removes it, with the same siteid and userid fields.
			String url;

			if (iscollect) {
				url = Config.URL + "sitecollect.do";
			} else {
				url = Config.URL + "cancelcollect.do";
			}

			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("siteid", StackId);
			requestMap.put("userid", Config.UserId);

			String ResponseStr = HttpClient.RequestServer(url, PublicMethod
					.getMapParams(requestMap, getActivity()), getActivity());

			// The reply goes back as SITECOLLECT, so MyHandler shows the favourite toast and then
			// refreshes the station list.
			if (MyHandler != null) {
				Message msg = MyHandler.obtainMessage();
				msg.what = SITECOLLECT;
				msg.obj = ResponseStr;
				MyHandler.sendMessage(msg);
			}
		}
	}

}
