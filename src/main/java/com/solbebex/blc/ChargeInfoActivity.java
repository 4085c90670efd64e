/*
 * Shows the bill for a finished charging session, polling the server until it has been settled.
 * onCreate shows a waiting dialog, builds the price-rule dialog from intent extras and starts a
 * worker thread. That thread calls returnconsumer.do every 10 seconds with Config.UserId and
 * Config.CLEARID. Each reply reaches ChareInfoHandler on the main thread, which decrypts and
 * parses it. A reply with a site name fills the summary views and sets CLEARID to "0", which ends
 * the loop. If no site name has arrived by the last poll, the user is offered the charging-record
 * screen instead. The state field is shared by the thread and the handler and acts as both poll
 * counter and stop flag.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.AmountRuleItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.wxapi.WXPayEntryActivity;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeInfoActivity extends Activity implements OnClickListener {
	/**
	 * Raw map, rebuilt on every poll.
	 */
	HashMap requestMap;
	TextView chargeinfo_stoptype, chargeinfo_time, chargeinfo_totalelectricity,
			chargeinfo_pay, charge_amount;
	Button Back;

	String ChareInfoMsg;
	/**
	 * The "data" object of the last successful reply; it stays null until one arrives and is read
	 * by the comment button.
	 */
	JSONObject Data;
	Intent mIntent;
	PopDialog mPopDialog;
	Dialog BarchDialog;
	/**
	 * 1 to 6 are polls still to run; 7 means the bill was shown; 13 stops polling. Any value above
	 * 6 ends the loop at its next check.
	 */
	int state = 1;
	String Tag = "ChargeInfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chargeinfoview);
		chargeinfo_stoptype = (TextView) findViewById(R.id.chargeinfo_stoptype);
		chargeinfo_time = (TextView) findViewById(R.id.chargeinfo_time);
		chargeinfo_totalelectricity = (TextView) findViewById(R.id.chargeinfo_totalelectricity);
		chargeinfo_pay = (TextView) findViewById(R.id.chargeinfo_pay);
		charge_amount = (TextView) findViewById(R.id.charge_amount);
		Back = (Button) findViewById(R.id.chargeinfo_back);
		Button RechargeBtn = (Button) findViewById(R.id.recharge);
		RechargeBtn.setOnClickListener(this);
		Button comment = (Button) findViewById(R.id.comment);
		comment.setOnClickListener(this);
		Button finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(this);
		TextView RuleTv = (TextView) findViewById(R.id.fsdsf);
		RuleTv.setOnClickListener(this);
		Back.setOnClickListener(this);
		mPopDialog = new PopDialog(ChargeInfoActivity.this);
		ChareInfoRunnable();
		BarchDialog();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting 13 makes the worker loop exit after its current sleep, so no more requests are
		// sent for a closed screen.
		state = 13;

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Builds the price-rule dialog once; the rule text view only shows it. The "amountRule" extra
	 * is parsed as a JSONArray into AmountRuleItemAdapter, and "servicemoney" fills its own view.
	 * If the extra is missing or empty the list stays empty. A JSONException only logs the raw
	 * extra.
	 */
	public void BarchDialog() {
		View mView = LayoutInflater.from(ChargeInfoActivity.this).inflate(
				R.layout.branch_view, null);
		BarchDialog = new Dialog(ChargeInfoActivity.this, R.style.mydialog);
		if (this.getIntent().hasExtra("amountRule")
				&& !this.getIntent().getStringExtra("amountRule").equals("")) {

			try {
				JSONArray amountRules = new JSONArray(this.getIntent()
						.getStringExtra("amountRule"));
                ListView listview=(ListView)mView.findViewById(R.id.listview);
                listview.setAdapter(new AmountRuleItemAdapter(this, amountRules));
				((TextView) mView.findViewById(R.id.servicemoney))
						.setText(this.getIntent().getStringExtra(
								"servicemoney"));
			} catch (JSONException e1) {
			LogUtil.Log("e", "价格", this.getIntent()
						.getStringExtra("amountRule"));
			}
		}
		mView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (BarchDialog.isShowing()) {
							BarchDialog.cancel();
						}
					}
				});
		BarchDialog.setContentView(mView);
		Window window = BarchDialog.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation1);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.chargeinfo_back:
			finish();
			break;
		case R.id.recharge:
			mIntent = new Intent();
			mIntent.setClass(ChargeInfoActivity.this, WXPayEntryActivity.class);
			startActivity(mIntent);

			break;

		case R.id.comment:
			mIntent = new Intent();
			mIntent.setClass(ChargeInfoActivity.this, CommentActivity.class);
			// If no reply has arrived yet, CommentActivity is started without any extras.
			if (Data != null) {
				try {
					mIntent.putExtra("StackId", Data.getString("siteid"));
					// Joins sitename and pile_number into one display label for the comment
					// screen.
					mIntent.putExtra("pileinfo", Data.getString("sitename")
							+ "  第" + Data.getString("pile_number") + "号桩");
					mIntent.putExtra("time", Data.getString("time"));
					mIntent.putExtra("totalelectricity",
							Data.getString("totalelectricity"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			startActivity(mIntent);
			break;
		case R.id.finish:
			Constant.currentTab = 0;
			finish();
			break;
		case R.id.fsdsf:
			BarchDialog.show();
			break;
		default:
			break;
		}
	}

	private void ChareInfoRunnable() {
		// This dialog stays up until a reply carries a site name or the last poll ends.
		mPopDialog.show("服务器正在结算，您可以继续等待或者稍后前往最近充电查看");
		final String Url = Config.URL + "returnconsumer.do";
		new Thread(new Runnable() {

			@Override
			public void run() {
				// With state starting at 1, at most six requests are sent, about 60 seconds in
				// all. The loop never starts when CLEARID is already "0".
				while (state <= 6 && !Config.CLEARID.equals("0")) {
					requestMap = new HashMap();
					requestMap.put("userid", Config.UserId);
					requestMap.put("clearid", Config.CLEARID);
					String ResponseStr = HttpClient.RequestServer(Url,PublicMethod.getMapParams(requestMap,ChargeInfoActivity.this),ChargeInfoActivity.this);
					Message msg = ChareInfoHandler.obtainMessage();
					msg.obj = ResponseStr;
					ChareInfoHandler.sendMessage(msg);
					try {
						// The sixth request is sent while state is 6, and its reply is handled
						// during this sleep, before the increment. That is why state == 6 in the
						// handler marks the last poll. An interrupt is only logged, and polling
						// continues.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					state++;
				}
			}
		}).start();
	}

	Handler ChareInfoHandler = new Handler() {
		JSONObject json;

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity has started finishing are dropped.
			if (!ChargeInfoActivity.this.isFinishing()) {
				ChareInfoMsg = (String) msg.obj;
				// A reply containing "服务器" is shown as a message instead of being decrypted.
				if (ChareInfoMsg.contains("服务器")) {
					Toast.makeText(ChargeInfoActivity.this, ChareInfoMsg,
							Toast.LENGTH_LONG).show();
				} else {
					try {
						// Strips JSON quoting and backslashes so only the ciphertext reaches
						// decryptDES.
						ChareInfoMsg = ChareInfoMsg.replace("\"", "").replace(
								"\\", "");
						ChareInfoMsg = Des.decryptDES(ChareInfoMsg,
								Config.DesCode);
						LogUtil.Log("i", Tag, "返回数据：" + ChareInfoMsg);
						json = new JSONObject(ChareInfoMsg);
					} catch (Exception e) {
						LogUtil.Log("i", Tag, "数据解密失败：" + ChareInfoMsg);
						return;
					}
					try {
						if (json.getInt("errcode") == 200) {
							Data = json.getJSONObject("data");
							// An empty site name means the bill is not ready yet; the handler
							// waits for the next poll.
							if (Data.getString("sitename") == null
									|| Data.getString("sitename").equals("")) {
								if (state == 6) {
									Config.CLEARID = "0";
									// Closing the dialog and showing the alert only while the
									// dialog is still up makes sure the alert appears at most
									// once.
									if (mPopDialog != null
											&& mPopDialog.isShowing()) {
										mPopDialog.cancel();
										state = 13;
										new AlertDialog.Builder(
												ChargeInfoActivity.this)
												.setTitle("提示")
												.setMessage(
														"清单已结算，您可以到 充电记录 中清单列表中查看详细")
												.setPositiveButton(
														"充电记录",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																Intent mIntent = new Intent();
																mIntent.setClass(
																		ChargeInfoActivity.this,
																		RecentChargeActivity.class);
																startActivity(mIntent);
																finish();

															}
														}).setNegativeButton("取消",null).create().show();
									}
								}
								return;
							}
							// Clearing CLEARID stops the loop and keeps later screens from polling
							// the same session.
							Config.CLEARID = "0";
							// The dialog check means the views are filled only once, even if
							// further replies are still in flight.
							if (mPopDialog != null && mPopDialog.isShowing()) {
								mPopDialog.cancel();
								state = 7;
								chargeinfo_stoptype.setText(Data
										.getString("chargingEndReason"));
								chargeinfo_time.setText(Data.getString("time"));
								chargeinfo_pay.setText("￥  "
										+ Data.getString("pay"));
								chargeinfo_totalelectricity.setText(""
										+ Data.getString("totalelectricity"));

								// The balance is rounded to two decimals, half up: "12.345"
								// becomes 12.35. It is stored as text in Config.UserAccout. A
								// non-numeric value throws NumberFormatException, which is caught
								// below.
								BigDecimal bd = new BigDecimal(Data.getString(
										"balance")).setScale(2,
										BigDecimal.ROUND_HALF_UP);
								Config.UserAccout = "" + bd;
								charge_amount.setText(Config.UserAccout);
							}
						} else {
							Toast.makeText(ChargeInfoActivity.this,
									json.getString("message"), Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException | NumberFormatException e) {
						LogUtil.Log("i", Tag,
								"数据解析失败：" + ChareInfoMsg);
					}
				}
			}
		}
	};
}
