/* Stand-in for the Baidu map SDK (not available here): a change of the map's centre and zoom. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	LatLng target;
	float zoom = Float.NaN;
	LatLngBounds bounds;
}
