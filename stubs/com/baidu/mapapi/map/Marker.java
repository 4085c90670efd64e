/* Stand-in for the Baidu map SDK (not available here): an icon at a point of the map. */
package com.baidu.mapapi.map;

import java.util.ArrayList;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	LatLng position;
	BitmapDescriptor icon;

	public LatLng getPosition() {
		return position;
	}

	// 帧动画图标：此处显示第一帧
	public void setIcons(ArrayList<BitmapDescriptor> icons) {
		icon = icons.get(0);
		if (map != null) {
			map.changed(this);
		}
	}
}
