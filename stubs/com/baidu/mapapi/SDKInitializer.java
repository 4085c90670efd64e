/* Stand-in for the Baidu map SDK (not available here): keeps the application context that the map classes load drawables with. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	/**
	 * Keeps the context; verifies no key.
	 */
	public static void initialize(Context applicationContext) {
		context = applicationContext.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
