/* Stand-in for the Baidu map SDK's overlay helper (not available here): draws a driving route on a
 * BaiduMap as its line and the start and end markers, and fits the map to it. */
package com.baidu.mapapi.overlayutil;

import java.util.List;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap baiduMap;
	private DrivingRouteLine route;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(DrivingRouteLine route) {
		this.route = route;
	}

	/**
	 * Each call adds another line and more markers without removing those of an earlier call,
	 * unlike the SDK helper, which clears its own overlays first.
	 */
	public void addToMap() {
		List<LatLng> points = route.getWayPoints();
		baiduMap.addOverlay(new PolylineOptions().points(points).color(getLineColor()));
		BitmapDescriptor start = getStartMarker();
		if (start != null) {
			baiduMap.addOverlay(new MarkerOptions().position(points.get(0)).icon(start));
		}
		BitmapDescriptor end = getTerminalMarker();
		if (end != null) {
			baiduMap.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).icon(end));
		}
	}

	public void zoomToSpan() {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (LatLng point : route.getWayPoints()) {
			bounds.include(point);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
	}

	public int getLineColor() {
		return 0xAA3377FF;
	}

	// 子类给出起终点图标；无图标时不画
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
