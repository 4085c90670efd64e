/*
 * Shows the user's recharge records. onCreate shows a wait dialog and starts RechargeRecordThread,
 * which posts the server's raw reply to RechargeRecordHandler on the main thread. The handler
 * closes the dialog, DES-decrypts the reply with Config.DesCode and, on errcode 200, binds the
 * "data" array to the list through RechargeRecordAdapter. The worker thread fills requestMap
 * before it sends its message, and the handler passes that same map to the adapter, so the request
 * is always built before the reply is handled.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.RechargeRecordAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//充值纪录
public class RechargeRecordActivity extends Activity implements OnClickListener {
	private ListView RechargeRecordList;
	private PopDialog mPopDialog;
	Calendar calendar;
	TextView time;
	int YEAR, MONTH, DAY;
	String Choosedate;
	int pageindex = 0;
	/**
	 * Parameters of the last query; RechargeRecordThread fills this map and the handler passes it
	 * to the adapter together with the first page.
	 */
	Map<String, Object> requestMap;
	int Total = 1;
	Dialog dialog;

	Handler RechargeRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler runs on the main thread and does nothing once the activity is finishing,
			// so no toast or view update targets a closing screen.
			if (!isFinishing()) {
				String responseMsg = (String) msg.obj;
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}

				// A reply containing this text is treated as a readable error and shown as it is,
				// without decryption.
				if (responseMsg.contains("服务器")) {
					Toast.makeText(RechargeRecordActivity.this, responseMsg, Toast.LENGTH_LONG)
							.show();

				} else {
					try {
						// Quotes and backslashes are removed first so that only the bare
						// ciphertext is decrypted; any decryption or JSON failure falls to the
						// catch below.
						responseMsg = Des.decryptDES(
								responseMsg.replace("\"", "").replace("\\", ""),
								Config.DesCode);
						Log.i("返回数据", "返回数据：解密后" + responseMsg);
						JSONObject json = new JSONObject(responseMsg);
						if (json.getInt("errcode") != 200) {
							Toast.makeText(RechargeRecordActivity.this,
									json.getString("message"), Toast.LENGTH_LONG).show();
							return;
						} else {
							JSONArray Recordlist = json.getJSONArray("data");
							// An empty page clears the list and shows the list_null placeholder
							// instead of binding an empty adapter.
							if (Recordlist.length() == 0) {

								Toast.makeText(RechargeRecordActivity.this,
										"无充值记录", Toast.LENGTH_SHORT).show();
								RechargeRecordList.setAdapter(null);
								findViewById(R.id.list_null).setVisibility(
										View.VISIBLE);
								return;
							}
							Boolean noMore = false;
							// Integer division of total by the page size 10 gives the last page
							// index. A total of 7 gives 0, so page 0 is the last page and noMore
							// is true; a total of 25 gives 2, so page 0 is not the last.
							if (pageindex == (json.getInt("total") / 10)) {
								noMore = true;
							}
							RechargeRecordAdapter RechargeRecordItem = new RechargeRecordAdapter(
									RechargeRecordActivity.this, Recordlist,
									requestMap, noMore);
							RechargeRecordList.setAdapter(RechargeRecordItem);
							RechargeRecordList.setDivider(null);

						}
					} catch (Exception e) {
						Toast.makeText(RechargeRecordActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
						return;
					}
					super.handleMessage(msg);
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rechargerecord);
		Button Back = (Button) findViewById(R.id.rechargerecord_back);
		Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		RechargeRecordList = (ListView) findViewById(R.id.rechargerecord_list);
		time = (TextView) findViewById(R.id.rechargerecord_time);

		calendar = Calendar.getInstance();
		YEAR = calendar.get(Calendar.YEAR);
		MONTH = calendar.get(Calendar.MONTH);
		DAY = calendar.get(Calendar.DAY_OF_MONTH);
		mPopDialog = new PopDialog(this);
		mPopDialog.show(getString(R.string.later_on));

		RechargeRecordThread rr = new RechargeRecordThread();
		new Thread(rr).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		this.finish();
	}

	// 格式化日期
	private String ForamtTime(int year, int month, int day) {

		String Month;
		// Calendar months are 0-based, so 1 is added before padding; month 2 and day 5 give
		// "03月05日" after the year and 年.
		if ((month + 1) < 10) {
			Month = "0" + (month + 1);
		} else {
			Month = String.valueOf(month + 1);
		}
		String dayOfMonthStr;
		if (day < 10) {
			dayOfMonthStr = "0" + day;
		} else {
			dayOfMonthStr = day + "";
		}
		String foramttime = new StringBuilder().append(year).append("年")
				.append(Month).append("月").append(dayOfMonthStr).append("日")
				.toString();
		return foramttime;
	}

	class RechargeRecordThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "prepayRecords.do";
			requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			// The request always asks for page 0 with 10 rows, and the handler's last-page check
			// relies on that page size of 10.
			requestMap.put("pageindex", 0);
			requestMap.put("pagesize", 10);

			String chooseTime = Choosedate;
			// A null date becomes an empty string, so the time parameter is sent as "" and the
			// replace calls below never see null.
			if (chooseTime == null || chooseTime.equals("")) {
				chooseTime = "";
			}
			// Removing 年, 月 and 日 turns the ForamtTime form into bare digits, so "03月05日" becomes
			// "0305".
			chooseTime = chooseTime.replace("年", "");
			chooseTime = chooseTime.replace("月", "");
			chooseTime = chooseTime.replace("日", "");

			requestMap.put("time", chooseTime);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(RechargeRecordActivity.this.requestMap, RechargeRecordActivity.this),RechargeRecordActivity.this);

			// The reply goes back through the handler because views may only be changed on the
			// main thread.
			Message msg = RechargeRecordHandler.obtainMessage();
			msg.obj = ResponseStr;
			RechargeRecordHandler.sendMessage(msg);

		}

	}

}
