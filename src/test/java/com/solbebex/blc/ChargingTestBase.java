/*
 * Drives the app's activities under Robolectric the way the Android host would, for the
 * reservation and charging tests. open builds and sets up whichever activity an intent names, next
 * waits for an activity's next start request, and the dialog helpers click and read the latest
 * dialog. Every MainActivity opened through open is kept in mains so the @After method can tear it
 * down. call talks to the server directly through HttpClient, builds its parameters with
 * PublicMethod.getMapParams and reads the answer through Des.decryptDES. finishedCharge and
 * reserveFirstPileOfStationOne chain these steps into ready-made states for the subclasses.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the reservation and charging tests: the host's part in starting activities, and dialog clicks. */
public abstract class ChargingTestBase extends AppTestBase {
	/**
	 * Every MainActivity built by open, in the order it was opened; closeMainScreens walks this
	 * list after each test.
	 */
	private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

	/** Ends the charging tab's refresh thread with its screen. */
	@After
	public void closeMainScreens() {
		for (ActivityController<MainActivity> main : mains) {
			main.pause().stop().destroy();
		}
	}

	/**
	 * The class comes from the intent's component name at run time, so the cast to Class<T> is
	 * unchecked; the caller's T must match the named activity, or using the result throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> open(Intent intent) {
		try {
			// setup runs create, start, post-create, resume and visible, so the controller holds a
			// shown activity. A class name that cannot be loaded becomes an AssertionError that
			// fails the test.
			ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			if (c.get() instanceof MainActivity) {
				mains.add((ActivityController<MainActivity>) c);
			}
			return c;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected ActivityController<MainActivity> main() {
		return open(new Intent(context(), MainActivity.class));
	}

	/** The activity that a starts next, once its background call has answered. */
	protected Intent next(Activity a) {
		// peek leaves the intent queued, so waitFor can poll until the background answer starts
		// something; get then removes it, so the following call sees the start after it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	protected static void idle() {
		// Runs everything already posted to the main looper, such as handler messages from
		// background calls and the follow-ups of clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last. */
	protected static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling lets the click handling and anything it posts run before the caller asserts.
		idle();
	}

	protected static String dialogText() {
		// Null when the latest dialog has no R.id.msg view; the dialog is read whether or not it
		// is still showing.
		return ShadowDialog.getLatestDialog().findViewById(R.id.msg) == null ? null
				: ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
	}

	protected static View row(ListView list, int i) {
		// Builds row i afresh from the adapter with no recycled view, so clicks reach the
		// listeners the adapter sets rather than the ListView's laid-out children.
		return list.getAdapter().getView(i, null, list);
	}

	/** Asks the stand-in directly, as another device of the same user would. */
	protected JSONObject call(String name, Object... kv) throws Exception {
		// kv alternates names and values, so call("x", "a", 1) sends {a=1}. An odd count throws
		// ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		// The request goes to Config.URL + name + ".do", so a test that rewrites Config.URL also
		// sends these calls to the rewritten address.
		String answer = HttpClient.RequestServer(Config.URL + name + ".do", PublicMethod.getMapParams(m, context()));
		return new JSONObject(Des.decryptDES(answer, Config.DesCode));
	}

	protected String inHalfAnHour() {
		// 1800000 ms is 30 minutes ahead, formatted in local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 1800000));
	}

	/** A finished charge made from another device: its clearid. */
	protected String finishedCharge(String pileid, int gun) throws Exception {
		// A clearid of "0" asks for a new charge, and the answer's data field is the new clearid,
		// which stopchanging then ends.
		String clearid = call("startchanging", "clearid", "0", "userid", Config.UserId, "pileid", pileid, "gun_num", gun).getString("data");
		call("stopchanging", "clearid", clearid, "userid", Config.UserId, "pileid", pileid, "gun_num", gun);
		return clearid;
	}

	/** Station detail > the first pile's order button > OrderActivity > reserve: the OrderViewActivity it opens. */
	protected Intent reserveFirstPileOfStationOne() {
		StackInfoActivity info = this.<StackInfoActivity>open(new Intent(context(), StackInfoActivity.class).putExtra("StackId", "1")).get();
		// The pile list lives in the first fragment, and its row cannot be built until that
		// fragment's view exists.
		waitFor(() -> !info.fragments.isEmpty() && info.fragments.get(0).getView() != null);
		row((ListView) info.fragments.get(0).getView().findViewById(R.id.stackinfo_list), 0).findViewById(R.id.stackitem_order).performClick();
		OrderActivity order = this.<OrderActivity>open(next(info)).get();
		// Waits until sure is enabled before clicking it, as a user could.
		waitFor(() -> order.findViewById(R.id.sure).isEnabled());
		order.findViewById(R.id.sure).performClick();
		Intent view = next(order);
		// The reservation must have produced a record id for OrderViewActivity to show.
		assertNotNull(view.getStringExtra("recordid"));
		return view;
	}

	/** PileInfoActivity: choose the gun (if radio != 0), start and confirm; MainActivity gets the intent it starts, as singleTop. */
	protected Intent startCharge(ActivityController<MainActivity> main, Intent pileInfo, int radio) {
		// MainActivity is paused and stopped first, so it sits in the background while
		// PileInfoActivity runs and can then take the result as a new intent.
		main.pause().stop();
		PileInfoActivity pile = this.<PileInfoActivity>open(pileInfo).get();
		waitFor(() -> pile.BarchDialog != null);
		if (radio != 0) {
			pile.findViewById(radio).performClick();
		}
		pile.findViewById(R.id.startCharge).performClick();
		// button1 confirms the dialog that the start click shows.
		dialogClick(R.id.button1);
		Intent back = next(pile);
		// newIntent hands the started intent to the existing MainActivity, as a singleTop activity
		// receives it; restart and resume bring it back to the front, and idle runs what that
		// posts.
		main.newIntent(back).restart().resume();
		idle();
		return back;
	}
}
