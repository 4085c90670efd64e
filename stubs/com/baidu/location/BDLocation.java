/* Stand-in for the Baidu location SDK (not available here): a fix taken from the platform's Location;
 * city, address and city code come from its extras ("city", "address", "cityCode") where present. */
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Only position and address; the real class also reports location type, radius and time.
 */
public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final Bundle extras;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		extras = location.getExtras() != null ? location.getExtras() : new Bundle();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return extras.getString("city");
	}

	public String getCityCode() {
		return extras.getString("cityCode");
	}

	public String getAddrStr() {
		return extras.getString("address");
	}
}
