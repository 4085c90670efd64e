/* Stand-in for the Baidu map SDK (not available here): decodes the app's drawables into marker icons. */
package com.baidu.mapapi.map;

import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(BitmapFactory.decodeResource(
				SDKInitializer.getContext().getResources(), resourceId));
	}
}
