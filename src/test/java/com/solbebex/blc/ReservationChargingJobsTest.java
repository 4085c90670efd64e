/*
 * Runs the reservation and charging jobs end to end against the server, with each test logging in,
 * opening screens through ChargingTestBase and checking what they show. Some state is prepared by
 * calling the server directly with call or finishedCharge, so the screens find records they did
 * not make themselves. The paging tests break Config.URL for one request to check the failure
 * toast, then restore it and page on. Static Config fields such as isChargeing, CLEARID and
 * UserAccout carry the charge state between screens and are asserted on directly.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalbedor.blc.config.Config;
import com.zbar.lib.CaptureActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reserve, reservation, records, scan, start, status and stop, settlement and comment, recent charges. */
public class ReservationChargingJobsTest extends ChargingTestBase {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Null when row i has no orderitem_state view.
	 */
	private static String state(ListView list, int i) {
		TextView state = (TextView) row(list, i).findViewById(R.id.orderitem_state);
		return state == null ? null : state.getText().toString();
	}

	@Test
	public void reserveAFreePileFromStationDetailShowsTheCountdown() {
		login();
		OrderViewActivity view = this.<OrderViewActivity>open(reserveFirstPileOfStationOne()).get();
		// reserveFirstPileOfStationOne books the first pile of station "1", and the gun shown for
		// that booking is B.
		assertEquals("天府广场充电站", text(view, R.id.stackname));
		assertEquals("B", text(view, R.id.gunnum));
		assertEquals("29", text(view, R.id.orderview_monute));
	}

	@Test
	public void cancelAReservationOrGoChargeFromIt() throws Exception {
		login();
		OrderViewActivity cancelled = this.<OrderViewActivity>open(reserveFirstPileOfStationOne()).get();
		// Cancelling finishes OrderViewActivity once the server has answered, and the latest toast
		// reports success.
		cancelled.findViewById(R.id.cancelorder).performClick();
		waitFor(cancelled::isFinishing);
		assertEquals("取消预约成功", ShadowToast.getTextOfLatestToast());

		// MainActivity is opened before the second reservation, so startCharge has a running
		// instance to hand the result back to.
		ActivityController<MainActivity> main = main();
		OrderViewActivity view = this.<OrderViewActivity>open(reserveFirstPileOfStationOne()).get();
		view.findViewById(R.id.start_charge).performClick();
		dialogClick(R.id.button1);
		// Confirming start_charge starts PileInfoActivity directly, carrying the reserved gun as
		// GumId "2", which PublicMethod.getGunid shows as B.
		Intent pileInfo = shadowOf(view).getNextStartedActivity();
		assertEquals("2", pileInfo.getStringExtra("GumId"));
		// A radio of 0 skips choosing a gun, because the reserved gun is already fixed on the pile
		// screen.
		startCharge(main, pileInfo, 0);
		// tab_rb_a being checked and fragment 1 being visible show that the charging tab is on
		// screen.
		assertTrue(((RadioButton) main.get().findViewById(R.id.tab_rb_a)).isChecked());
		assertTrue(main.get().fragments.get(1).isVisible());
		assertEquals("1 桩  B 号枪 (快)", text(main.get(), R.id.charge_pile));
		// charge_du reads "--" until the first status answer arrives.
		waitFor(() -> !text(main.get(), R.id.charge_du).equals("--"));
		// Starting a charge from the reservation leaves exactly one record under state "2".
		assertEquals(1, call("reservationrecord", "userid", Config.UserId, "state", "2", "time", "", "pageindex", 0, "pagesize", 10).getInt("total"));
	}

	@Test
	public void reservationRecordsPageFilterCancelAndGoCharge() throws Exception {
		login();
		// Eleven reservations are made and cancelled at once, and two more are kept below, giving
		// 13 records in all.
		for (int i = 0; i < 11; i++) {
			String id = call("reservation", "userid", Config.UserId, "pileid", "5101000102", "time", inHalfAnHour()).getJSONObject("data").getString("recordid");
			call("reservationcance", "userid", Config.UserId, "record_id", id);
		}
		call("reservation", "userid", Config.UserId, "pileid", "5101000402", "time", inHalfAnHour());
		call("reservation", "userid", Config.UserId, "pileid", "5101000201", "time", inHalfAnHour());
		ActivityController<MainActivity> main = main();
		waitFor(() -> Index1Fm.stll != null);
		main.get().findViewById(R.id.tab_rb_c).performClick();
		idle();
		main.get().fragments.get(2).getView().findViewById(R.id.me_order).performClick();
		OrderRecordActivity records = this.<OrderRecordActivity>open(next(main.get())).get();
		ListView list = (ListView) records.findViewById(R.id.orderrecord_list);
		waitFor(() -> list.getAdapter() != null);
		// The first page holds 11 rows: ten records plus the row at index 10 that holds morebtn. A
		// kept reservation heads the list.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("待充电", state(list, 0));
		String url = Config.URL;
		// The rewritten Config.URL makes the next page request fail. The test waits for the
		// no-response toast and checks that the loading dialog was closed rather than left up.
		Config.URL = url.replace("Address", "Gone");
		row(list, 10).findViewById(R.id.morebtn).performClick();
		waitFor(() -> "服务器无响应，数据请求失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Config.URL = url;
		// With the URL restored, the same more button loads the rest: 13 records plus the more row
		// make 14.
		row(list, 10).findViewById(R.id.morebtn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 14);

		// tab_rb_e lists only the 11 cancelled records, which again gives ten rows plus the more
		// row, with a cancelled record first.
		records.findViewById(R.id.tab_rb_e).performClick();
		waitFor(() -> list.getAdapter().getCount() == 11 && "已取消".equals(state(list, 0)));
		// tab_rb_b lists the two kept reservations plus the more row, which makes 3.
		records.findViewById(R.id.tab_rb_b).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Cancelling row 1 changes that row's state in place; the row count is not reloaded.
		row(list, 1).findViewById(R.id.orderitem_cancel).performClick();
		waitFor(() -> "取消操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已取消", state(list, 1));
		// Clicking a kept reservation asks whether to go charging. Confirming opens
		// PileInfoActivity for its pile and gun and finishes the records screen.
		row(list, 0).performClick();
		assertEquals("现在去充电？", dialogText());
		dialogClick(R.id.button1);
		Intent pileInfo = shadowOf(records).getNextStartedActivity();
		assertEquals("5101000201", pileInfo.getStringExtra("PileId"));
		assertEquals("1", pileInfo.getStringExtra("GumId"));
		assertTrue(records.isFinishing());
	}

	@Test
	public void scanningAPilesQrCodeOpensItsPileInfo() throws Exception {
		login();
		ActivityController<MainActivity> main = main();
		main.get().findViewById(R.id.tab_rb_a).performClick();
		idle();
		CaptureActivity capture = this.<CaptureActivity>open(next(main.get())).get();
		// The scanner's camera is read from its private field, so its preview can be set to
		// 240×240 and fed one frame.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(240, 240);
		camera.setParameters(p);
		BitMatrix qr = new QRCodeWriter().encode("5101000401", BarcodeFormat.QR_CODE, 240, 240);
		// One preview frame in the NV21 layout: a 240×240 luma plane of 57,600 bytes followed by
		// half as many chroma bytes, 86,400 in all.
		byte[] frame = new byte[240 * 240 * 3 / 2];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Only the luma plane is filled, with row y starting at offset y * 240: dark QR
				// modules become 0 and light ones 255, while the chroma bytes stay 0.
				frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		// Delivers the frame as the camera would; decoding it must make the scanner start
		// PileInfoActivity for pile 5101000401.
		shadowOf(camera).invokePreviewCallback(frame);
		Intent pileInfo = next(capture);
		assertEquals(PileInfoActivity.class.getName(), pileInfo.getComponent().getClassName());
		PileInfoActivity pile = this.<PileInfoActivity>open(pileInfo).get();
		waitFor(() -> pile.BarchDialog != null);
		assertEquals("5101000401", text(pile, R.id.pile_number));
		assertEquals("人民公园充电站", text(pile, R.id.stack_name));
	}

	@Test
	public void startChargingFromTheScannerOpensTheChargingTab() {
		login();
		ActivityController<MainActivity> main = main();
		main.get().findViewById(R.id.tab_rb_a).performClick();
		idle();
		// The CaptureActivity start is taken off the queue and the pile screen is opened directly,
		// as if a scan had found pile 5101000102.
		shadowOf(main.get()).getNextStartedActivity();
		Intent pileInfo = new Intent(context(), PileInfoActivity.class).putExtra("PileId", "5101000102");
		// These steps repeat startCharge by hand, so that the rules dialog can be checked between
		// opening the pile and starting the charge.
		main.pause().stop();
		PileInfoActivity pile = this.<PileInfoActivity>open(pileInfo).get();
		waitFor(() -> pile.BarchDialog != null);
		pile.findViewById(R.id.bilingRules).performClick();
		// bilingRules shows a dialog whose listview holds four rows for this pile.
		assertEquals(4, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getAdapter().getCount());
		pile.findViewById(R.id.radio2).performClick();
		pile.findViewById(R.id.startCharge).performClick();
		dialogClick(R.id.button1);
		main.newIntent(next(pile)).restart().resume();
		idle();
		// Config.isChargeing is set once the charge has started and MainActivity has taken the
		// intent.
		assertTrue(Config.isChargeing);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.br_view2).getVisibility());
		waitFor(() -> !text(main.get(), R.id.charge_du).equals("--"));
		assertEquals("2 桩  C 号枪 ", text(main.get(), R.id.charge_pile));
	}

	@Test
	public void chargingStatusShowsTheStandInsFiguresAndStops() {
		login();
		ActivityController<MainActivity> main = main();
		startCharge(main, new Intent(context(), PileInfoActivity.class).putExtra("PileId", "5101000101"), R.id.radio1);
		waitFor(() -> !text(main.get(), R.id.charge_du).equals("--"));
		// The figures are shown with two decimals, and the elapsed time is read within the first
		// ten seconds.
		assertTrue(text(main.get(), R.id.charge_du).matches("\\d+\\.\\d\\d"));
		assertTrue(text(main.get(), R.id.charge_parvalue).matches("\\d+\\.\\d\\d"));
		// startcharge shows the percentage followed by a newline.
		assertEquals("20%\n", text(main.get(), R.id.startcharge));
		assertTrue(text(main.get(), R.id.charge_time).matches("00:00:0\\d"));
		main.get().findViewById(R.id.rule_btn).performClick();
		assertEquals(4, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).getAdapter().getCount());

		// Clicking startcharge during a charge asks whether to stop. Confirming opens
		// ChargeInfoActivity and clears Config.isChargeing.
		main.get().findViewById(R.id.startcharge).performClick();
		assertEquals("您确定要结束充电吗？", dialogText());
		dialogClick(R.id.button1);
		Intent bill = next(main.get());
		assertEquals(ChargeInfoActivity.class.getName(), bill.getComponent().getClassName());
		assertEquals(false, Config.isChargeing);
	}

	@Test
	public void settlementShowsTheBillAndBalanceThenAComment() throws Exception {
		login();
		// A charge started and stopped through call gives ChargeInfoActivity a real clearid to
		// load.
		Config.CLEARID = finishedCharge("5101000101", 2);
		ChargeInfoActivity info = this.<ChargeInfoActivity>open(new Intent(context(), ChargeInfoActivity.class)).get();
		// ChargeInfoActivity sets Config.CLEARID back to "0" once the bill has loaded, which is
		// the signal to start asserting.
		waitFor(() -> Config.CLEARID.equals("0"));
		assertEquals("用户主动停止", text(info, R.id.chargeinfo_stoptype));
		// charge_amount holds the balance of user "1" to two decimals, and Config.UserAccout has
		// been set to the same text.
		assertEquals(String.format("%.2f", server.balance("1")), text(info, R.id.charge_amount));
		assertEquals(Config.UserAccout, text(info, R.id.charge_amount));
		info.findViewById(R.id.comment).performClick();
		CommentActivity comment = this.<CommentActivity>open(shadowOf(info).getNextStartedActivity()).get();
		((EditText) comment.findViewById(R.id.editText1)).setText("充电很顺利");
		comment.findViewById(R.id.sub).performClick();
		// Submitting shows a thank-you dialog, after which the comment is the first reply the
		// server lists for site 1.
		waitFor(() -> "评价已提交!\n感谢您的评价！".equals(dialogText()));
		JSONArray replies = call("getcommentreply", "type", "2", "siteid", "1").getJSONArray("data");
		assertEquals("充电很顺利", replies.getJSONObject(0).getString("content"));
	}

	@Test
	public void recentChargesPageAndOpenARecord() throws Exception {
		login();
		// Eleven finished charges: the first page shows ten of them plus the more row.
		for (int i = 0; i < 11; i++) {
			finishedCharge("5101000101", 2);
		}
		ActivityController<MainActivity> main = main();
		main.get().findViewById(R.id.tab_rb_c).performClick();
		idle();
		main.get().fragments.get(2).getView().findViewById(R.id.me_charge).performClick();
		RecentChargeActivity recent = this.<RecentChargeActivity>open(next(main.get())).get();
		ListView list = (ListView) recent.findViewById(R.id.recent_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(11, list.getAdapter().getCount());
		String url = Config.URL;
		// The rewritten URL makes the next page request fail, so the no-response toast shows
		// before paging resumes.
		Config.URL = url.replace("Address", "Gone");
		row(list, 10).findViewById(R.id.morebtn).performClick();
		waitFor(() -> "服务器无响应，数据请求失败".equals(ShadowToast.getTextOfLatestToast()));
		Config.URL = url;
		row(list, 10).findViewById(R.id.morebtn).performClick();
		// The more button then loads the eleventh record: 11 records plus the final row make 12,
		// and that row's more button is disabled.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(false, row(list, 11).findViewById(R.id.morebtn).isEnabled());
		// Row 0 opens ChargeRecordActivity with the charge made on pile 5101000101, gun 2, which
		// is shown as B.
		row(list, 0).performClick();
		ChargeRecordActivity record = this.<ChargeRecordActivity>open(shadowOf(recent).getNextStartedActivity()).get();
		assertEquals("天府广场充电站", text(record, R.id.sitename));
		assertEquals("B 枪(直流)", text(record, R.id.chargingTypeDesc));
		assertEquals("5101000101", text(record, R.id.pile_number));
		assertEquals("750V", text(record, R.id.vo));
	}
}
