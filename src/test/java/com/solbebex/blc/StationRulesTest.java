/*
 * Robolectric tests of the rules behind the station screens. The station adapter must order rows
 * by their numeric "distance" field, including values below one. SearchStackActivity keeps a
 * five-slot search history that moves a repeated word to the front and survives rebuilding the
 * activity. Searches with no match raise a toast and leave the lists as they were.
 * MyCollectActivity must leave no main-looper work behind once destroyed, and a refused favourite
 * must untick its box. Each UI step clicks or types, then polls with waitFor until the
 * asynchronous answer lands.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.mapapi.model.LatLng;
import com.jalbedor.blc.adpter.ChargeStackItemAdapter;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules under the station jobs: sorting, search history, empty searches, a refused collect. */
public class StationRulesTest extends AppTestBase {

	@Test
	public void stationsAreSortedByDistanceWithinAKilometreToo() throws Exception {
		JSONArray data = new JSONArray();
		// 0.9 and 0.4 both have integer part 0, so only a comparison of the full double puts 0.4
		// first.
		for (double d : new double[] { 0.9, 12.5, 0.4, 2.1, 1.7 }) {
			data.put(new JSONObject().put("distance", d));
		}
		// The expected order below follows the given distances alone, whatever position is passed.
		ChargeStackItemAdapter adapter = new ChargeStackItemAdapter(context(), data, new LatLng(30.66, 104.06));
		String order = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			order += ((JSONObject) adapter.getItem(i)).getDouble("distance") + " ";
		}
		// Each value prints as written in the input, and every value is followed by a space, hence
		// the trailing one.
		assertEquals("0.4 0.9 1.7 2.1 12.5 ", order);
	}

	/**
	 * Activity read by find() and history(); each search test assigns it before calling them.
	 */
	SearchStackActivity search;

	/**
	 * Returns only once the searched word heads the history, so callers always read the history
	 * after the search has been recorded.
	 */
	void find(String word) {
		((EditText) search.findViewById(R.id.main_search)).setText(word);
		search.findViewById(R.id.search_btn).performClick();
		waitFor(() -> word.equals(history()[0]));
	}

	/**
	 * A slot whose view is not VISIBLE reads as "", so a history of three words reads as three
	 * words and two blanks.
	 */
	String[] history() {
		String[] h = new String[5];
		int[] ids = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5 };
		for (int i = 0; i < 5; i++) {
			h[i] = search.findViewById(ids[i]).getVisibility() == View.VISIBLE
					? StationJobsTest.text(search.getWindow().getDecorView(), ids[i]) : "";
		}
		return h;
	}

	@Test
	public void searchHistoryKeepsFiveMovesARepeatToTheFrontAndDeletes() {
		search = Robolectric.buildActivity(SearchStackActivity.class,
				new Intent().putExtra("latitude", 30.66).putExtra("longitude", 104.06)).setup().get();
		// Six words into five slots: the oldest, 甲, drops off and the newest comes first.
		for (String w : new String[] { "甲", "乙", "丙", "丁", "戊", "己" }) {
			find(w);
		}
		assertEquals("己 戊 丁 丙 乙", String.join(" ", history()));
		// A word already in the history moves to the front without a second copy, and the others
		// keep their order.
		find("丁");
		assertEquals("丁 己 戊 丙 乙", String.join(" ", history()));
		find("乙");
		assertEquals("乙 丁 己 戊 丙", String.join(" ", history()));
		// 乙 already heads the list, so find's wait is met at once; the assertion checks that the
		// repeat changed nothing.
		find("乙");
		assertEquals("乙 丁 己 戊 丙", String.join(" ", history()));

		// cancel3 removes the third visible entry (己); later entries shift up and the fifth slot
		// goes blank.
		search.findViewById(R.id.cancel3).performClick();
		assertEquals("乙 丁 戊 丙 ", String.join(" ", history()));
		search.findViewById(R.id.cancel1).performClick();
		// Two blank slots give two trailing spaces: join of 丁, 戊, 丙, "", "" is "丁 戊 丙  ".
		assertEquals("丁 戊 丙  ", String.join(" ", history()));
		search.finish();
		// Rebuilt with no extras, the activity still shows the trimmed history, so both order and
		// deletes outlive the activity.
		search = Robolectric.buildActivity(SearchStackActivity.class, new Intent()).setup().get();
		assertEquals("丁 戊 丙  ", String.join(" ", history()));
	}

	@Test
	public void aSearchWithNoResultSaysSo() {
		search = Robolectric.buildActivity(SearchStackActivity.class,
				new Intent().putExtra("latitude", 30.66).putExtra("longitude", 104.06)).setup().get();
		// 无此电站 matches no station: the search screen toasts that the search has no result, and its
		// list has no rows.
		find("无此电站");
		assertEquals("搜索条件无结果", ShadowToast.getTextOfLatestToast());
		assertEquals(0, StationJobsTest.count(search.getWindow().getDecorView(), R.id.searchstack_list));

		NearbyStackActivity near = Robolectric.buildActivity(NearbyStackActivity.class,
				new Intent().putExtra("latitude", 30.66).putExtra("longitude", 104.06)).setup().get();
		// The nearby list is filled with its five stations first, so the count of 5 afterwards
		// shows the failed search left them in place.
		waitFor(() -> StationJobsTest.count(near.getWindow().getDecorView(), R.id.nearbystack_list) == 5);
		EditText key = (EditText) near.findViewById(R.id.main_search);
		org.robolectric.Shadows.shadowOf(near).setCurrentFocus(key);
		key.setText("无此电站");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The nearby screen answers an empty search with its own wording, unlike the search
		// screen.
		waitFor(() -> "未搜索到结果返回值（距离坐标最近的一个充电站）".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, StationJobsTest.count(near.getWindow().getDecorView(), R.id.nearbystack_list));
	}

	@Test
	public void closedFavouritesStopLocating() {
		login();
		ActivityController<MyCollectActivity> mine = Robolectric.buildActivity(MyCollectActivity.class).setup();
		// Waiting for the empty-favourites toast means the first load has finished before the
		// activity is torn down.
		waitFor(() -> "收藏记录为空".equals(ShadowToast.getTextOfLatestToast()));
		mine.pause().stop().destroy();
		// Ten seconds of looper time lets any delayed task run; a LocationClient still started
		// with a scan span of 1000 ms or more would re-post its scan and keep the queue non-empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// ZERO here means nothing is left queued on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void aRefusedCollectSaysSoAndUnticks() {
		login();
		// StackId 99 is a station the server does not know, so the detail screen first toasts
		// 电站不存在.
		StackInfoActivity detail = Robolectric.buildActivity(StackInfoActivity.class,
				new Intent().putExtra("StackId", "99")).setup().get();
		waitFor(() -> "电站不存在".equals(ShadowToast.getTextOfLatestToast()));
		CheckBox collect = (CheckBox) detail.findViewById(R.id.collect);
		// The click ticks the box; once the server refuses, the app must report 收藏失败 and untick it
		// again.
		collect.performClick();
		waitFor(() -> "收藏失败".equals(StationJobsTest.said()));
		assertFalse(collect.isChecked());
	}
}
