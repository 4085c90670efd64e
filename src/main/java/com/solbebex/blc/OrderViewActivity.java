/*
 * Shows one reservation passed in through intent extras and counts down to its reserved time, with
 * options to navigate, cancel or start charging. ChargeTime parses the time extra and posts a
 * runnable to OrderViewHandler that reschedules itself every second, sending what=0 messages that
 * carry the minutes and seconds left. recordcancelThread sends the cancel request on a worker
 * thread and replies with what=1. The handler deals with both kinds of message on the main thread.
 * The shared flag iskeepon and the field mRunnable decide whether the countdown goes on.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderViewActivity extends Activity {
	String stack_name, record_id, pile_id, pile_number, gun_num, time,
			stack_address;
	LinearLayout order_layout1, order_layout2;
	Button naigation, CancelOrder, back, Start_Charge;
	PopDialog mPopDialog;
	TextView StackName, PileId, PileNum, GunNum, OrderTime, StackAddress, SS,
			Monute;
	double lat = 0d, lng = 0d;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orderiew);
		mPopDialog = new PopDialog(this);
		order_layout1 = (LinearLayout) findViewById(R.id.order_layout1);
		order_layout2 = (LinearLayout) findViewById(R.id.order_layout2);
		stack_name = getIntent().getStringExtra("sitename");
		record_id = getIntent().getStringExtra("recordid");
		pile_id = getIntent().getStringExtra("pileid");
		pile_number = getIntent().getStringExtra("pile_number");
		gun_num = getIntent().getStringExtra("gun_num");
		time = getIntent().getStringExtra("time");
		stack_address = getIntent().getStringExtra("address");
		// ChargeTime runs before the TextViews are looked up. This works only because the runnable
		// is posted and reaches the handler after onCreate returns, by which time SS and Monute
		// are set.
		ChargeTime(time);

		// Missing coordinates default to 0, and that value is then used as the navigation
		// destination.
		lat = getIntent().getDoubleExtra("lat", 0d);
		lng = getIntent().getDoubleExtra("lng", 0d);
		SS = (TextView) findViewById(R.id.orderview_ss);
		Monute = (TextView) findViewById(R.id.orderview_monute);
		StackName = (TextView) findViewById(R.id.stackname);
		PileId = (TextView) findViewById(R.id.pileid);
		PileNum = (TextView) findViewById(R.id.pilenum);
		GunNum = (TextView) findViewById(R.id.gunnum);
		OrderTime = (TextView) findViewById(R.id.ordertime);
		StackAddress = (TextView) findViewById(R.id.stackaddress);
		StackName.setText(stack_name);
		PileId.setText(pile_id);
		PileNum.setText(pile_number);
		// Only the displayed text goes through PublicMethod.getGunid; the raw gun_num is what is
		// sent to the server and to PileInfoActivity.
		GunNum.setText(PublicMethod.getGunid(gun_num));
		OrderTime.setText(time);
		StackAddress.setText(stack_address);
		naigation = (Button) findViewById(R.id.naigation);
		naigation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				View View1 = LayoutInflater.from(OrderViewActivity.this)
						.inflate(R.layout.tip_dialog_view, null);
				final Dialog BarchDialog = new Dialog(OrderViewActivity.this,
						R.style.mydialog);
				// Uses the Baidu Map app's own navigation when that package is installed, and
				// otherwise offers the in-app MapViewActivity route view.
				if (PublicMethod
						.isAppInstalled(OrderViewActivity.this,
								"com.baidu.BaiduMap")) {
					((TextView) View1.findViewById(R.id.msg)).setText("打开百度地图？");
					View1.findViewById(R.id.button1).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 构建导航参数
									NaviParaOption para = new NaviParaOption();
									LatLng endLatLng = new LatLng(lat, lng);
									// The start point is Index1Fm.stll, the same location the
									// record list sends with its query.
									para.startPoint(Index1Fm.stll);
									para.startName("我的位置");
									para.endPoint(endLatLng);
									para.endName("电站位置");
									try {
										BaiduMapNavigation.openBaiduMapNavi(
												para, OrderViewActivity.this);
									} catch (BaiduMapAppNotSupportNaviException e) {
										e.printStackTrace();

									}
								}
							});
				} else {
					((TextView) View1.findViewById(R.id.msg)).setText("打开路径规划？");
					View1.findViewById(R.id.button1).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									BarchDialog.cancel();
									Intent mIntent = new Intent();
									mIntent.setClass(OrderViewActivity.this,
											MapViewActivity.class);
									// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MapViewActivity
									// in the task and closes any activities above it.
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mIntent.putExtra("lat", lat);
									mIntent.putExtra("lng", lng);
									startActivity(mIntent);
								}
							});
				}

				View1.findViewById(R.id.button2).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {

								BarchDialog.cancel();
							}
						});

				BarchDialog.setContentView(View1);
				BarchDialog.getWindow().setWindowAnimations(
						R.style.PopupAnimation1);
				BarchDialog.show();
			}
		});
		CancelOrder = (Button) findViewById(R.id.cancelorder);
		CancelOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopDialog.show("正在取消预约...");
				recordcancelThread rt = new recordcancelThread();
				new Thread(rt).start();
			}
		});
		back = (Button) findViewById(R.id.orderview_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderViewActivity.this.finish();
			}
		});
		Start_Charge = (Button) findViewById(R.id.start_charge);
		Start_Charge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The expired state is read back from the button's label, which the handler sets
				// once the countdown passes zero. The text here and the text in the handler must
				// stay identical.
				if (Start_Charge.getText().equals("已过期")) {
					new PublicView().TipDialog(OrderViewActivity.this,
							"预约已过期", new OnClickListener() {

								@Override
								public void onClick(View v) {
									OrderViewActivity.this.finish();
								}
							});
				} else {
					// Config.isChargeing stops a second charge from starting while one is already
					// running.
					if (Config.isChargeing) {
						new PublicView().TipDialog(OrderViewActivity.this,
								"您已经有一个充电正在进行！", null);
					} else {
						new PublicView().TipDialog(OrderViewActivity.this,
								"现在就去充电？", new OnClickListener() {

									@Override
									public void onClick(View v) {

										// PileInfoActivity gets the pile id and the raw gun number
										// under the keys "PileId" and "GumId". Finishing this
										// screen after starting it keeps this screen off the back
										// stack.
										Intent mIntent = new Intent(
												OrderViewActivity.this,
												PileInfoActivity.class);
										mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mIntent.putExtra("PileId", pile_id);
										mIntent.putExtra("GumId", gun_num);
										OrderViewActivity.this
												.startActivity(mIntent);
										OrderViewActivity.this.finish();
									}
								});
					}
				}
			}
		});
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
		// Each resume builds a new countdown runnable that replaces mRunnable. onStop removes only
		// the runnable that is currently stored there.
		ChargeTime(time);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the posted runnable stops the ticks while the screen is hidden, and iskeepon
		// keeps its value.
		OrderViewHandler.removeCallbacks(mRunnable);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	class recordcancelThread implements Runnable {

		@Override
		public void run() {
			Map<String, Object> requestMap;
			// The cancel request carries the pile, gun, user and record ids. The reply comes back
			// as what=1 so the handler can tell it apart from countdown ticks.
			String url = Config.URL + "reservationcance.do";
			requestMap = new HashMap<String, Object>();
			requestMap.put("pileid", pile_id);
			requestMap.put("gun_num", gun_num);
			requestMap.put("userid", Config.UserId);
			requestMap.put("record_id", record_id);
			String ResponseStr = HttpClient
					.RequestServer(url, PublicMethod
							.getMapParams(requestMap, OrderViewActivity.this),
							OrderViewActivity.this);
			Message msg = OrderViewHandler
					.obtainMessage();
			msg.what = 1;
			msg.obj = ResponseStr;
			OrderViewHandler.sendMessage(msg);

		}
	}


	Handler OrderViewHandler = new Handler() {

		String responseMsg = "";
		JSONObject json;
		int errcode = 0;
		String message = "";

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (OrderViewActivity.this.isFinishing()) {

			} else {

				switch (msg.what) {
				case 0:
					// A negative seconds value means the reserved time has passed. Setting
					// iskeepon to false and calling removeCallbacks end the ticking, the countdown
					// shows zeros, cancel is disabled and the charge button gets the expired
					// label. For example, 1.5 s past the time gives diff -1500, minutes 0 and ss
					// -1.
					if (msg.arg2 < 0) {
						iskeepon = false;
						OrderViewHandler.removeCallbacks(mRunnable);
						order_layout2.setVisibility(View.GONE);
						Monute.setText("00");
						SS.setText("00");
						CancelOrder.setEnabled(false);
						Start_Charge.setText("已过期");
						Start_Charge.setTextColor(Color.RED);
					} else {
						Monute.setText(msg.arg1 + "");
						SS.setText(msg.arg2 + "");
					}
					break;
				case 1: {
					Log.i("返回数据", "返回数据：解密前" + (String) msg.obj);
					if (mPopDialog.isShowing())
						mPopDialog.cancel();

					try {
						responseMsg = (String) msg.obj;
						// A raw reply that contains the server wording is treated as a failed
						// cancel and is not decrypted.
						if (responseMsg.contains("服务器")) {
							Toast.makeText(OrderViewActivity.this, "取消预约失败",
									Toast.LENGTH_SHORT).show();
						} else {
							responseMsg = responseMsg.replace("\"", "");
							responseMsg = responseMsg.replace("\\", "");
							responseMsg = Des.decryptDES(responseMsg,
									Config.DesCode);
							Log.i("返回数据", "返回数据：解密后" + responseMsg);
							json = new JSONObject(responseMsg);
							errcode = json.getInt("errcode");
							message = json.getString("message");

							// Code 200 means success: the countdown is told to stop and the screen
							// closes.
							if (errcode == 200) {
								iskeepon = false;
								Toast.makeText(OrderViewActivity.this, "取消预约成功",
										Toast.LENGTH_LONG).show();
								mPopDialog.cancel();
								OrderViewActivity.this.finish();
							} else if (errcode == 1) {
								Toast.makeText(OrderViewActivity.this, "",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(OrderViewActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(OrderViewActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
					}

				}
					break;

				}
			}
		}
	};
	boolean iskeepon = true;
	Runnable mRunnable = null;
	/**
	 * Builds and posts the countdown runnable for a start time in the yyyy-MM-dd HH:mm:ss form. A
	 * string that cannot be parsed is only logged, and no countdown runs.
	 */
	private void ChargeTime(String starttime) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date d1 = df.parse(starttime);
			final long StartTime = d1.getTime();

			mRunnable = new Runnable() {
				public void run() {

					long EndTime = System.currentTimeMillis();
					// diff is the number of milliseconds until the reserved time, positive before
					// that time.
					long diff = StartTime - EndTime;// 这样得到的差值是毫秒级别

					// Splits diff into hours, leftover minutes and seconds. For example, 3,725,000
					// ms gives hours 1, minutes 2 and ss 5, and only minutes and seconds are sent.
					// Division truncates toward zero, so the first 999 ms past the time still give
					// ss 0 and expiry is seen one tick later.
					long hours = diff / (1000 * 60 * 60);
					long minutes = ((diff / (1000 * 60)) - hours * 60);
					long ss = (diff / 1000 - hours * 60 * 60 - minutes * 60);
					Message msg = OrderViewHandler.obtainMessage();
					msg.what = 0;
					Log.i("返回数据 ChargeTime", minutes + ":" + ss + "");
					msg.arg1 = (int) minutes;
					msg.arg2 = (int) ss;
					OrderViewHandler.sendMessage(msg);
					// Reposts whatever mRunnable holds at that moment, so a newer runnable from
					// ChargeTime takes over the chain.
					if (iskeepon) {
						OrderViewHandler.postDelayed(mRunnable, 1000);
					}
				}
			};
			OrderViewHandler.post(mRunnable);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

}
