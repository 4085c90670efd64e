/*
 * Robolectric tests of how WXPayEntryActivity answers a recharge: refused amounts, a lost server,
 * each Alipay resultStatus and each WeChat answer code, each mapped to its toast. open() logs in
 * and waits for the ￥ 200.00 balance. pay() clicks recharge and returns the first toast after the
 * click. The answers are set through the static PayTask.setAnswer and WXAPIFactory.setAnswer, so
 * unpaidAgain restores 6001 and -2 after every test to keep later tests unpaid.
 */
package com.solbebex.blc.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.solbebex.blc.AppTestBase;
import com.solbebex.blc.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules that recharging rests on: refused amounts, Alipay's statuses, WeChat's answers. */
public class WalletRulesTest extends AppTestBase {
	/**
	 * Set by open() and shared by the test that follows it.
	 */
	ActivityController<WXPayEntryActivity> controller;
	WXPayEntryActivity activity;
	TextView balance;

	void open() {
		login();
		controller = Robolectric.buildActivity(WXPayEntryActivity.class).setup();
		activity = controller.get();
		balance = (TextView) activity.findViewById(R.id.MyAccoutValue);
		waitFor(() -> balance.getText().toString().equals("￥ 200.00"));
	}

	/** Clicks the recharge button and waits for the app's next toast. */
	String pay() {
		// Counting toasts before the click lets the wait see a new toast even when its text
		// repeats the last one, as with the four refused amounts.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.chargebtn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void unpaidAgain() {
		PayTask.setAnswer("6001");
		WXAPIFactory.setAnswer(-2);
	}

	@Test
	public void zeroNegativeNonNumericAndThreeDecimalAmountsAreRefused() {
		open();
		EditText typed = (EditText) activity.findViewById(R.id.RechargeValue);
		// 0 and -5 are not positive, abc is not a number, and 1.234 has three decimals; each is
		// refused, and no progress dialog stays open.
		for (String amount : new String[] { "0", "-5", "abc", "1.234" }) {
			typed.setText(amount);
			assertEquals(amount, "请正确填写充值金额", pay());
			assertFalse(activity.mPopDialog.isShowing());
		}
	}

	@Test
	public void aLostConnectionIsToldAndClosesTheProgressDialog() {
		open();
		// With the server stopped, the order request cannot connect.
		server.stop();
		assertEquals("无法连接到服务器,请检查网络", pay());
		assertFalse(activity.mPopDialog.isShowing());
	}

	@Test
	public void alipayStatusesAreWordedAndSuccessReReadsTheBalance() {
		open();
		activity.findViewById(R.id.RelativeLayout2).performClick();
		// 4000 is worded as a failure with its status appended.
		String[][] cases = { { "9000", "支付成功" }, { "8000", "支付结果确认中,您可以稍后查看充值记录或者联系客服人员" },
				{ "6001", "取消支付" }, { "4000", "支付失败：4000" } };
		// Blanking the balance makes the final wait prove it was read again from the server; only
		// the success case does that.
		balance.setText("");
		for (String[] c : cases) {
			PayTask.setAnswer(c[0]);
			assertEquals(c[0], c[1], pay());
		}
		waitFor(() -> balance.getText().toString().equals("￥ 200.00"));
	}

	@Test
	public void weChatAnswersAreWordedAndSuccessReReadsTheBalance() {
		open();
		String[][] cases = { { "0", "支付成功" }, { "-1", "订单错误" }, { "-2", "取消支付" } };
		balance.setText("");
		for (String[] c : cases) {
			WXAPIFactory.setAnswer(Integer.parseInt(c[0]));
			int toasts = ShadowToast.shownToastCount();
			// Each WeChat reply is delivered to the running activity through newIntent, as
			// answerWeChat does.
			activity.findViewById(R.id.chargebtn).performClick();
			Intent[] answer = new Intent[1];
			waitFor(() -> (answer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			controller.newIntent(answer[0]);
			// Exactly one new toast per reply, so each answer is reported once.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		waitFor(() -> balance.getText().toString().equals("￥ 200.00"));
	}
}
