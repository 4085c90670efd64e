/*
 * Tests the station jobs by driving the activities as the host would, from the map tab's markers
 * to a station's detail, its route and its phone number. Static helpers read what is on screen:
 * markers picks the map's child views tagged with a Marker, row and count build list rows from the
 * adapters, and dialog and said read the last dialog only while it shows. next checks the class of
 * the activity another one started, then builds and sets it up, so each step starts from the
 * screen before it. The route tests expect every route to start from 30.66, 104.06.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.jalbedor.blc.config.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Stations from the map tab to the detail, the route and the phone. */
public class StationJobsTest extends AppTestBase {

	/** the markers a map shows, as their views */
	static List<View> markers(MapView map) {
		List<View> list = new ArrayList<View>();
		// Only children tagged with a Marker count, so the map's other child views are left out.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).getTag() instanceof Marker) {
				list.add(map.getChildAt(i));
			}
		}
		return list;
	}

	static View marker(MapView map, double lat) {
		for (View v : markers(map)) {
			// Latitudes are compared exactly, so lat must be given as the marker's own value, such
			// as 30.6573.
			if (((Marker) v.getTag()).getPosition().latitude == lat) {
				return v;
			}
		}
		throw new AssertionError("no marker at " + lat);
	}

	/** the activity that a has started, started as the host does */
	static <T extends Activity> T next(Activity a, Class<T> type) {
		// getNextStartedActivity removes the intent, so each call takes the next start; a wrong
		// class fails before any activity is built.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static int count(View root, int list) {
		ListAdapter adapter = ((ListView) root.findViewById(list)).getAdapter();
		// -1 means the list has no adapter yet, which a wait can tell apart from an empty list.
		return adapter == null ? -1 : adapter.getCount();
	}

	/** row i of a list, as its adapter makes it */
	static View row(View root, int list, int i) {
		ListView view = (ListView) root.findViewById(list);
		// The row is built afresh with no recycled view, so it carries the listeners the adapter
		// sets.
		return view.getAdapter().getView(i, null, view);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is still showing, so a closed dialog reads as none.
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
	}

	/** the message of the dialog shown last, if it has one */
	static String said() {
		// Null when no dialog shows or when it has no R.id.msg view.
		TextView msg = dialog() == null ? null : (TextView) dialog().findViewById(R.id.msg);
		return msg == null ? null : msg.getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** the map tab with its stations loaded */
	MainActivity mapTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView map = (MapView) main.findViewById(R.id.mapView);
		// All five stations must be on the map before a test uses it.
		waitFor(() -> markers(map).size() == 5);
		return main;
	}

	NearbyStackActivity nearbyList() {
		MainActivity main = mapTab();
		main.findViewById(R.id.main_stack_list).performClick();
		return next(main, NearbyStackActivity.class);
	}

	/** station detail of row i of the nearby list: 0 人民公园, 1 天府广场, 2 宽窄巷子, 3 春熙路 */
	StackInfoActivity detail(int i) {
		NearbyStackActivity list = nearbyList();
		row(list.getWindow().getDecorView(), R.id.nearbystack_list, i).performClick();
		StackInfoActivity detail = next(list, StackInfoActivity.class);
		waitFor(() -> detail.findViewById(R.id.stackinfo_list) != null);
		return detail;
	}

	@Test
	public void nearbyMapShowsStationsCountsAndCard() {
		MainActivity main = mapTab();
		View fm = main.fragments.get(0).getView();
		MapView map = (MapView) fm.findViewById(R.id.mapView);
		// free_state_num reads 4. Turning on isfree leaves those 4 markers, and clicking the
		// count's parent opens the nearby list with the same 4 stations.
		assertEquals("4", text(map, R.id.free_state_num));
		fm.findViewById(R.id.isfree).performClick();
		waitFor(() -> markers(map).size() == 4);
		((View) map.findViewById(R.id.free_state_num).getParent()).performClick();
		NearbyStackActivity list = next(main, NearbyStackActivity.class);
		waitFor(() -> count(list.getWindow().getDecorView(), R.id.nearbystack_list) == 4);

		// The marker at 30.6573 is 天府广场; its card's kpilenum, kfreenum, mpilenum and mfreenum read
		// 2, 1, 1, 1.
		marker(map, 30.6573).performClick();
		View card = fm.findViewById(R.id.stackitem);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("天府广场充电站", text(card, R.id.nametv));
		assertEquals("青羊区人民南路一段86号", text(card, R.id.addresstv));
		assertEquals("距离0.63千米", text(card, R.id.distancetv));
		assertEquals("2 1 1 1", text(card, R.id.kpilenum) + " " + text(card, R.id.kfreenum) + " "
				+ text(card, R.id.mpilenum) + " " + text(card, R.id.mfreenum));
		// Collecting while logged out opens LoginActivity. After login, the same button collects
		// and its text turns to the uncollect label.
		card.findViewById(R.id.collect_btn).performClick();
		next(main, LoginActivity.class);
		login();
		card.findViewById(R.id.collect_btn).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertEquals("取消收藏", text(card, R.id.collect_btn));
	}

	@Test
	public void nearbyListIsSortedAndFiltersByKeywordAndFreeOnly() {
		NearbyStackActivity list = nearbyList();
		View root = list.getWindow().getDecorView();
		// The list holds all 5 stations, with 人民公园 first and 王府井 last; row 1 is 0.63 km away.
		assertEquals(5, count(root, R.id.nearbystack_list));
		assertEquals("人民公园充电站", text(row(root, R.id.nearbystack_list, 0), R.id.nametv));
		assertEquals("距离0.63千米", text(row(root, R.id.nearbystack_list, 1), R.id.distancetv));
		assertEquals("王府井充电站", text(row(root, R.id.nearbystack_list, 4), R.id.nametv));

		EditText key = (EditText) list.findViewById(R.id.main_search);
		// The keyword is applied through the IME search action, with focus set on the field as it
		// would be after typing.
		shadowOf(list).setCurrentFocus(key);
		key.setText("春熙");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> count(root, R.id.nearbystack_list) == 1);
		assertEquals("春熙路充电站", text(row(root, R.id.nearbystack_list, 0), R.id.nametv));
		// Clearing the keyword and turning on isfree leaves the 4 stations with a free gun.
		key.setText("");
		list.findViewById(R.id.isfree).performClick();
		waitFor(() -> count(root, R.id.nearbystack_list) == 4);
	}

	@Test
	public void searchByKeywordAndCityKeepsHistory() {
		MainActivity main = mapTab();
		main.findViewById(R.id.main_search).performClick();
		SearchStackActivity search = next(main, SearchStackActivity.class);
		View root = search.getWindow().getDecorView();
		// All 5 stations show before any search, with an empty history.
		assertEquals(5, count(root, R.id.searchstack_list));
		assertEquals("无搜索历史", text(root, R.id.textView1));

		((EditText) search.findViewById(R.id.main_search)).setText("宽窄");
		search.findViewById(R.id.search_btn).performClick();
		waitFor(() -> count(root, R.id.searchstack_list) == 1);
		assertEquals("宽窄巷子充电站", text(row(root, R.id.searchstack_list, 0), R.id.nametv));
		// checkbtn1 switches the city to 北京, where only 王府井 is listed, and the earlier keyword 宽窄
		// becomes the second history entry.
		search.findViewById(R.id.checkbtn1).performClick();
		waitFor(() -> "北京".equals(text(root, R.id.textView1)));
		assertEquals("王府井充电站", text(row(root, R.id.searchstack_list, 0), R.id.nametv));
		assertEquals(1, count(root, R.id.searchstack_list));
		assertEquals("宽窄", text(root, R.id.textView2));

		// cancel1 removes the first history entry, so 宽窄 moves up and textView2 is hidden;
		// clicking that entry searches for 宽窄 again.
		search.findViewById(R.id.cancel1).performClick();
		assertEquals("宽窄", text(root, R.id.textView1));
		assertEquals(View.GONE, search.findViewById(R.id.textView2).getVisibility());
		search.findViewById(R.id.textView1).performClick();
		waitFor(() -> "宽窄巷子充电站".equals(text(row(root, R.id.searchstack_list, 0), R.id.nametv)));
	}

	@Test
	public void stationDetailShowsPilesCommentsAndCollects() {
		login();
		StackInfoActivity detail = detail(1);
		View root = detail.getWindow().getDecorView();
		assertEquals("天府广场充电站", text(root, R.id.stackinfo_name));
		assertEquals("青羊区人民南路一段86号", text(root, R.id.stackinfo_address));
		// Each group reads as a total followed by its free count: the first group has 2 piles with
		// 1 free, and the second has 1 pile with 1 free.
		assertEquals(" 2 个 1", text(root, R.id.stackinfo_tote1) + " " + text(root, R.id.stackinfo_free1));
		assertEquals(" 1 个 1", text(root, R.id.stackinfo_tote2) + " " + text(root, R.id.stackinfo_free2));
		// There are three piles: row 0 is free, and row 2 is faulty with type DC-90.
		assertEquals(3, count(root, R.id.stackinfo_list));
		assertEquals("空闲", text(row(root, R.id.stackinfo_list, 0), R.id.stackitem_state));
		assertEquals("故障", text(row(root, R.id.stackinfo_list, 2), R.id.stackitem_state));
		assertEquals("DC-90", text(row(root, R.id.stackinfo_list, 2), R.id.stackitem_type));

		detail.findViewById(R.id.tab_rb_b).performClick();
		// The comment list exists only once the comments tab has built its view, hence the null
		// check inside the wait.
		waitFor(() -> root.findViewById(R.id.commentlist) != null && count(root, R.id.commentlist) == 2);
		assertEquals("阿杰", text(row(root, R.id.commentlist, 0), R.id.nickName));

		// The collect button toggles: the first click collects and the second uncollects, each
		// confirmed in a dialog.
		detail.findViewById(R.id.collect).performClick();
		waitFor(() -> "收藏成功".equals(said()));
		detail.findViewById(R.id.collect).performClick();
		waitFor(() -> "取消收藏成功".equals(said()));
	}

	@Test
	public void pileRowOpensItsPopup() {
		login();
		StackInfoActivity detail = detail(1);
		row(detail.getWindow().getDecorView(), R.id.stackinfo_list, 0).performClick();
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.pile_name) != null);
		View pop = dialog();
		// The popup fields are joined into one string, so a mismatch shows all of them at once.
		assertEquals("1 5101000101 直流 快充 750 120", text(pop, R.id.pile_name) + " " + text(pop, R.id.pile_num) + " "
				+ text(pop, R.id.pile_port) + " " + text(pop, R.id.pile_type) + " " + text(pop, R.id.pile_U) + " "
				+ text(pop, R.id.pile_I));
		pop.findViewById(R.id.close).performClick();
		// close dismisses the popup, so no dialog is left showing.
		assertEquals(null, dialog());
	}

	@Test
	public void myCollectionsListUncollectAndMore() {
		login();
		NearbyStackActivity list = nearbyList();
		View root = list.getWindow().getDecorView();
		// Rows 0 and 2 of the nearby list, 人民公园 and 宽窄巷子, are collected.
		row(root, R.id.nearbystack_list, 0).findViewById(R.id.collect_btn).performClick();
		waitFor(() -> "收藏成功".equals(said()));
		row(root, R.id.nearbystack_list, 2).findViewById(R.id.collect_btn).performClick();
		waitFor(() -> "收藏成功".equals(said()));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_rb_c).performClick();
		waitFor(() -> main.fragments.get(2).getView() != null);
		main.fragments.get(2).getView().findViewById(R.id.me_collect).performClick();
		MyCollectActivity mine = next(main, MyCollectActivity.class);
		View mr = mine.getWindow().getDecorView();
		// The two collections plus the final no-more row make 3.
		waitFor(() -> count(mr, R.id.mycollect_list) == 3);
		assertEquals("人民公园充电站", text(row(mr, R.id.mycollect_list, 0), R.id.nametv));
		assertTrue(text(row(mr, R.id.mycollect_list, 1), R.id.distancetv).startsWith("距离1."));
		assertEquals("*****没有更多了*****", text(row(mr, R.id.mycollect_list, 2), R.id.morebtn));
		String url = Config.URL;
		// With Config.URL broken the uncollect fails. The ListView's own laid-out child is clicked
		// here, not a fresh row, so after the toast and 100 ms more its checkbox must be checked
		// again.
		Config.URL = url.replace("Address", "Gone");
		ListView shown = (ListView) mr.findViewById(R.id.mycollect_list);
		shown.getChildAt(0).findViewById(R.id.collect_btn).performClick();
		waitFor(() -> "服务器无响应，数据请求失败".equals(toast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(((CheckBox) shown.getChildAt(0).findViewById(R.id.collect_btn)).isChecked());
		Config.URL = url;
		// With the URL restored, uncollecting 人民公园 leaves 宽窄巷子 and the no-more row.
		row(mr, R.id.mycollect_list, 0).findViewById(R.id.collect_btn).performClick();
		waitFor(() -> count(mr, R.id.mycollect_list) == 2);
		assertEquals("宽窄巷子充电站", text(row(mr, R.id.mycollect_list, 0), R.id.nametv));

		// With the map app installed, the detail's navigation hands off to it, starting from
		// 30.66, 104.06.
		installMapApp();
		row(mr, R.id.mycollect_list, 0).performClick();
		StackInfoActivity detail = next(mine, StackInfoActivity.class);
		waitFor(() -> detail.findViewById(R.id.stackinfo_naigation) != null);
		detail.findViewById(R.id.stackinfo_naigation).performClick();
		dialog().findViewById(R.id.button1).performClick();
		Intent navi = shadowOf(detail).getNextStartedActivity();
		assertEquals("latlng:30.66,104.06|name:我的位置", navi.getData().getQueryParameter("origin"));
	}

	@Test
	public void routeWithoutMapAppPlansFromTheDeviceLocation() {
		// No login is done here; viewing a station and planning a route work without it.
		StackInfoActivity detail = detail(1);
		detail.findViewById(R.id.stackinfo_naigation).performClick();
		assertEquals("打开路径规划？", said());
		dialog().findViewById(R.id.button1).performClick();
		MapViewActivity route = next(detail, MapViewActivity.class);
		MapView map = (MapView) route.findViewById(R.id.mapView);
		// The route map shows two markers: the start at latitude 30.66 and the station at 30.6573.
		waitFor(() -> markers(map).size() == 2);
		assertEquals(30.66, ((Marker) markers(map).get(0).getTag()).getPosition().latitude, 1e-9);
		assertEquals(30.6573, ((Marker) markers(map).get(1).getTag()).getPosition().latitude, 1e-9);

		// mylocation recentres the map on the start, so its marker's horizontal middle and bottom
		// edge land within 1 px of the map's centre.
		route.findViewById(R.id.mylocation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View start = markers(map).get(0);
		assertEquals(map.getWidth() / 2, (start.getLeft() + start.getRight()) / 2, 1);
		assertEquals(map.getHeight() / 2, start.getBottom(), 1);
		route.findViewById(R.id.mapview_back).performClick();
		assertTrue(route.isFinishing());
	}

	void installMapApp() {
		PackageInfo app = new PackageInfo();
		// With a package of this name installed, the route buttons hand off to it, as
		// routeWithMapAppHandsStartAndEndToIt shows.
		app.packageName = "com.baidu.BaiduMap";
		shadowOf(context().getPackageManager()).installPackage(app);
	}

	@Test
	public void routeWithMapAppHandsStartAndEndToIt() {
		installMapApp();
		MainActivity main = mapTab();
		// The marker at 30.6695 becomes the destination in the intent, with longitude 104.0553.
		marker((MapView) main.findViewById(R.id.mapView), 30.6695).performClick();
		main.findViewById(R.id.route_btn).performClick();
		assertEquals("打开百度地图？", said());
		dialog().findViewById(R.id.button1).performClick();
		Intent navi = shadowOf(main).getNextStartedActivity();
		// The hand-off is an ACTION_VIEW intent aimed at that package, with origin and destination
		// query parameters.
		assertEquals(Intent.ACTION_VIEW, navi.getAction());
		assertEquals("com.baidu.BaiduMap", navi.getPackage());
		assertEquals("latlng:30.66,104.06|name:我的位置", navi.getData().getQueryParameter("origin"));
		assertEquals("latlng:30.6695,104.0553|name:电站位置", navi.getData().getQueryParameter("destination"));
	}

	@Test
	public void callAStationAsksThenDialsOrSaysItHasNoNumber() {
		NearbyStackActivity list = nearbyList();
		View root = list.getWindow().getDecorView();
		// Row 1's station has a number, so confirming starts ACTION_CALL with a tel: URI and
		// closes the dialog.
		row(root, R.id.nearbystack_list, 1).findViewById(R.id.tel_btn).performClick();
		assertEquals("站内电话：028-86001234\n是否拨打电话？", said());
		dialog().findViewById(R.id.button1).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:028-86001234", call.getDataString());
		assertEquals(null, dialog());

		// Row 3's station has no number, so only a notice shows and nothing is started.
		row(root, R.id.nearbystack_list, 3).findViewById(R.id.tel_btn).performClick();
		assertEquals("不好意思！\n该电站未设置站内号码！", said());
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}
}
