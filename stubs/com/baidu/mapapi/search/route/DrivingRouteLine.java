/* Stand-in for the Baidu map SDK (not available here): a driving route. */
package com.baidu.mapapi.search.route;

import java.util.List;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine {

	DrivingRouteLine(List<LatLng> wayPoints, int distance) {
		super(wayPoints, distance);
	}
}
