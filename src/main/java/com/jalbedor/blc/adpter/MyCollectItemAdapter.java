/*
 * Backs a list of the user's collected charging stations: each JSON entry becomes a row with name,
 * address, distance, pile and free counts, and buttons to call, route and toggle the collection,
 * while one trailing row loads the next page. Button clicks start Runnables on new threads that
 * call HttpClient.RequestServer and post the raw response string to one of two Handlers. Those
 * Handlers decrypt the response with Des.decryptDES, parse it as JSON and update list, noMore or
 * pageindex before calling notifyDataSetChanged. The adapter, its threads and its handlers share
 * list, pageindex, collectid and rt. Handlers and threads cast context to Activity, so context
 * must be an Activity, and the adapter must be built on the main thread because the no-argument
 * Handlers bind to the constructing thread's Looper.
 */
package com.jalbedor.blc.adpter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.LoginActivity;
import com.solbebex.blc.MapViewActivity;
import com.solbebex.blc.OrderViewActivity;
import com.solbebex.blc.R;
import com.solbebex.blc.StackInfoActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 收藏电站显示适配器
 */
public class MyCollectItemAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	/**
	 * Shared by the row root view, the phone button and the route button; it dispatches on view id
	 * and reads each view's tag, which getView sets to the siteid, the phone string or a lat/lng
	 * map respectively.
	 */
	public View.OnClickListener ItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View mView) {
			Log.i("chargesite:", mView.getId() + "");
			switch (mView.getId()) {
			case R.id.tel_btn: // 拨打电话
				TipDialog((String) mView.getTag());
				break;
			// The row root is inflated without an id, so NO_ID means a tap on the row itself; its
			// tag is the siteid, and the adapter's stored latitude/longitude, the same values used
			// as the navigation start point, are passed along.
			case View.NO_ID:// 资料详情（条目根视图无 id）
				Intent mIntent = new Intent();
				mIntent.setClass(context, StackInfoActivity.class);
				Log.i("返回数据 siteid", (String) mView.getTag() + "");
				mIntent.putExtra("StackId", (String) mView.getTag());
				mIntent.putExtra("lat", latitude);
				mIntent.putExtra("lng", longitude);
				context.startActivity(mIntent);
				break;
			case R.id.route_btn: // 路线
				// The tag stays null when the row's JSON failed before setTag was reached, and
				// such taps do nothing.
				if (mView.getTag() != null) {
					HashMap<String, Double> map = new HashMap<String, Double>();
					map = (HashMap<String, Double>) mView.getTag();
					// map.get returns Double and LatLng takes double, so both keys must be
					// present; getView always puts both together.
					final LatLng endLatLng = new LatLng(map.get("lat"),
							map.get("lng"));
					View View = LayoutInflater.from(context).inflate(
							R.layout.tip_dialog_view, null);
					final Dialog BarchDialog = new Dialog(context,
							R.style.mydialog); // 创建自定义样式dialog
					// Both branches reuse one dialog layout: with the Baidu Map app installed,
					// button1 starts its navigation from the stored position to the station;
					// otherwise button1 opens MapViewActivity with only the destination and
					// finishes the host Activity.
					if (PublicMethod.isAppInstalled(context,
							"com.baidu.BaiduMap")) {
						TextView title = (TextView) View.findViewById(R.id.msg);
						title.setText("打开百度地图？");
						View.findViewById(R.id.button1).setOnClickListener(
								new android.view.View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										BarchDialog.cancel();
										NaviParaOption para = new NaviParaOption();
										para.startPoint(new LatLng(latitude,
												longitude));
										para.startName("我的位置");
										para.endPoint(endLatLng);
										para.endName("电站位置");
										// If the installed Baidu Map app cannot navigate, the
										// exception is only printed and nothing else opens.
										try {
											BaiduMapNavigation.openBaiduMapNavi(
													para, context);
										} catch (BaiduMapAppNotSupportNaviException e) {
											e.printStackTrace();
										}
									}

								});
					} else {
						TextView title = (TextView) View.findViewById(R.id.msg);
						title.setText("打开路径规划？");
						View.findViewById(R.id.button1).setOnClickListener(
								new android.view.View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										BarchDialog.cancel();
										Intent mIntent = new Intent();
										mIntent.setClass(context,
												MapViewActivity.class);
										mIntent.putExtra("lat",
												endLatLng.latitude);
										mIntent.putExtra("lng",
												endLatLng.longitude);
										context.startActivity(mIntent);
										((Activity) context).finish();
									}

								});
					}

					// In both branches button2 only dismisses the dialog.
					View.findViewById(R.id.button2).setOnClickListener(
							new android.view.View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									BarchDialog.cancel();
								}

							});
					BarchDialog.setContentView(View);
					// 设置dialog动画
					Window window = BarchDialog.getWindow();
					window.setWindowAnimations(R.style.PopupAnimation1);
					BarchDialog.show();
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Zero-based page number sent to the server; the load-more button increments it before
	 * fetching, and a successful cancel resets it to 0 so the next response replaces list instead
	 * of appending to it.
	 */
	int pageindex = 0;
	/**
	 * Set by the caller and by MyCollectHandler, and read only when the load-more row is rebuilt,
	 * where true disables the button.
	 */
	public Boolean noMore = false;
	Dialog TipDialog;
	private LayoutInflater inflater;
	SiteCollectThread rt; // 收藏线程
	private PopDialog proDialog; // 加载弹层
	PopDialog mPopDialog;
	private JSONArray list;
	double latitude;
	double longitude;
	/**
	 * Row position of the last toggled collect box; it and rt are overwritten on every toggle, and
	 * SiteCollectHandler reads whatever values are current when a reply arrives.
	 */
	private int collectid = 0;
	public Context context;

	/**
	 * latitude and longitude are unboxed into primitive fields, so null for either throws
	 * NullPointerException; Data is kept as the same array object that later pages are appended
	 * to.
	 */
	public MyCollectItemAdapter(Context context, JSONArray Data,
			Double latitude, Double longitude, Boolean noMore) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		list = Data;
		this.latitude = latitude;
		this.longitude = longitude;
		this.noMore = noMore;

	}

	@Override
	public int getCount() {

		// One extra slot holds the load-more row: a 3-element list gives a count of 4, with
		// position 3 as the button. A null list gives 0, so neither rows nor the button appear.
		return list != null ? list.length() + 1 : 0;
	}

	@Override
	public Object getItem(int positon) {
		try {
			// For the load-more position, index equals list.length() and is out of range, so the
			// JSONException is printed and null is returned.
			return list.get(positon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}

	@Override
	public View getView(final int index, View convertview, ViewGroup arg2) {
		View result;
		// The last position is the load-more row and every other position is a station row;
		// convertview is never reused, so each call inflates and wires a fresh view.
		if (index == list.length()) {
			result = inflater.inflate(R.layout.checkmore, null);
			final Button morebtn = (Button) result.findViewById(R.id.morebtn);
			if (noMore) {

				morebtn.setEnabled(false);
				morebtn.setText("*****没有更多了*****");
			}

			morebtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mPopDialog = new PopDialog(context);
					mPopDialog.show("加载数据中...");
					// The page is advanced before the request so MyCollectThread sends the new
					// value, and MyCollectHandler then appends because pageindex is non-zero.
					pageindex = pageindex + 1;
					MyCollectThread MyThread = new MyCollectThread();
					new Thread(MyThread).start();
				}

			});
		} else {
			result = inflater.inflate(R.layout.mycollect_item1, null);
			result.setOnClickListener(ItemOnClickListener);
			final ViewHolder vh = new ViewHolder();
			vh.NameTv = (TextView) result.findViewById(R.id.nametv);
			vh.AddressTv = (TextView) result.findViewById(R.id.addresstv);
			vh.DistanceTv = (TextView) result.findViewById(R.id.distancetv);
			vh.TelBtn = (Button) result.findViewById(R.id.tel_btn);
			vh.kPileNum = (TextView) result.findViewById(R.id.kpilenum);
			vh.kFreeNum = (TextView) result.findViewById(R.id.kfreenum);
			vh.mPileNum = (TextView) result.findViewById(R.id.mpilenum);
			vh.mFreeNum = (TextView) result.findViewById(R.id.mfreenum);
			vh.RouteBtn = (Button) result.findViewById(R.id.route_btn);
			vh.CollectBtn = (CheckBox) result.findViewById(R.id.collect_btn);
			JSONObject ItemInfo;
			try {
				// A missing key throws here and skips every remaining setText and setTag, so the
				// row keeps empty views and null tags; TipDialog treats a null phone tag as no
				// number.
				ItemInfo = list.getJSONObject(index);
				vh.NameTv.setText(ItemInfo.getString("sitename"));
				vh.AddressTv.setText(ItemInfo.getString("address"));
				vh.DistanceTv.setText("距离" + ItemInfo.getString("distance")
						+ "千米");
				vh.kPileNum.setText(ItemInfo.getInt("kPileNum") + "");
				vh.kFreeNum.setText(ItemInfo.getInt("kFreeNum") + "");
				vh.mPileNum.setText(ItemInfo.getInt("mPileNum") + "");
				vh.mFreeNum.setText(ItemInfo.getInt("mFreeNum") + "");
				HashMap<String, Double> map = new HashMap<String, Double>();
				map.put("lat", ItemInfo.getDouble("lat"));
				map.put("lng", ItemInfo.getDouble("lng"));
				vh.RouteBtn.setTag(map);

				vh.TelBtn.setTag(ItemInfo.getString("phone"));
				// The checked state is bound before the listener below is attached, so restoring
				// the stored isstore value does not send a collect request.
				vh.CollectBtn.setChecked(ItemInfo.getBoolean("isstore"));
				vh.CollectBtn.setText(ItemInfo.getBoolean("isstore") ? "取消收藏"
						: "收藏");
				vh.CollectBtn.setTag(ItemInfo.getString("siteid"));
				result.setTag(ItemInfo.getString("siteid"));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("返回数据", e.getMessage().toString());
			}
			vh.TelBtn.setOnClickListener(ItemOnClickListener);
			vh.RouteBtn.setOnClickListener(ItemOnClickListener);
			vh.CollectBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton CButton,
								boolean iscollect) {
							// Logged in: show a progress dialog, remember this row in collectid
							// and rt, and post a collect (checked) or cancel (unchecked) request,
							// flipping the label without waiting for the reply. Not logged in:
							// undo the toggle and open LoginActivity.
							if (Config.isLogin) {
								proDialog = new PopDialog(context);
								proDialog.show("操作中...");
								collectid = index;
								rt = new SiteCollectThread();
								rt.iscollect = iscollect;
								rt.StackId = (String) CButton.getTag();
								new Thread(rt).start();
								vh.CollectBtn.setText(iscollect ? "取消收藏" : "收藏");
							} else {
								vh.CollectBtn.setChecked(!iscollect); // 状态复原
								Intent intent = new Intent();
								intent.setClass(context, LoginActivity.class);
								context.startActivity(intent);
							}

						}

					});

		}
		return result;
	}

	/**
	 * 点击
	 */

	@Override
	public void onItemClick(AdapterView<?> arg0, View convertview, int arg2,
			long arg3) {
	}

	/**
	 * A null or empty number only shows an information dialog; otherwise the confirm button places
	 * an ACTION_CALL intent for tel: plus the number and closes the dialog kept in the TipDialog
	 * field.
	 */
	public void TipDialog(final String tel) {
		if (tel != null && !tel.equals("")) {
			TipDialog = new PublicView().TipDialog(context, "站内电话：" + tel
					+ "\n" + "是否拨打电话？", new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent mIntent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + tel));
					context.startActivity(mIntent);
					TipDialog.cancel();
				}
			});

		} else {

			new PublicView().TipDialog1(context, "不好意思！\n该电站未设置站内号码！", null);

		}
	}

	class ViewHolder {
		TextView NameTv;
		TextView FreeNum;
		TextView AddressTv;
		TextView DistanceTv;
		TextView StackNum;
		Button TelBtn;
		Button RouteBtn;
		CheckBox CollectBtn;
		private TextView kPileNum;
		private TextView kFreeNum;
		private TextView mPileNum;
		private TextView mFreeNum;
	}

	/**
	 * Receives replies for cancel (what 0), collect (what 1) and one-key reservation (what 2),
	 * each posted with the raw response string in obj.
	 */
	Handler SiteCollectHandler = new Handler() {
		JSONObject json;

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			// Replies that arrive after the Activity starts finishing are dropped, so no dialog or
			// toast is touched.
			if (!((Activity) context).isFinishing()) {

				super.handleMessage(msg);
				if (proDialog != null && proDialog.isShowing()) {
					proDialog.cancel();
				}
				Log.i("NearbyStack", "返回数据：解密前" + (String) msg.obj);
				try {
					String responseMsg = (String) msg.obj;
					// A reply containing this word is shown as-is without decryption, and the list
					// is redrawn so the checkbox returns to the isstore value still held in list.
					if (responseMsg.contains("服务器")) {
						MyCollectItemAdapter.this.notifyDataSetChanged();
						Toast.makeText(context, responseMsg,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						// Quotes and backslashes are stripped before decryption; the result must
						// be a JSON object with errcode and message, otherwise the outer catch
						// shows the parse-failure toast.
						responseMsg = Des.decryptDES(
								responseMsg.replace("\"", "").replace("\\", ""),
								Config.DesCode);

						Log.i("NearbyStack", "返回数据：解密后" + responseMsg);
						json = new JSONObject(responseMsg);

						final int errcode = json.getInt("errcode");
						String message = json.getString("message");
						// This text check runs only after errcode and message were read, so it
						// applies only to replies that already parsed as JSON.
						if (responseMsg.contains("请检查网络")
								|| responseMsg.contains("失败")) {
							Toast.makeText(context, responseMsg,
									Toast.LENGTH_LONG).show();
							return;
						}

						if (errcode == 200) {
							switch (msg.what) {
							case 0:
								Toast.makeText(context, "取消收藏成功",
										Toast.LENGTH_LONG).show();

								// A successful cancel reloads from page 0 instead of editing list,
								// so the cancelled station can drop out; this reload shows no
								// progress dialog.
								pageindex = 0;
								MyCollectThread MyThread = new MyCollectThread();
								new Thread(MyThread).start();

								break;
							case 1: // 收藏成功
								Toast.makeText(context, "收藏成功",
										Toast.LENGTH_LONG).show();
								try {

									// Only the stored isstore flag of row collectid is updated,
									// with no redraw, because the checkbox already shows the new
									// state from the click.
									JSONObject collectItem = list
											.getJSONObject(collectid);
									collectItem
											.put("isstore", rt.iscollect);
									list.put(collectid, collectItem);
									JSONObject collectItem1 = list
											.getJSONObject(collectid);

									Log.i("NearbyStack", "collectItem:"
											+ collectItem + "collectItem1:"
											+ collectItem1);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;
							case 2: // 一键预约
								Toast.makeText(context, "预约成功",
										Toast.LENGTH_LONG).show();
								// Every data field is read as a string, clearId is kept globally
								// in Config.CLEARID, and OrderViewActivity opens; a missing field
								// throws and ends in the parse-failure toast.
								JSONObject Data = json.getJSONObject("data");
								Config.CLEARID = Data.getString("clearId");
								Intent mIntent = new Intent();
								mIntent.setClass(context, OrderViewActivity.class);
								mIntent.putExtra("lat",
										Data.getString("lat"));
								mIntent.putExtra("lng",
										Data.getString("lng"));
								mIntent.putExtra("recordid",
										Data.getString("recordid"));
								mIntent.putExtra("sitename",
										Data.getString("sitename"));
								mIntent.putExtra("pileid",
										Data.getString("pileid"));
								mIntent.putExtra("pile_number",
										Data.getString("pile_number"));
								mIntent.putExtra("gun_num",
										Data.getString("gun_num"));
								mIntent.putExtra("time",
										Data.getString("time"));
								mIntent.putExtra("address",
										Data.getString("address"));
								context.startActivity(mIntent);
								break;
							default:
								break;
							}

						} else {
							// On a non-200 code the list is redrawn from its unchanged isstore
							// values, undoing the user's toggle, and a message matching the
							// request type is shown.
							MyCollectItemAdapter.this.notifyDataSetChanged();
							if (msg.what == 1) // 收藏或取消返回
								Toast.makeText(context, "收藏失败",
										Toast.LENGTH_LONG).show();
							else if (msg.what == 0)
								Toast.makeText(context, "取消收藏失败",
										Toast.LENGTH_LONG).show();
							else
								Toast.makeText(context, message,
										Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "数据解析失败", Toast.LENGTH_LONG)
							.show();
				}

			}
		}
	};

	/**
	 * Fetches one page of 10 collected stations for the current pageindex and stored position, and
	 * posts the raw response to MyCollectHandler.
	 */
	public class MyCollectThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "mycollect.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("lat", latitude);
			requestMap.put("lng", longitude);
			requestMap.put("pagesize", 10);
			requestMap.put("pageindex", pageindex);
			requestMap.put("userid", Config.UserId);

			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);

			Message msg = MyCollectHandler.obtainMessage();
			msg.obj = ResponseStr;
			MyCollectHandler.sendMessage(msg);
		}
	}

	Handler MyCollectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!((Activity) context).isFinishing()) {
				LogUtil.Log("i", "返回数据", "返回数据：解密前" + (String) msg.obj);
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}

				String responseMsg = (String) msg.obj;
				if (responseMsg.contains("服务器")) {
					Toast.makeText(context, responseMsg, Toast.LENGTH_LONG)
							.show();
				} else {
					try {
						responseMsg = Des
								.decryptDES(
										responseMsg.replace("\"", "").replace(
												"\\", ""), Config.DesCode);
						LogUtil.Log("i", "返回数据", "返回数据：解密后" + responseMsg);
						JSONObject json = new JSONObject(responseMsg);
						int errcode = json.getInt("errcode");
						String message = json.getString("message");

						if (errcode == 200) {
							try {
								int total = json.getInt("total");

								// Integer division sets the last page: with total 25, total/10 is
								// 2, so pages 0, 1 and 2 are fetched and page 2 sets noMore; an
								// empty page also sets it.
								if (pageindex == total / 10
										|| json.getJSONArray("data") == null
										|| json.getJSONArray("data").length() == 0) {
									noMore = true;
								}
								// Page 0 replaces list with the returned array; later pages append
								// each element to the existing array in order.
								if (pageindex == 0) {
									list = json.getJSONArray("data");
								} else {

									for (int i = 0; i < json
											.getJSONArray("data").length(); i++) {
										list.put(json.getJSONArray("data").get(
												i));
									}
								}
								// The redraw also rebuilds the load-more row, which is where a
								// newly set noMore takes effect.
								MyCollectItemAdapter.this.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (errcode == 1) {
							Toast.makeText(context, "", Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(context, message, Toast.LENGTH_LONG)
									.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "数据解析失败", Toast.LENGTH_LONG)
								.show();
					}
					super.handleMessage(msg);
				}
			}
		}
	};

	/**
	 * 收藏点击
	 */
	class SiteCollectThread implements Runnable {
		Boolean iscollect;
		String StackId;
		String responseMsg;

		@Override
		public void run() {

			String url;
			Message msg = SiteCollectHandler.obtainMessage();
			// iscollect must be set before the Runnable starts; true posts to sitecollect.do with
			// what 1, false to cancelcollect.do with what 0, and SiteCollectHandler chooses its
			// toast and follow-up by that what.
			if (iscollect) {
				url = Config.URL + "sitecollect.do";
				msg.what = 1;
			} else {
				url = Config.URL + "cancelcollect.do";
				msg.what = 0;
			}

			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("siteid", StackId);
			requestMap.put("userid", Config.UserId);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);

			msg.obj = ResponseStr;
			SiteCollectHandler.sendMessage(msg);
		}
	}
	/**
	 * Sends a one-key reservation for siteid at ChooseTime and posts the reply to
	 * SiteCollectHandler with what 2, which opens OrderViewActivity on success; both fields must
	 * be set before the Runnable starts.
	 */
	class orderThread implements Runnable {
		String siteid;
		String ChooseTime;
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "akeyreservation.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			requestMap.put("siteid", siteid);
			requestMap.put("time", ChooseTime);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			Message msg = SiteCollectHandler.obtainMessage();
			msg.what = 2;
			msg.obj = ResponseStr;
			SiteCollectHandler.sendMessage(msg);
		}
	}
}
