/*
 * Plays the launcher twice, for a first run and a later run, following every activity the app
 * starts in turn and saving each screen. start first places the device by setting the GPS
 * provider's last known location, so the map screens have a position. launch builds each next
 * started activity until none remains, and png lays out and draws the window at the display size.
 */
package com.solbebex.blc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.map.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): plays the Android host. Launches WelcomeActivity as the launcher does (a first run, then a later
 * run), brings up each activity the app starts, and writes a PNG of each screen under target/screens/.
 * Not part of the default test run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * -Dlat=.. -Dlng=.. move the device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The defaults 30.66 and 104.06 apply when no -Dlat or -Dlng is given; a value that is not
		// a number fails with NumberFormatException.
		location.setLatitude(Double.parseDouble(System.getProperty("lat", "30.66")));
		location.setLongitude(Double.parseDouble(System.getProperty("lng", "104.06")));
		location.setTime(System.currentTimeMillis());
		// The extras are taken from the provider's current last known location, so the new fix
		// carries the same extras.
		location.setExtras(((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER).getExtras());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		System.out.println("stand-in server: " + server.url() + "  (log in with " + PHONE + " / " + PASSWORD + ")");
		launch("first-run");
		launch("later-run");
	}

	private void launch(String run) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context(), WelcomeActivity.class.getName());
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		png(activity, run + "-WelcomeActivity");
		// Advances the main looper by 1100 ms, so work that WelcomeActivity posted with a delay up
		// to then runs and records its next start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next;
		// The start queue of each activity just built is read next, so the loop follows the chain
		// until an activity starts nothing.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			png(activity, run + "-" + activity.getClass().getSimpleName());
			if (activity instanceof MainActivity) {
				final Activity main = activity;
				// Each poll lays the window out again before counting the map's markers.
				waitFor(() -> {
					png(main, null);
					return !StationJobsTest.markers((MapView) main.findViewById(R.id.mapView)).isEmpty();
				});
				png(activity, run + "-MainActivity-map");
			}
		}
	}

	/** Lays the window out at the display's size, draws it, and writes it to target/screens/NAME.png (name null: no file). */
	private void png(Activity activity, String name) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		// With no name, only the layout is done; nothing is drawn or written.
		if (name == null) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens when it does not yet exist.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.out.println("screen: " + file);
	}
}
