/* Stand-in for the Baidu map SDK (not available here): plans a driving route without road data, as the
 * straight line from start to end with its great-circle (haversine) length, answered on the main looper. */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class RoutePlanSearch {

	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public void drivingSearch(DrivingRoutePlanOption option) {
		final LatLng start = option.from.location;
		final LatLng end = option.to.location;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
				lines.add(new DrivingRouteLine(Arrays.asList(start, end), distance(start, end)));
				if (listener != null) {
					listener.onGetDrivingRouteResult(new DrivingRouteResult(lines));
				}
			}
		});
	}

	// 两点间大圆距离（米）
	private static int distance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}
}
