/*
 * Shows a list of charging-pile reservation records, which are held in a JSONArray, and adds one
 * extra row at the end that loads the next page. Each record row shows the site, pile, gun, time
 * and address. A record in state 1 also runs a countdown every second and offers cancel, charge
 * and navigation actions. Page loads and cancels run on plain threads that send the raw server
 * reply to MyHandler, with what set to 1 or 2. The handler decrypts the reply and then either
 * appends rows or marks one record as state 4, and redraws the list. pageindex and requestMap are
 * shared by the load thread and the handler, and a failed load moves pageindex back so the next
 * click asks for the same page again.
 */
package com.jalbedor.blc.adpter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.solbebex.blc.Index1Fm;
import com.solbebex.blc.MapViewActivity;
import com.solbebex.blc.PileInfoActivity;
import com.solbebex.blc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRecordAdapter extends BaseAdapter {
	HashMap<String, String> OrderItem;
	private JSONArray orderlist;
	private Context context;
	Map<String, Object> requestMap;
	PopDialog mPopDialog;// 标准弹窗view
	PopDialog proDialog;// 加载进度弹窗
	Handler refreshHandler;
	/**
	 * The last page requested. 0 means no page has been requested yet, so the load thread first
	 * takes the start value from requestMap.
	 */
	public int pageindex = 0;
	private LayoutInflater inflater;
	/**
	 * When true, the footer button is disabled. The handler sets it once a page comes back empty
	 * or the page number reaches total/10+1.
	 */
	public Boolean noMore = false;

	public OrderRecordAdapter(Context context, JSONArray data,
			Map<String, Object> requestMap, Boolean noMore) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.orderlist = data;
		this.requestMap = requestMap;
		this.mPopDialog = new PopDialog(context);
		this.noMore = noMore;
	}

	@Override
	public int getCount() {
		// One more than the record count, because the last position is the load-more footer. An
		// empty list still shows that single row.
		return orderlist.length() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The footer position returns null instead of throwing.
		if (position < orderlist.length()) {
			try {
				return orderlist.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		View view;
		// Each row is inflated fresh and convertView is not reused, so every row gets its own
		// ViewHolder and listeners.
		if (index == orderlist.length()) {
			view = inflater.inflate(R.layout.checkmore, null);
			Button morebtn = (Button) view.findViewById(R.id.morebtn);
			if (noMore) {
				morebtn.setEnabled(false);
				morebtn.setText("*****没有更多了*****");
			}
			morebtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new progress dialog is made for each click. The handler cancels it when
					// any reply with what 1 arrives.
					proDialog = new PopDialog(context);
					proDialog.show("加载数据中...");
					OrderRecordThread rt = new OrderRecordThread();
					new Thread(rt).start();
				}
			});

		} else {
			view = inflater.inflate(R.layout.orderrecorditem1, null);
			// 使用定义的控件
			final ViewHolder vh = new ViewHolder();
			// 获取对象
			vh.di = (LinearLayout) view.findViewById(R.id.orderitem_di);
			vh.time = (RelativeLayout) view.findViewById(R.id.orderitem_time);
			vh.OrderState = (TextView) view.findViewById(R.id.orderitem_state);
			vh.SS = (TextView) view.findViewById(R.id.orderview_ss);
			vh.Monute = (TextView) view.findViewById(R.id.orderview_monute);
			vh.StackName = (TextView) view.findViewById(R.id.stackname);
			vh.PileNum = (TextView) view.findViewById(R.id.pilenum);
			vh.GunNum = (TextView) view.findViewById(R.id.gunnum);
			vh.OrderTime = (TextView) view.findViewById(R.id.ordertime);
			vh.StackAddress = (TextView) view.findViewById(R.id.stackaddress);
			vh.CancelBtn = (Button) view.findViewById(R.id.orderitem_cancel);
			vh.naigation = (Button) view.findViewById(R.id.naigation);
			vh.CancelBtn.setVisibility(View.GONE);

			try {
				// If any key is missing, a JSONException is thrown and the rest of this row's
				// binding is skipped.
				JSONObject OrderItem = orderlist.getJSONObject(index);
				TextView OrderAount = (TextView) view
						.findViewById(R.id.orderAmount);
				OrderAount.setText(OrderItem.getString("orderAmount"));
				Button naigation = (Button) view.findViewById(R.id.naigation);
				naigation.setText(OrderItem.getString("distance") + "km");
				view.findViewById(R.id.naigation).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									JSONObject OrderItem = orderlist
											.getJSONObject(index);
									// The record is read again by index when the button is
									// clicked, so it reflects any change the handler has made
									// since the row was drawn.
									final LatLng endll = new LatLng(OrderItem
											.getDouble("lat"), OrderItem
											.getDouble("lng"));
									View View1 = LayoutInflater.from(context)
											.inflate(R.layout.tip_dialog_view,
													null);
									final Dialog BarchDialog = new Dialog(
											context, R.style.mydialog);
									// If the Baidu Map app is installed, confirming opens its
									// navigation from Index1Fm.stll to the station. Otherwise,
									// confirming starts MapViewActivity with the station
									// coordinates and finishes the host, so the context must be an
									// Activity.
									if (PublicMethod.isAppInstalled(context,
											"com.baidu.BaiduMap")) {
										((TextView) View1.findViewById(R.id.msg))
												.setText("打开百度地图？");
										View1.findViewById(R.id.button1)
												.setOnClickListener(
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																BarchDialog
																		.cancel();
																NaviParaOption para = new NaviParaOption();
																para.startPoint(Index1Fm.stll);
																para.startName("我的位置");
																para.endPoint(endll);
																para.endName("电站位置");
																try {
																	BaiduMapNavigation
																			.openBaiduMapNavi(
																					para,
																					context);
																} catch (BaiduMapAppNotSupportNaviException e) {
																	e.printStackTrace();
																}
															}
														});

									} else {
										((TextView) View1.findViewById(R.id.msg))
												.setText("打开路径规划？");
										View1.findViewById(R.id.button1)
												.setOnClickListener(
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																BarchDialog
																		.cancel();
																Intent mIntent = new Intent();
																mIntent.setClass(
																		context,
																		MapViewActivity.class);
																mIntent.putExtra(
																		"lat",
																		endll.latitude);
																mIntent.putExtra(
																		"lng",
																		endll.longitude);
																context.startActivity(mIntent);
																((Activity) context)
																		.finish();
															}
														});
									}

									// The second dialog button only closes the dialog.
									View1.findViewById(R.id.button2)
											.setOnClickListener(
													new View.OnClickListener() {

														@Override
														public void onClick(
																View v) {
															BarchDialog.cancel();
														}
													});
									BarchDialog.setContentView(View1);
									BarchDialog.getWindow()
											.setWindowAnimations(
													R.style.PopupAnimation1);
									BarchDialog.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				vh.StackName.setText(OrderItem.getString("sitename"));
				vh.PileNum.setText(OrderItem.getString("pile_number"));
				vh.GunNum.setText(PublicMethod.getGunid(OrderItem
						.getString("gun_num")));
				vh.OrderTime.setText(OrderItem.getString("time"));
				vh.StackAddress.setText(OrderItem.getString("address"));

				OrderItem.getDouble("lat");
				OrderItem.getDouble("lng");

				switch (OrderItem.getInt("state")) {
				case 1:// 待充电
					vh.OrderState.setTextColor(context.getResources().getColor(
							R.color.main_1));
					vh.OrderState.setText("待充电");
					refreshHandler = new Handler();
					try {
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// The time string must match yyyy-MM-dd HH:mm:ss. If parsing fails, the
						// countdown is skipped, but the row still gets its cancel and click
						// actions.
						final long StartTime = df
								.parse(OrderItem.getString("time")).getTime();
						// 开启循环处理
						refreshHandler.post(new Runnable() {
							@Override
							public void run() {
								long EndTime = System.currentTimeMillis();
								// Reservation time minus now, so the value shrinks toward zero.
								// Example: 125000 ms gives hours 0, min 125000/1000/60 = 2 and ss
								// 125 - 120 = 5.
								long diff = StartTime - EndTime;
								long hours, min, ss;
								hours = (diff / 1000 / 60 / 60);

								// 计算差多少分钟
								min = (diff / 1000 / 60 - (60 * hours));

								// 计算差多少秒
								ss = (diff / 1000 - (60 * 60 * hours) - (60 * min));

								vh.Monute.setText(min + "");
								vh.SS.setText(ss + "");

								// 每秒继续倒计时
								if (ss >= 0) {
									refreshHandler.postDelayed(this, 1000);
								} else {
									vh.CancelBtn.setVisibility(View.GONE);
									vh.Monute.setText("00");
									vh.SS.setText("00");
									vh.OrderState.setTextColor(context
											.getResources().getColor(R.color.red));
									vh.OrderState.setText("已过期");
								}
							}
						});
					} catch (ParseException e) {
						e.printStackTrace();
					}

					vh.time.setVisibility(View.VISIBLE);
					vh.CancelBtn.setVisibility(View.VISIBLE);
					vh.CancelBtn.setOnClickListener(new View.OnClickListener() {
						private JSONObject OrderItem1;

						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							try {
								mPopDialog.show("取消操作中");
								// The record is read again by index, and that index goes to the
								// thread. The handler then uses it as msg.arg1 to update the same
								// slot.
								OrderItem1 = orderlist.getJSONObject(index);
								recordcancelThread rt = new recordcancelThread(
										OrderItem1.getString("pileid"), index,
										OrderItem1.getString("gun_num"),
										OrderItem1.getString("recordid"));
								new Thread(rt).start();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// The choice depends on the label text. A row whose countdown has
							// already switched to the expired label therefore shows only the
							// expired tip, even though its state is still 1.
							if (((TextView) v.findViewById(R.id.orderitem_state))
									.getText().toString().equals("待充电")) {
								new PublicView().TipDialog(context, "现在去充电？",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent mIntent = new Intent(
														context,
														PileInfoActivity.class);
												// Clears any PileInfoActivity already on the back
												// stack above this one before this screen is
												// finished.
												mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													JSONObject OrderItem = orderlist
															.getJSONObject(index);
													mIntent.putExtra(
															"PileId",
															OrderItem
																	.getString("pileid"));
													mIntent.putExtra(
															"GumId",
															OrderItem
																	.getString("gun_num"));
													context.startActivity(mIntent);
													((Activity) context)
															.finish();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
							} else {
								new PublicView()
										.TipDialog(context, "预约已过期", null);
							}
						}
					});

					break;
				case 2:// 已充电
					// States 2 to 4 hide the countdown block and set no cancel or row click
					// actions.
					vh.time.setVisibility(View.GONE);
					vh.OrderState.setTextColor(context.getResources().getColor(
							R.color.red));
					vh.OrderState.setText("已充电");
					break;
				case 3:// 已过期
					vh.time.setVisibility(View.GONE);
					vh.OrderState.setTextColor(context.getResources().getColor(
							R.color.red));
					vh.OrderState.setText("已过期");
					break;
				case 4:// 已取消
					vh.time.setVisibility(View.GONE);
					vh.OrderState.setTextColor(context.getResources().getColor(
							R.color.red));
					vh.OrderState.setText("已取消");
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	@SuppressLint("HandlerLeak")
	Handler MyHandler = new Handler() {
		JSONObject json;

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the host activity has started finishing are ignored, and
			// their dialogs are left as they are.
			if (!((Activity) context).isFinishing()) {
				String responseMsg = "";
				int errcode = 0;
				String message = "";
				if(mPopDialog!=null){
					if(mPopDialog.isShowing()){
						mPopDialog.cancel();
					}
				}
				if (proDialog != null && proDialog.isShowing()) {
					proDialog.cancel();
				}
				try {
					responseMsg = (String) msg.obj;
					// A reply containing the server keyword is treated as a failed request. It is
					// shown as a toast and, for a page load, pageindex is moved back by one.
					if (responseMsg.contains("服务器")) {
						if (msg.what == 1) {
							requestMap.put("pageindex", --pageindex);
						}
						Toast.makeText(context, responseMsg, Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Quotes and backslashes are removed before DES decryption with
					// Config.DesCode. Any failure in this block leaves errcode at 0 and replaces
					// the message with the parse-failure text.
					responseMsg = responseMsg.replace("\"", "");
					responseMsg = responseMsg.replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg,
							Config.DesCode);
					Log.i("返回数据", "返回数据：解密后" + responseMsg);
					json = new JSONObject(responseMsg);
					errcode = json.getInt("errcode");// 通信状态
					message = json.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
					message = "数据解析失败";
				}
				// An errcode of 0 from a failed parse also counts as not 200, so a failed page
				// load moves back one page in both pageindex and requestMap.
				if (errcode != 200 && msg.what == 1) {
					requestMap.put("pageindex", --pageindex);
				}
				if (errcode == 200) {
					switch (msg.what) {
					case 1:
						try {
							proDialog.cancel();
							JSONArray Data = json.getJSONArray("data");
							// Pages hold 10 records. With total 25, the last page is 25/10+1 = 3,
							// so reaching page 3 or getting an empty array disables the footer.
							if (pageindex == (json.getInt("total") / 10 + 1)
									|| Data == null || Data.length() == 0) {
								noMore = true;
							}
							// Rows are appended to the same JSONArray that getView reads, so
							// notifyDataSetChanged redraws with the longer list.
							for (int i = 0; i < Data.length(); i++) {
								orderlist.put(Data.get(i));
							}
							OrderRecordAdapter.this.notifyDataSetChanged();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						break;

					case 2:
						// Even with errcode 200, a reply containing the cancel-failure phrase only
						// shows a toast, and the record stays in state 1.
						if (responseMsg.contains("取消预约失败")) {
							Toast.makeText(context, "取消预约失败",
									Toast.LENGTH_LONG).show();
							return;
						}
						try {
							JSONObject OrderItem = orderlist
									.getJSONObject(msg.arg1);
							// The state is stored as the string "4". getView still reads it with
							// getInt, which turns numeric strings into ints, so the row redraws as
							// cancelled.
							OrderItem.put("state", "4");
							orderlist.put(msg.arg1, OrderItem);
							Toast.makeText(context, "取消操作成功",
									Toast.LENGTH_LONG).show();
							OrderRecordAdapter.this.notifyDataSetChanged();

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}

				} else if (errcode == 1) {
					Toast.makeText(context, "", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
				super.handleMessage(msg);
			}
		};
	};

	class OrderRecordThread implements Runnable {
		String responseMsg;
		Boolean timeIsNull;

		@Override
		public void run() {
			String url = Config.URL + "reservationrecord.do";
			// pageindex is taken from requestMap only the first time, while it is still 0. After
			// that the adapter's own counter drives paging.
			if (pageindex == 0) {
				pageindex = (Integer) requestMap.get("pageindex");
			}
			// pageindex is increased and written into requestMap before the request, so the
			// handler's rollback returns both to the previous page.
			pageindex++;
			requestMap.put("pageindex", pageindex);
			// Blocks this worker thread. MyHandler was built on the thread that constructed the
			// adapter, so the message is handled there, not on this thread.
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			Message msg = MyHandler.obtainMessage();
			msg.obj = ResponseStr;
			msg.what = 1;
			MyHandler.sendMessage(msg);
		}
	}

	class recordcancelThread implements Runnable {
		String responseMsg;
		String pileid;
		String gun_num;
		String record_id;
		int index;

		public recordcancelThread(String pileid, int index, String gun_num,
				String recordid) {
			this.pileid = pileid;
			this.gun_num = gun_num;
			this.record_id = recordid;
			this.index = index;
		}

		@Override
		public void run() {
			String url = Config.URL + "reservationcance.do";
			// A new map is used, so a cancel does not touch the paging parameters in the adapter's
			// requestMap.
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("pileid", pileid);
			requestMap.put("gun_num", gun_num);
			requestMap.put("userid", Config.UserId);
			requestMap.put("record_id", record_id);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			Message msg = MyHandler.obtainMessage();
			msg.what = 2;
			msg.obj = ResponseStr;
			// Carries the row index back to the handler, which replaces that slot in orderlist.
			msg.arg1 = index;
			MyHandler.sendMessage(msg);
		}
	}

	/**
	 * Holds view references that are bound once per row in getView. The countdown runnable
	 * captures it, so each tick updates that row's own views.
	 */
	class ViewHolder {
		LinearLayout di;
		RelativeLayout time;
		TextView OrderState;
		TextView SS;
		TextView Monute;
		TextView StackName;
		TextView PileNum;
		TextView PileId;
		TextView GunNum;
		TextView OrderTime;
		TextView StackAddress;
		Button CancelBtn;
		Button naigation;
	}

	public class getContextTask extends AsyncTask<String, Object, String> {

		@Override
		protected String doInBackground(String... arg0) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
}
