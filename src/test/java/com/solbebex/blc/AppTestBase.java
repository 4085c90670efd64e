/*
 * Gives every test a fresh PlatformServer on a free port, with Config.URL pointed at it. It resets
 * the static app state that would otherwise carry over from the previous test and sets a last
 * known GPS fix. Under the paused looper, posted work runs only when a test idles the main looper,
 * so tests idle or call waitFor before checking results. The helpers wait on that looper, log in
 * through the real screen and open the app's preferences.
 */
package com.solbebex.blc;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.Constant;

import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/** Each test: a fresh stand-in server, the app pointed at it, a device location near its stations, no login. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	/**
	 * The seeded account the server accepts.
	 */
	protected static final String PHONE = "13800000000", PASSWORD = "123456";
	protected platform.PlatformServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so tests do not clash.
		server = platform.PlatformServer.start(0);
		Config.URL = server.url();
		// Static fields outlive a single test, so login state, tab index and the fragments' and
		// screens' static data are cleared before each test.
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
		// A fix with the current time and a city extra, returned as the GPS provider's last known
		// location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.66);
		location.setLongitude(104.06);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", "成都市");
		location.setExtras(extras);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Runs the main looper until the app's background calls to the stand-in have answered and cond holds (10 s at most). */
	protected void waitFor(BooleanSupplier cond) {
		// A deadline of 10 s, in nanoseconds.
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			// Each pass runs the results that background calls have posted to the main thread.
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Sleeping between passes gives the background threads time to answer.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in with the seeded account through LoginActivity, as a user does, and drops the MainActivity intent it leaves. */
	protected void login() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user_et)).setText(PHONE);
		((EditText) activity.findViewById(R.id.pwd_et)).setText(PASSWORD);
		activity.findViewById(R.id.login_bt).performClick();
		waitFor(() -> Config.isLogin);
		// Clears the started intents on the application, so a later getNextStartedActivity does
		// not return the MainActivity intent that login left.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. The name must match the one the app uses for its settings.
		return context().getSharedPreferences(Config.TAG + "AppConfig", 0);
	}
}
