/* Stand-in for the Baidu location SDK (not available here): reports the platform's newest last known
 * location (LocationManager, any provider) to its listeners on the main looper at start() and then
 * every scan span until stop(); with no fix, or no permission, it reports nothing. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			report();
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}

	private void report() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		// A missing permission or fix reports nothing here; the real client still calls back, with
		// an error location type.
		try {
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			return;
		}
		if (newest != null) {
			BDLocation location = new BDLocation(newest);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	}
}
