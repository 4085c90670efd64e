/* Stand-in for the Baidu map SDK (not available here): how the location layer looks; this map always draws a plain dot. */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	/**
	 * All three arguments are dropped, so FOLLOWING never recentres the map on the location as the
	 * SDK's mode does.
	 */
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection,
			BitmapDescriptor customMarker) {
	}
}
