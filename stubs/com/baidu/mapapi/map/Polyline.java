/* Stand-in for the Baidu map SDK (not available here): a line through points of the map. */
package com.baidu.mapapi.map;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class Polyline extends Overlay {

	List<LatLng> points;
	int color;
}
