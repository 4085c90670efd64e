/*
 * Shows the signed-in user's reservation records, filtered by a state code picked from a row of
 * radio tabs. On create and on every tab change, a loading dialog appears and an OrderRecordThread
 * runs on a new thread. The thread posts a first-page query for the current state to the server
 * and passes the raw response to OrderRecordHandler on the main thread. The handler decrypts and
 * parses the response, then fills the list through OrderRecordAdapter, giving it the same
 * requestMap that was used for the query. The fields state and requestMap are shared by the tab
 * listener, the worker and the handler.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.OrderRecordAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRecordActivity extends Activity implements OnClickListener {

	Calendar calendar;
	ListView OrderRecordList;
	JSONObject json;
	Button PageUp, PageDown;
	TextView PageInfo;
	int YEAR, MONTH, DAY;
	Thread tt;
	RadioGroup tabs_rg;
	Dialog dialog;
	String state = "0";
	int PageTotal, Pageindex = 0;
	int Total;
	PopDialog proDialog;
	String Choosedate;
	Map<String, Object> requestMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		proDialog = new PopDialog(this);
		// A user who is not logged in gets the login screen, but the rest of onCreate still runs
		// and the first request still goes out with the current Config.UserId.
		if (!Config.isLogin) {
			Intent mIntent = new Intent();
			mIntent.setClass(this, LoginActivity.class);
			startActivity(mIntent);
		}
		setContentView(R.layout.orderrecordview);
		// YEAR, MONTH and DAY capture today's date once, and MONTH stays zero-based as Calendar
		// returns it.
		calendar=Calendar.getInstance();
		YEAR=calendar.get(Calendar.YEAR);
		MONTH=calendar.get(Calendar.MONTH);
		DAY=calendar.get(Calendar.DATE);
		OrderRecordList = (ListView) findViewById(R.id.orderrecord_list);
		Button Back=(Button) findViewById(R.id.orderrecord_back);
		Back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Constant.currentTab is set to 2 before finishing, as onBackPressed also does, so
				// both ways out leave the same tab value.
				Constant.currentTab=2;
				OrderRecordActivity.this.finish();
			}
		});
		tabs_rg = (RadioGroup) findViewById(R.id.tabs_rg);
		tabs_rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab maps to a state string from "0" to "4". An unmatched id keeps the
				// previous state, and a reload starts in either case.
				switch (checkedId) {
				case R.id.tab_rb_a:
					state = "0";
					break;
				case R.id.tab_rb_b:
					state = "1";
					break;
				case R.id.tab_rb_c:
					state = "2";
					break;
				case R.id.tab_rb_d:
					state = "3";
					break;
				case R.id.tab_rb_e:
					state = "4";
					break;
				}
					proDialog.show("加载数据中...");
					OrderRecordThread rt = new OrderRecordThread();
					new Thread(rt).start();
			}
		});
		proDialog.show("加载数据中...");
		OrderRecordThread rt = new OrderRecordThread();
		new Thread(rt).start();
	}

	@SuppressLint("NewApi")
	private String ForamtTime(int year, int month, int day,String gang) {
		String Month; 
		String foramttime;
		if((month+1)<10){
			Month="0"+(month+1);
		}else{
			Month=String.valueOf(month+1);
		}
		String dayOfMonthStr;
		if(day<10){
			dayOfMonthStr="0"+day;
		}else{
			dayOfMonthStr=""+day;
		}
		if(gang.isEmpty()){
			foramttime= String.valueOf(year)+"年"+	Month+"月"+dayOfMonthStr+"日";
		}else{
			foramttime= String.valueOf(year)+"-"+	Month+"-"+dayOfMonthStr;
		}
		return foramttime;
	}

	/**
	 * Worker that builds the query from the activity's current fields and makes one blocking
	 * request off the main thread.
	 */
	class OrderRecordThread implements Runnable {
		Boolean timeIsNull;
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "reservationrecord.do";
			requestMap = new HashMap<String, Object>();
			// Always asks for page 0 with 10 rows, and the handler treats a total of 10 or less as
			// having no further pages.
			requestMap.put("pageindex", 0);
			requestMap.put("pagesize", 10);
			requestMap.put("state", state);
			requestMap.put("lat", Index1Fm.stll.latitude);
			requestMap.put("lng", Index1Fm.stll.longitude);
			// Each new thread leaves timeIsNull null, so an empty time is sent unless the field is
			// set to false before run.
			requestMap.put("time", (timeIsNull != null && !timeIsNull)? ForamtTime(YEAR, MONTH, DAY,"-") : "");
			requestMap.put("userid", Config.UserId);
			LogUtil.Log("i", "返回数据  OrderRecord", requestMap.toString());
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap,OrderRecordActivity.this), OrderRecordActivity.this);
			// The raw response string goes to the main thread through the handler, which makes
			// every view update.
			Message msg = OrderRecordHandler
					.obtainMessage();
			msg.obj = ResponseStr;
			OrderRecordHandler.sendMessage(msg);
		}

	}
	

	Handler OrderRecordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after the activity has started finishing is dropped, so a
			// closing screen's views are not touched.
			if (OrderRecordActivity.this.isFinishing()) {

			} else {
				if (proDialog != null && proDialog.isShowing())
					proDialog.cancel();

				try {
					String responseMsg;
					responseMsg = (String) msg.obj;
					// Quote characters and backslashes are removed from the raw response before it
					// is decrypted with Config.DesCode.
					responseMsg = responseMsg.replace("\"", "");
					responseMsg = responseMsg.replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
					LogUtil.Log("i", "返回数据  OrderRecord", responseMsg);
					json = new JSONObject(responseMsg);
					int errcode = json.getInt("errcode");
					String message = json.getString("message");

					// A decrypted body that contains the network-check or failure wording is shown
					// as is and is not parsed as data.
					if(responseMsg.contains("请检查网络")||responseMsg.contains("失败")){
						Toast.makeText(OrderRecordActivity.this, responseMsg, Toast.LENGTH_LONG).show();
					}else{
					if (errcode == 200) {
						
						try {

							Boolean noMore = false;
							// A total of 10 or fewer fits on the first page of 10, so the adapter
							// is told there is nothing more to load. For example, a total of 12
							// leaves noMore false.
							if (json.getInt("total") <= 10) {
								noMore = true;
							}
							JSONArray Data = json.getJSONArray("data");

							if(Data.length()==0){
								// When the data array is empty, the message names the checked
								// tab's label and the list adapter is cleared.
								Toast.makeText(OrderRecordActivity.this, ((RadioButton)findViewById(tabs_rg.getCheckedRadioButtonId())).getText()+"预约记录为空", Toast.LENGTH_LONG).show();
								OrderRecordList.setAdapter(null);
								
							}else{
							
							OrderRecordAdapter mAdapter = new OrderRecordAdapter(
									OrderRecordActivity.this, Data, requestMap, noMore);
							OrderRecordList.setAdapter(mAdapter);
							OrderRecordList.setDivider(null);
							findViewById(R.id.list_null).setVisibility(View.GONE);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						
					} else if (errcode == 1) {
						Toast.makeText(OrderRecordActivity.this, "", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(OrderRecordActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
				} catch (Exception e1) {
					// Any failure in decrypting or parsing shows the raw response if it contains
					// the server wording, and otherwise shows a general parse-failure text.
					Toast.makeText(OrderRecordActivity.this, ((String) msg.obj).contains("服务器") ? (String) msg.obj : "数据解析失败", Toast.LENGTH_LONG).show();
					}
				super.handleMessage(msg);
			}
		}

	};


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
		Constant.currentTab=2;
		finish();
	}

	@Override
	public void onClick(View v) {
		v.getId();
		
	}


}
