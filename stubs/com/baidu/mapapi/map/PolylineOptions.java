/* Stand-in for the Baidu map SDK (not available here): the description of a Polyline. */
package com.baidu.mapapi.map;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int color;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	@Override
	Overlay create() {
		Polyline line = new Polyline();
		line.points = points;
		line.color = color;
		return line;
	}
}
