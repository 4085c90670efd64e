/*
 * Robolectric tests that reach the wallet screens through the me tab of MainActivity and check the
 * results against the test server. The recharge test pays by WeChat with the 50 preset and by
 * Alipay with a typed 12.5. Both payments are answered as cancelled, so the balance stays at 200.
 * The records test makes 11 orders and pages through them with the list's more button. fromMeTab
 * supplies the starting intent for both tests, and answerWeChat hands the WeChat reply back to the
 * open WXPayEntryActivity.
 */
package com.solbebex.blc.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.AppTestBase;
import com.solbebex.blc.MainActivity;
import com.solbebex.blc.R;
import com.solbebex.blc.RechargeRecordActivity;

import java.util.HashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Recharge and the recharge records, each from the me tab. */
public class WalletJobsTest extends AppTestBase {

	/** Logs in, opens the me tab and clicks the entry; returns the intent that the app starts. */
	Intent fromMeTab(int entry) {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_rb_c).performClick();
		// Runs the queued work of the tab switch before the fragment's view is looked up on the
		// next line.
		ShadowLooper.idleMainLooper();
		main.fragments.get(2).getView().findViewById(entry).performClick();
		// The entry click only records an activity start; the recorded intent is returned so the
		// test builds that activity itself.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The WeChat stand-in's answer, handed to the running activity as the host does. */
	void answerWeChat(ActivityController<WXPayEntryActivity> controller) {
		// A one-element array lets the lambda keep the intent it polls for, since a lambda cannot
		// assign a local.
		Intent[] answer = new Intent[1];
		waitFor(() -> (answer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// newIntent delivers the reply through onNewIntent to the activity that is already
		// running, so its existing state handles it.
		controller.newIntent(answer[0]);
	}

	@Test
	public void rechargeByWeChatAndByAlipayIsAnsweredUnpaid() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, fromMeTab(R.id.me_accout)).setup();
		WXPayEntryActivity activity = controller.get();
		TextView balance = (TextView) activity.findViewById(R.id.MyAccoutValue);
		// The balance arrives asynchronously; 200.00 is what the test server holds for the
		// logged-in user.
		waitFor(() -> balance.getText().toString().equals("￥ 200.00"));

		// RadioButton1 is ticked by default; choosing RadioButton3 sets the amount field to 50.
		assertTrue(((CheckBox) activity.findViewById(R.id.RadioButton1)).isChecked());
		activity.findViewById(R.id.RadioButton3).performClick();
		assertTrue(((CheckBox) activity.findViewById(R.id.RadioButton3)).isChecked());
		assertEquals("50", ((TextView) activity.findViewById(R.id.MyRechargeValue)).getText().toString());
		activity.findViewById(R.id.chargebtn).performClick();
		answerWeChat(controller);
		// The request built for WeChat carries the app id, a prepay id starting with wx from the
		// server, and a signature; the reply is a cancel, so the progress dialog must be closed
		// again.
		assertEquals(Config.APP_ID, activity.req.appId);
		assertTrue(activity.req.prepayId.startsWith("wx") && !activity.req.sign.isEmpty());
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.mPopDialog.isShowing());

		// RelativeLayout2 switches to Alipay, and typing an amount clears the ticked preset.
		activity.findViewById(R.id.RelativeLayout2).performClick();
		EditText typed = (EditText) activity.findViewById(R.id.RechargeValue);
		typed.requestFocus();
		typed.setText("12.5");
		assertFalse(((CheckBox) activity.findViewById(R.id.RadioButton3)).isChecked());
		activity.findViewById(R.id.chargebtn).performClick();
		// Two toasts in all: the WeChat cancel and now the Alipay answer.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// The typed 12.5 is sent with two decimals, as total_amount=12.50.
		assertTrue(activity.payInfo.contains("total_amount=12.50"));
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		// Neither cancelled payment changed the balance on the server.
		assertEquals(200.0, server.balance(Config.UserId), 0);
	}

	@Test
	public void rechargeRecordsListTheOrdersWithTypeAndAmountAndPageOnMore() {
		login();
		// Orders with totals 1 to 11: even totals go through weChatPay.do and odd ones through
		// wapAliPay.do. The newest, 11, is therefore Alipay and 10 is WeChat.
		for (int i = 1; i <= 11; i++) {
			Map<String, Object> order = new HashMap<String, Object>();
			order.put("userid", Config.UserId);
			order.put("totalFee", "" + i);
			HttpClient.RequestServer(Config.URL + (i % 2 == 0 ? "weChatPay.do" : "wapAliPay.do"), PublicMethod.getMapParams(order, context()), null);
		}
		RechargeRecordActivity activity = Robolectric.buildActivity(RechargeRecordActivity.class, fromMeTab(R.id.me_recharge)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.rechargerecord_list);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		// The first page holds ten records plus one row with the more button, so the list has 11
		// rows.
		assertEquals(11, adapter.getCount());
		assertRow(list, 0, "支付宝支付", "11.00 元");
		assertRow(list, 1, "微信支付", "10.00 元");

		Button more = (Button) adapter.getView(10, null, list).findViewById(R.id.morebtn);
		assertEquals("查看更多", more.getText().toString());
		more.performClick();
		// Paging adds the last record (1.00, Alipay) at row 10 and moves the more row to 11, so
		// the list has 12 rows.
		waitFor(() -> adapter.getCount() == 12);
		assertRow(list, 10, "支付宝支付", "1.00 元");
		more = (Button) adapter.getView(11, null, list).findViewById(R.id.morebtn);
		more.performClick();
		// A second press finds nothing left: the button is disabled and no row is added.
		waitFor(() -> !((Button) adapter.getView(11, null, list).findViewById(R.id.morebtn)).isEnabled());
		assertEquals(12, adapter.getCount());
	}

	/**
	 * Builds a fresh view for the row and compares its type text and its amount, which shows two
	 * decimals and 元.
	 */
	void assertRow(ListView list, int position, String type, String amount) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(type, ((TextView) row.findViewById(R.id.rechargerecord_type)).getText().toString());
		assertEquals(amount, ((TextView) row.findViewById(R.id.rechargerecord_amount)).getText().toString());
	}
}
