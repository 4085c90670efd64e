/*
 * Lists charging sites sorted by ascending distance, each row showing name, address, distance and
 * pile counts, with phone, route and collect controls. Row and button taps all go through the
 * shared ItemOnClickListener, which dispatches on the clicked view's id. A collect toggle starts
 * SiteCollectThread on a background thread. That thread posts the server reply to
 * SiteCollectHandler on the thread that built the adapter, where it is decrypted, parsed, reported
 * and written back into the cached site object. collectid and siteCollectThread are shared between
 * the toggle and the handler, so only the most recent pending toggle is tracked.
 */
package com.jalbedor.blc.adpter;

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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStackItemAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	public Context context;
	private LayoutInflater inflater;
	/**
	 * Used as the navigation start point and passed to the site detail screen, so it must be
	 * non-null before a row or route button is tapped.
	 */
	LatLng startLatLng;
	/**
	 * Site objects in display order, fixed at construction; the handler later changes isstore on
	 * these same objects.
	 */
	private List<JSONObject> list;
	
	public ChargeStackItemAdapter(Context context, JSONArray Data,
			LatLng startLatLng) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = sort(Data, "distance", true);
		this.startLatLng = startLatLng;
	}

	/**
	 * Copies the array's objects into a list and sorts them by one field; Data must be non-null,
	 * and entries that are not objects are skipped.
	 */
	private List<JSONObject> sort(JSONArray ja, final String field,
			boolean isAsc) {
		List<JSONObject> d = new ArrayList<JSONObject>();
		for (int i = 0; i < ja.length(); i++) {
			try {
				d.add(ja.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		java.util.Collections.sort(d, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int i1 = 0;
				try {
					Object f1 = o1.get(field);
					Object f2 = o2.get(field);
					// Numbers compare numerically; anything else compares as text, so distances
					// sent as strings order "10.2" before "9.5".
					if (f1 instanceof Number && f2 instanceof Number) {
						i1 = Double.compare(((Number) f1).doubleValue(), ((Number) f2).doubleValue());
					} else {
						i1 = f1.toString().compareTo(f2.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return i1;
			}
		});
		// Descending order is made by reversing the ascending result, which also reverses the
		// order of equal elements.
		if (!isAsc)
			java.util.Collections.reverse(d);
		return d;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int index = position;
		View view;
		// convertView is ignored, so a new row, holder and listeners are built on every call.
		view = inflater.inflate(R.layout.mycollect_item1, null);
		// The row has no id, so its clicks land in the NO_ID case of ItemOnClickListener.
		view.setOnClickListener(ItemOnClickListener);
		final ViewHolder vh = new ViewHolder(); // 得到对象
		vh.NameTv = (TextView) view.findViewById(R.id.nametv);
		vh.AddressTv = (TextView) view.findViewById(R.id.addresstv);
		vh.DistanceTv = (TextView) view.findViewById(R.id.distancetv);
		vh.TelBtn = (Button) view.findViewById(R.id.tel_btn);
		vh.kPileNum = (TextView) view.findViewById(R.id.kpilenum);
		vh.kFreeNum = (TextView) view.findViewById(R.id.kfreenum);
		vh.mPileNum = (TextView) view.findViewById(R.id.mpilenum);
		vh.mFreeNum = (TextView) view.findViewById(R.id.mfreenum);
		vh.RouteBtn = (Button) view.findViewById(R.id.route_btn);
		vh.CollectBtn = (CheckBox) view.findViewById(R.id.collect_btn);
		try {
			JSONObject ItemInfo = list.get(position);
			LogUtil.Log("i", "ItemInfo", ItemInfo.toString());
			// The siteid on the row tag becomes the StackId sent to the detail screen.
			view.setTag(ItemInfo.getString("siteid"));
			vh.NameTv.setText(ItemInfo.getString("sitename"));
			vh.AddressTv.setText(ItemInfo.getString("address"));
			vh.DistanceTv.setText("距离" + ItemInfo.getString("distance") + "千米");
			// Prefixing "" turns the count into text; setText(int) would treat the number as a
			// resource id.
			vh.kPileNum.setText(""+ItemInfo.getInt("kPileNum"));
			vh.kFreeNum.setText(""+ItemInfo.getInt("kFreeNum"));
			vh.mPileNum.setText(""+ItemInfo.getInt("mPileNum"));
			vh.mFreeNum.setText(""+ItemInfo.getInt("mFreeNum"));
			// Coordinates travel in the route button's tag and are read back in the route_btn
			// case.
			HashMap<String, Double> map = new HashMap<String, Double>();
			map.put("lat", ItemInfo.getDouble("lat"));
			map.put("lng", ItemInfo.getDouble("lng"));
			vh.RouteBtn.setTag(map);
			vh.TelBtn.setTag(ItemInfo.getString("phone"));
			// The checkbox state is set here, before the change listener is attached, so binding a
			// row never sends a collect request.
			vh.CollectBtn.setChecked(ItemInfo.getBoolean("isstore"));
			vh.CollectBtn
					.setText(ItemInfo.getBoolean("isstore") ? "取消收藏" : ("收藏"));
			vh.CollectBtn.setTag(ItemInfo.getString("siteid"));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("返回数据", e.getMessage().toString());
		}
		vh.TelBtn.setOnClickListener(ItemOnClickListener);
		vh.RouteBtn.setOnClickListener(ItemOnClickListener);
		vh.CollectBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// When logged in, the label is switched at once, before the server
						// answers; collectid records which list entry the handler should update.
						if(Config.isLogin){
							proDialog = new PopDialog(context);
							proDialog.show("操作中...");
							collectid = index;
							siteCollectThread = new SiteCollectThread();
							siteCollectThread.iscollect = isChecked;
							siteCollectThread.StackId = (String) buttonView
									.getTag();
							new Thread(siteCollectThread).start();
							vh.CollectBtn.setText(isChecked ? "取消收藏" : "收藏");
						}else{
							// When logged out, the check is reverted and the login screen opens,
							// so no request is made.
							vh.CollectBtn.setChecked(!isChecked);
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
						}
					}
				});
		return view;
	}

	/**
	 * Index into list of the row whose collect request is pending; a second toggle before the
	 * reply overwrites it.
	 */
	private int collectid = 0;
	public View.OnClickListener ItemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View mView) {
			Log.i("chargesite:",mView.getId()+"");
			switch (mView.getId()) {
			// the row view itself has no id
			case View.NO_ID:
				// In either login state the site detail screen opens with the user's start
				// position and the row's siteid.
				if(Config.isLogin){
					Intent mIntent = new Intent();
					mIntent.setClass(context, StackInfoActivity.class);
					mIntent.putExtra("lat", startLatLng.latitude);
					mIntent.putExtra("lng", startLatLng.longitude);
					mIntent.putExtra("StackId", (String) mView.getTag());
					context.startActivity(mIntent);
				}else{
					Intent mIntent = new Intent();
					mIntent.setClass(context, StackInfoActivity.class);
					mIntent.putExtra("lat", startLatLng.latitude);
					mIntent.putExtra("lng", startLatLng.longitude);
					mIntent.putExtra("StackId", (String) mView.getTag());
					context.startActivity(mIntent);
				}
				break;
			case R.id.tel_btn:
				TipDialog((String) mView.getTag());
				break;
			case R.id.route_btn:
				// The tag is null when binding failed before the coordinates were stored, and then
				// the tap does nothing.
				if (mView.getTag()!=null) {
					HashMap<String, Double> map = new HashMap<String, Double>();
					map = (HashMap<String, Double>) mView.getTag();
					final LatLng endLatLng = new LatLng(
							map.get("lat"), map.get("lng"));
					View View1 = LayoutInflater.from(context).inflate(
							R.layout.tip_dialog_view, null);
					final Dialog BarchDialog = new Dialog(context,
							R.style.mydialog);
					// If the Baidu Maps app is installed, confirming launches its navigation;
					// otherwise it opens the in-app map on the site.
					if (PublicMethod.isAppInstalled(context,
							"com.baidu.BaiduMap")) {
						((TextView) View1.findViewById(R.id.msg))
								.setText("打开百度地图？");
						View1.findViewById(R.id.button1).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BarchDialog.cancel();
										NaviParaOption para = new NaviParaOption();
										para.startPoint(startLatLng);
										para.startName("我的位置");
										para.endPoint(endLatLng);
										para.endName("电站位置");
										try {
											// If the app cannot navigate, the exception is only
											// printed and the user sees nothing.
											BaiduMapNavigation
													.openBaiduMapNavi(para,
															context);
										} catch (BaiduMapAppNotSupportNaviException e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						((TextView) View1.findViewById(R.id.msg))
								.setText("打开路径规划？");
						View1.findViewById(R.id.button1).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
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
					// button2 only dismisses the dialog.
					View1.findViewById(R.id.button2).setOnClickListener(
							new View.OnClickListener() {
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

				break;
			default:
				break;
			}
		}
	};

	class ViewHolder {
		TextView NameTv;
		TextView AddressTv;
		TextView DistanceTv;
		private TextView kPileNum, kFreeNum, mPileNum, mFreeNum;
		Button TelBtn, RouteBtn;
		CheckBox CollectBtn;
	}

	private PopDialog proDialog;
	SiteCollectThread siteCollectThread;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the adapter, so
	 * construction must happen on the UI thread for the toasts and dialogs here.
	 */
	Handler SiteCollectHandler = new Handler() {
		JSONObject json;

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the host activity starts finishing are dropped.
			if (!((Activity) context).isFinishing()) {
				super.handleMessage(msg);
				if (proDialog!=null&&proDialog.isShowing()) {
					proDialog.cancel();
				}
				Log.i("NearbyStack", "返回数据：解密前" + (String) msg.obj);
				try {
					String responseMsg = (String) msg.obj;
					// Quotes and backslashes are removed first because the encrypted text arrives
					// wrapped as a JSON string.
					responseMsg = responseMsg.replace("\"", "").replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
					Log.i("NearbyStack", "返回数据：解密后" + responseMsg);
					json = new JSONObject(responseMsg);
					// errcode and message are read before the text check below, so a reply without
					// them fails into the catch and never reaches that check.
					int errcode = json.getInt("errcode");
					String message = json.getString("message");
					if (responseMsg.contains("请检查网络")
							|| responseMsg.contains("失败")) {
						Toast.makeText(context, responseMsg, Toast.LENGTH_LONG)
								.show();
					}else{
						if (errcode == 200) {
							// what is 1 for collect and 0 for cancel from SiteCollectThread, and 2
							// for a reservation from orderThread.
							switch (msg.what) {
							case 0:
								ToastDialog(context, "取消收藏成功");
								// Writing isstore back keeps a rebuilt row in step with the
								// server; the visible checkbox already shows the user's choice.
								try {
									JSONObject collectItem = list
											.get(collectid);
									collectItem.put("isstore",siteCollectThread.iscollect);
									list.set(collectid, collectItem);
									JSONObject collectItem1 = list
											.get(collectid);
									Log.i("NearbyStack", "collectItem:"
											+ collectItem + "collectItem1:"
											+ collectItem1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 1:
								ToastDialog(context, "收藏成功");
								try {
									JSONObject collectItem = list
											.get(collectid);
									collectItem.put("isstore",siteCollectThread.iscollect);
									list.set(collectid, collectItem);
									JSONObject collectItem1 = list
											.get(collectid);
									Log.i("NearbyStack", "collectItem:"
											+ collectItem + "collectItem1:"
											+ collectItem1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 2:
								Toast.makeText(context, "预约成功", Toast.LENGTH_LONG)
										.show();
								JSONObject Data = json.getJSONObject("data");
								// The reservation's clearId is kept globally in Config.CLEARID,
								// and the order screen opens with the returned fields.
								Config.CLEARID = Data.getString("clearId");
								Intent mIntent = new Intent();
								mIntent.setClass(context,
										OrderViewActivity.class);
								mIntent.putExtra("lat", Data.getString("lat"));
								mIntent.putExtra("lng", Data.getString("lng"));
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
								mIntent.putExtra("time", Data.getString("time"));
								mIntent.putExtra("address",
										Data.getString("address"));
								context.startActivity(mIntent);
								break;

							default:
								break;
							}
						} else {
							// For a non-200 errcode, collect and cancel show fixed failure texts,
							// and other requests show the server's message.
							if (msg.what == 1) {
								ToastDialog(context, "收藏失败");
							} else {
								if (msg.what == 0) {
									ToastDialog(context, "取消收藏失败");
								} else {
									ToastDialog(context, message);
								}
							}
						}
					}
				} catch (Exception e1) {
					Toast.makeText(context, "数据解析失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Does nothing, because each row and button handles its own clicks.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Held in a field so the confirm listener can dismiss the dialog it belongs to.
	 */
	Dialog TipDialog;

	public void TipDialog(final String tel) {
		// A null or empty number shows a notice instead of the call dialog.
		if (tel != null && !tel.equals("")) {
			TipDialog = new PublicView()
					.TipDialog(
							context,
							"站内电话：" + tel + "\n是否拨打电话？",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// ACTION_CALL dials at once without the dialer screen, which
									// needs the CALL_PHONE permission.
									Intent mIntent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:" + tel));
									context.startActivity(mIntent);
									TipDialog.cancel();
								}
							});
		} else {
			new PublicView().TipDialog1(context,
					"不好意思！\n该电站未设置站内号码！", null);
		}
	}

	/**
	 * Shows msg in a centered dialog using the given context; the content view is inflated from
	 * the application context.
	 */
	public void ToastDialog(Context context, String msg) {
		View mView = LayoutInflater.from(context.getApplicationContext())
				.inflate(R.layout.toast_center_view, null);
		Dialog TipDialog = new Dialog(context, R.style.mydialog);
		((TextView) mView.findViewById(R.id.msg)).setText(msg);
		TipDialog.setContentView(mView);
		TipDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		TipDialog.show();
	}

	/**
	 * StackId and iscollect must be set before the thread starts; iscollect chooses both the
	 * endpoint and the message code.
	 */
	class SiteCollectThread implements Runnable {
		String StackId;
		Boolean iscollect;
		String responseMsg;

		@Override
		public void run() {
			Message msg = SiteCollectHandler.obtainMessage();
			String url;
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
			// Blocks the worker thread until the server replies; the result is passed on as is,
			// and the handler turns a failed reply into a toast.
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			msg.obj = ResponseStr;
			SiteCollectHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends a one-key reservation for siteid at ChooseTime, which must be set before run, and
	 * reports to the same handler with code 2.
	 */
	class orderThread implements Runnable {
		String ChooseTime, responseMsg, siteid;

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
