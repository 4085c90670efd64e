package com.solbebex.blc;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

/** Each test: a fresh stand-in server, the app pointed at it, a device location near its stations, no login. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	protected platform.PlatformServer server;

	@Before
	public void startServer() throws Exception {
		server = platform.PlatformServer.start(0);
		Config.URL = server.url();
		Config.isLogin = false;
		Config.isChargeing = false;
		Config.loginName = "";
		Config.UserId = "";
		Config.UserAccout = "";
		Config.CLEARID = "0";
		Constant.currentTab = 0;
		Index1Fm.stll = null;
		Index2Fm.PileId = null;
		Index2Fm.Gun_num = null;
		StackInfoActivity.StackInfo = null;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.66);
		location.setLongitude(104.06);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return context().getSharedPreferences(Config.TAG + "AppConfig", 0);
	}
}
