/* Stand-in for the Baidu map SDK (not available here): makes MapStatusUpdates. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.target = target;
		update.zoom = zoom;
		return update;
	}

	// 居中并缩放到刚好容纳这些点
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.bounds = bounds;
		return update;
	}
}
