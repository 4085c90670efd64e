/*
 * Follows app start. On the first run the welcome screen hands over to the intro, and the intro
 * hands over to MainActivity. On later runs the welcome screen opens MainActivity after about a
 * second.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opening the app. */
public class AppTest extends AppTestBase {

	@Test
	public void firstRunShowsTheIntroThenTheMapTab() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Idling runs the welcome screen's posted start, which goes to LoadingActivity when the
		// preferences are fresh.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intro = shadowOf(welcome.get()).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(welcome.get().isFinishing());

		// Each screen is built from the intent the previous one started, as the system would.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intro).setup().get();
		loading.findViewById(R.id.loading_start).performClick();
		Intent main = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// MainActivity opens on tab_rb_b, whose fragment is fragments.get(0).
		assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.tab_rb_b)).isChecked());
		assertTrue(activity.fragments.get(0).isVisible());
	}

	@Test
	public void laterRunsGoToTheMainScreenAfterOneSecond() {
		// Marks the intro as already seen.
		prefs().edit().putBoolean("isFrist", false).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// At 900 ms nothing has started yet, and by 1100 ms MainActivity has, which pins the delay
		// between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
