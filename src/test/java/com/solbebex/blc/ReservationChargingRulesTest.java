/*
 * Checks the rules beneath the reservation and charging screens rather than whole jobs. These
 * cover the balance and free-gun checks when booking, which guns PileInfoActivity lets the user
 * pick, offline piles and a lost connection, and how the charging tab ends a charge. order and
 * pileInfo open a screen for one pile and wait until it is ready; pileInfo accepts either
 * BarchDialog or mDialog being set, so it also serves piles that answer with a dialog. Some tests
 * post encrypted answers straight into activity handlers to reach cases directly, and the last
 * ones call adapters and PublicMethod without any screen.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalbedor.blc.adpter.HistroyChargeItemAdpter;
import com.jalbedor.blc.adpter.RechargeRecordAdapter;
import com.jalbedor.blc.adpter.RecentItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the reservation and charging jobs rest on: balance, gun choice, offline piles, the charging tab's answers. */
public class ReservationChargingRulesTest extends ChargingTestBase {

	/**
	 * Opens OrderActivity for the pile and clicks sure once it is enabled, leaving the outcome for
	 * the caller to check.
	 */
	private OrderActivity order(String pileid) {
		OrderActivity order = this.<OrderActivity>open(new Intent(context(), OrderActivity.class).putExtra("PileId", pileid)).get();
		waitFor(() -> order.findViewById(R.id.sure).isEnabled());
		order.findViewById(R.id.sure).performClick();
		return order;
	}

	private PileInfoActivity pileInfo(String pileid) {
		PileInfoActivity pile = this.<PileInfoActivity>open(new Intent(context(), PileInfoActivity.class).putExtra("PileId", pileid)).get();
		waitFor(() -> pile.BarchDialog != null || pile.mDialog != null);
		return pile;
	}

	private static RadioButton gun(PileInfoActivity pile, int id) {
		return (RadioButton) pile.findViewById(id);
	}

	@Test
	public void aReservationIsRefusedUnderTheBookingBalanceOrWithNoFreeGun() throws Exception {
		login();
		// With 2.99 the refusal dialog shows without any wait and the screen stays open. With 3.00
		// the booking passes the balance check and reaches the free-gun check.
		Config.UserAccout = "2.99";
		OrderActivity poor = order("5101000102");
		assertEquals("余额不足！", dialogText());
		assertFalse(poor.isFinishing());

		Config.UserAccout = "3.00";
		OrderActivity full = order("5101000301");
		waitFor(() -> "该电桩暂无空闲的充电枪".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(full).getNextStartedActivity());
		// No reservation was recorded for the user under state "0".
		assertEquals(0, call("reservationrecord", "userid", Config.UserId, "state", "0", "time", "", "pageindex", 0, "pagesize", 10).getInt("total"));
	}

	@Test
	public void onlyFreeGunsCanBeChosenAReservedOneIsFixedAndStartNeedsAGun() throws Exception {
		login();
		PileInfoActivity pile = pileInfo("5101000101");
		// For pile 5101000101, gun A cannot be picked, gun B can, and the third gun button is
		// gone.
		assertFalse(gun(pile, R.id.radio0).isEnabled());
		assertTrue(gun(pile, R.id.radio1).isEnabled());
		assertEquals(View.GONE, gun(pile, R.id.radio2).getVisibility());
		// With no gun chosen, start shows the choose-a-pile message instead of the confirm dialog.
		pile.findViewById(R.id.startCharge).performClick();
		assertEquals("请选择充电桩，如果无法选择则证明该桩正忙或故障，请选择其他充电桩！", dialogText());

		// Once the pile is reserved through call, its screen checks gun B and disables it, so
		// start goes straight to the message about connecting to B.
		call("reservation", "userid", Config.UserId, "pileid", "5101000101", "time", inHalfAnHour());
		PileInfoActivity reserved = pileInfo("5101000101");
		assertTrue(gun(reserved, R.id.radio1).isChecked());
		assertFalse(gun(reserved, R.id.radio1).isEnabled());
		reserved.findViewById(R.id.startCharge).performClick();
		assertEquals("请确保您的爱车\n连接在充电枪 B 接口上", dialogText());
	}

	@Test
	public void anOfflinePileSaysSoAndClosesAndAServerErrorIsShown() {
		login();
		// Pile 5101000202 reports that it is offline, and confirming the dialog closes the screen.
		PileInfoActivity pile = pileInfo("5101000202");
		assertEquals("设备离线", dialogText());
		dialogClick(R.id.button1);
		assertTrue(pile.isFinishing());

		// With the server stopped the pile request cannot connect, so a cannot-connect toast shows
		// instead.
		server.stop();
		open(new Intent(context(), PileInfoActivity.class).putExtra("PileId", "5101000101"));
		waitFor(() -> "无法连接到服务器,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theChargingTabEndsOnAFinishedChargeAFaultOrAnError() throws Exception {
		login();
		// Config.isChargeing and Config.CLEARID are set as if a charge were running, so opening
		// the charging tab asks for the status of that clearid.
		Config.isChargeing = true;
		Config.CLEARID = finishedCharge("5101000102", 1);
		ActivityController<MainActivity> ended = main();
		ended.get().findViewById(R.id.tab_rb_a).performClick();
		// A finished charge clears isChargeing and shows finish_charge; confirming it opens
		// ChargeInfoActivity.
		waitFor(() -> context().getString(R.string.finish_charge).equals(dialogText()));
		assertFalse(Config.isChargeing);
		dialogClick(R.id.button1);
		assertEquals(ChargeInfoActivity.class.getName(), shadowOf(ended.get()).getNextStartedActivity().getComponent().getClassName());

		Config.isChargeing = true;
		// A CLEARID of "1" matches no charge, so the tab shows the record-not-found message and
		// also ends the charging state.
		Config.CLEARID = "1";
		ActivityController<MainActivity> error = main();
		error.get().findViewById(R.id.tab_rb_a).performClick();
		waitFor(() -> "未找到该充电记录".equals(dialogText()));
		assertFalse(Config.isChargeing);

		Config.isChargeing = true;
		Index2Fm charging = (Index2Fm) error.get().fragments.get(1);
		// A message with what 2 and an encrypted answer of state 3 goes straight to UpdateHandler,
		// which reaches the unexpected-stop case; confirming that dialog opens CaptureActivity.
		Message fault = charging.UpdateHandler.obtainMessage(2, Des.encryptDES("{\"errcode\":200,\"data\":{\"state\":3}}", Config.DesCode));
		charging.UpdateHandler.sendMessage(fault);
		idle();
		assertEquals("充电已意外停止，请检查您的爱车与枪连接是否正常", dialogText());
		assertFalse(Config.isChargeing);
		dialogClick(R.id.button1);
		assertEquals(CaptureActivity.class.getName(), shadowOf(error.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBillWhoseBalanceIsNoNumberStillShows() throws Exception {
		ChargeInfoActivity info = this.<ChargeInfoActivity>open(new Intent(context(), ChargeInfoActivity.class)).get();
		String bill = "{\"errcode\":200,\"data\":{\"sitename\":\"天府广场充电站\",\"chargingEndReason\":\"用户主动停止\",\"time\":\"00:10:00\",\"pay\":\"1.00\",\"totalelectricity\":\"2.00\",\"balance\":\"\"}}";
		// The bill is posted to ChareInfoHandler as message 0 with an empty balance, and the rest
		// of the bill must still show.
		info.ChareInfoHandler.sendMessage(info.ChareInfoHandler.obtainMessage(0, Des.encryptDES(bill, Config.DesCode)));
		idle();
		assertEquals("用户主动停止", ((TextView) info.findViewById(R.id.chargeinfo_stoptype)).getText().toString());
	}

	@Test
	public void recordListsKeepARowWhoseRecordLacksAField() throws Exception {
		// A record holding only sitename must still give each adapter a row instead of failing on
		// the missing fields.
		JSONArray records = new JSONArray().put(new JSONObject().put("sitename", "天府广场充电站"));
		assertNotNull(new HistroyChargeItemAdpter(context(), records).getView(0, null, null));
		assertNotNull(new RecentItemAdapter(context(), records, new HashMap<String, Object>(), false).getView(0, null, null));
		assertNotNull(new RechargeRecordAdapter(context(), records, new HashMap<String, Object>(), false).getView(0, null, null));
	}

	@Test
	public void gunNumbersShowAsLetters() {
		assertEquals("ABCD", PublicMethod.getGunid("1") + PublicMethod.getGunid("2") + PublicMethod.getGunid("3") + PublicMethod.getGunid("4"));
		// Numbers outside 1 to 4 give empty strings, so the two together are empty.
		assertEquals("", PublicMethod.getGunid("0") + PublicMethod.getGunid("5"));
	}
}
