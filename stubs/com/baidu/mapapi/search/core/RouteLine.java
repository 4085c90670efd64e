/* Stand-in for the Baidu map SDK (not available here): a planned route as the points it passes and its length. */
package com.baidu.mapapi.search.core;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {

	private final List<LatLng> wayPoints;
	private final int distance;

	protected RouteLine(List<LatLng> wayPoints, int distance) {
		this.wayPoints = wayPoints;
		this.distance = distance;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}

	// 米
	public int getDistance() {
		return distance;
	}
}
