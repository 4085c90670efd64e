/*
 * Shows a list of charging piles from a JSON array, one row per pile with its id, model, state and
 * device image. Tapping a row's order button opens OrderActivity with the pile id. Tapping the row
 * itself fetches the pile's details on a worker thread. Worker threads post the raw server reply
 * to MyHandler, which decrypts and parses it on the thread that created the adapter. A detail
 * reply (what 0) opens a detail dialog, and a reservation reply (what 1) opens OrderViewActivity.
 * The supplied context must be an Activity, because the threads and the handler cast it.
 */
package com.jalbedor.blc.adpter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.OrderActivity;
import com.solbebex.blc.OrderViewActivity;
import com.solbebex.blc.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StackInfoAdapter extends BaseAdapter {

	/**
	 * Built afresh in every getView call and never stored as a tag, so it only groups the row's
	 * views while that row is being filled.
	 */
	class ViewHolder {
		TextView IdTv, TypeTv;

		Button State, OrderBtn;
	}

	/**
	 * Each element is read as a JSONObject with keys pileid, model, state and deviceType; getCount
	 * is the array length.
	 */
	private JSONArray stacklist;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Created here and only ever cancelled, in MyHandler, when it is showing.
	 */
	PopDialog mPopDialog;

	public StackInfoAdapter(Context context, JSONArray stacklist) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.stacklist = stacklist;
		mPopDialog = new PopDialog(context);

	}

	@Override
	public int getCount() {
		return stacklist.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when get throws, for example for a position past the array's end.
		Object Item = null;
		try {
			Item = stacklist.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row every call and ignores convertView, so nothing is recycled between
		// rows.
		View view = inflater.inflate(R.layout.stackinfoitem, null);
		ViewHolder vh = new ViewHolder();
		vh.IdTv = (TextView) view.findViewById(R.id.stackitem_id);
		vh.TypeTv = (TextView) view.findViewById(R.id.stackitem_type);
		vh.State = (Button) view.findViewById(R.id.stackitem_state);
		vh.OrderBtn = (Button) view.findViewById(R.id.stackitem_order);
		// Starts disabled and only state 0 enables it; if a JSON read throws first, the button
		// stays disabled and the texts stay as the layout sets them.
		vh.OrderBtn.setEnabled(false);
		try {
			JSONObject stackInfo = stacklist.getJSONObject(position);
			// The row view and the order button both carry the pileid string as their tag; the
			// click listener reads it back whichever view was tapped.
			view.setTag(stackInfo.getString("pileid"));

			vh.OrderBtn.setTag(stackInfo.getString("pileid"));
			vh.IdTv.setText(stackInfo.getString("pileid"));
			vh.TypeTv.setText(stackInfo.getString("model"));
			// States 1 to 3 share one image and differ only in label and color; any other value
			// leaves the layout's defaults.
			int state = stackInfo.getInt("state");
			switch (state) {
			case 0:
				vh.OrderBtn.setEnabled(true);
				vh.State.setText("空闲");
				vh.State.setTextColor(Color.GREEN);
				view.findViewById(R.id.imageView1).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img4));
				break;
			case 1:
				vh.State.setText("忙");
				vh.State.setTextColor(Color.RED);
				view.findViewById(R.id.imageView1).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img6));
				break;

			case 2:
				vh.State.setText("故障");
				vh.State.setTextColor(Color.GRAY);
				view.findViewById(R.id.imageView1).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img6));
				break;
			case 3:
				vh.State.setText("离线");
				vh.State.setTextColor(Color.YELLOW);
				view.findViewById(R.id.imageView1).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img6));
				break;
			default:
				break;
			}
			// A missing deviceType throws, but the listeners below are still attached because they
			// sit after the catch.
			int deviceType = stackInfo.getInt("deviceType");
			switch (deviceType) {
			case 1:
				view.findViewById(R.id.imageView2).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img5));
				break;
			case 2:
				view.findViewById(R.id.imageView2).setBackground(
						context.getResources().getDrawable(R.drawable.stack_img3));
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One listener serves both targets and tells them apart by view id.
		vh.OrderBtn.setOnClickListener(this.ItemOnClickListener);
		view.setOnClickListener(ItemOnClickListener);
		return view;
	}

	// 监听事件
	public View.OnClickListener ItemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View mView) {
			switch (mView.getId()) {
			case R.id.stackitem_order:
				if (Config.isLogin) {

					Intent mIntent = new Intent();
					mIntent.setClass(context, OrderActivity.class);
					mIntent.putExtra("PileId", (String) mView.getTag());
					context.startActivity(mIntent);

				} else {
					new PublicView().LoginTipDialog(context, null);
				}

				break;
			// A row click arrives here because the row's root view has no id, so the layout root
			// must keep no id for this case to match.
			case View.NO_ID:
				if (Config.isLogin) {
					// The network call runs off the main thread; its reply comes back to MyHandler
					// with what 0.
					new Thread(new PileInfoThread((String) mView.getTag()))
							.start();

				} else {
					new PublicView().LoginTipDialog(context, null);

				}
			default:
				break;
			}

		}

	};

	/**
	 * Sends a reservation request for this pile, stamped with the current time plus thirty
	 * minutes, and posts the reply with what 1.
	 */
	class orderThread implements Runnable {

		String PileId;

		public orderThread(String PileId) {
			this.PileId = PileId;

		}

		@Override
		public void run() {

			String url = Config.URL + "reservation.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			requestMap.put("pileid", PileId);
			Calendar calendar = Calendar.getInstance();
			int YEAR = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, hence the plus one.
			int MONTH = calendar.get(Calendar.MONTH) + 1;
			int DATE = calendar.get(Calendar.DAY_OF_MONTH);
			int HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
			int MINUTE = calendar.get(Calendar.MINUTE);
			// Adds thirty minutes by hand; 14:45 becomes 15:15 and 14:10 becomes 14:40.
			if (calendar.get(Calendar.MINUTE) >= 30) {
				HOUR_OF_DAY = HOUR_OF_DAY + 1;
				MINUTE = MINUTE - 30;
			} else {
				MINUTE = MINUTE + 30;
			}
			int SECOND = calendar.get(Calendar.SECOND);
			// Builds the time in yyyy-MM-dd HH:mm:ss form, padding each field below 10 with a
			// leading zero, so March 5 becomes 03-05.
			requestMap.put("time", new StringBuilder().append(YEAR).append("-")
					.append((MONTH < 10) ? "0" + (MONTH) : (MONTH)).append("-")
					.append((DATE < 10) ? "0" + DATE : DATE).append(" ")
					.append((HOUR_OF_DAY < 10) ? "0" + HOUR_OF_DAY : HOUR_OF_DAY)
					.append(":").append((MINUTE < 10) ? "0" + MINUTE : MINUTE)
					.append(":").append((SECOND < 10) ? "0" + SECOND : SECOND)
					.toString());

			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			Message msg = MyHandler.obtainMessage();
			msg.what = 1;
			msg.obj = ResponseStr;
			MyHandler.sendMessage(msg);
		}
	}
	
	class PileInfoThread implements Runnable {

		String PileId = "";

		public PileInfoThread(String PileId) {
			this.PileId = PileId;

		}

		@Override
		public void run() {

			String url = Config.URL + "pileinfo.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			requestMap.put("pileid", PileId);

			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, context),
					(Activity) context);
			Message msg = MyHandler.obtainMessage();
			msg.what = 0;
			msg.obj = ResponseStr;
			MyHandler.sendMessage(msg);
		}
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that built the adapter; toasts
	 * and startActivity calls here assume that is the UI thread.
	 */
	Handler MyHandler = new Handler() {
		JSONObject json;

		public void handleMessage(Message msg) {
			// Skips all handling once the activity is finishing, so no toast or dialog is shown on
			// a closing screen.
			if (!((Activity) context).isFinishing()) {
				String responseMsg = (String) msg.obj;
				int errcode = 0;
				String message = "";
				super.handleMessage(msg);
				// 关闭dialog
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}
				// A reply containing this text is shown as it is rather than decrypted.
				if (responseMsg.contains("服务器")) {
					Toast.makeText(context, responseMsg, Toast.LENGTH_LONG).show();
				} else { // 解析返回的json字符串
					try {
						responseMsg = (String) msg.obj;

						// Quotes and backslashes are stripped before DES decryption with
						// Config.DesCode.
						responseMsg = responseMsg.replace("\"", "");
						responseMsg = responseMsg.replace("\\", "");
						responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
						LogUtil.Log("i", "HttpClient 解密后", responseMsg);
						json = new JSONObject(responseMsg);
						// If decryption or parsing throws, errcode stays 0, so the failure message
						// is shown in the else branch below.
						errcode = json.getInt("errcode");

						message = json.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
						message = "数据解析失败";
					}
					// errcode 200 means success; msg.what then picks the detail case (0) or the
					// reservation case (1).
					if (errcode == 200) {
						try {
							switch (msg.what) {
							case 0:
								JSONObject Data = json.getJSONObject("data");
								BarchDialog(Data);
								break;
							case 1:
								Toast.makeText(context, "预约成功",
										Toast.LENGTH_LONG).show();
								JSONObject Data2 = json.getJSONObject("data");
								// Kept in Config.CLEARID after a successful reservation, in
								// addition to the extras passed to OrderViewActivity.
								Config.CLEARID = Data2.getString("clearId");
								Intent mIntent = new Intent();
								mIntent.setClass(context, OrderViewActivity.class);
								mIntent.putExtra("lat", Data2.getDouble("lat"));
								mIntent.putExtra("lng", Data2.getDouble("lng"));
								mIntent.putExtra("recordid",
										Data2.getString("recordid"));
								mIntent.putExtra("sitename",
										Data2.getString("sitename"));
								mIntent.putExtra("pileid",
										Data2.getString("pileid"));
								mIntent.putExtra("pile_number",
										Data2.getString("pile_number"));
								mIntent.putExtra("gun_num",
										Data2.getString("gun_num"));
								mIntent.putExtra("time", Data2.getString("time"));
								mIntent.putExtra("address",
										Data2.getString("address"));
								context.startActivity(mIntent);
								break;
							default:
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						Toast.makeText(context, message, Toast.LENGTH_LONG)
								.show();
					}
				}
				// Runs for every message, after either branch above. The JSON parse and its toast
				// happen only when msg.arg1 is nonzero, and any exception here shows a
				// parse-failure toast.
				try {
					// 解析返回的json字符串
					responseMsg = (String) msg.obj;
					// 如果json数据加密了，在此解密
					responseMsg = responseMsg.replace("\"", "");
					responseMsg = responseMsg.replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
					if (msg.arg1 != 0) {

						json = new JSONObject(responseMsg);
						errcode = json.getInt("errcode");

						message = json.getString("message");
						if (responseMsg.contains("请检查网络")
								|| responseMsg.contains("失败")) {
							Toast.makeText(context, responseMsg,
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
	 * Fills pileinfo_view from the pile's detail JSON and shows it in a dialog; any missing key
	 * throws JSONException, which the handler's catch absorbs.
	 */
	public void BarchDialog(JSONObject jj) throws JSONException {
		View mView = LayoutInflater.from(context.getApplicationContext()).inflate(
				R.layout.pileinfo_view, null);
		TextView text = (TextView) mView.findViewById(R.id.pile_name);
		text.setText(jj.getString("pile_number"));
		text = (TextView) mView.findViewById(R.id.pile_num);
		text.setText(jj.getString("pileid"));
		text = (TextView) mView.findViewById(R.id.pile_port);
		text.setText(jj.getString("chargingTypeDesc"));
		text = (TextView) mView.findViewById(R.id.pile_type);
		text.setText(jj.getString("deviceTypeDesc"));
		text = (TextView) mView.findViewById(R.id.pile_U);
		text.setText(jj.getString("vo"));
		text = (TextView) mView.findViewById(R.id.pile_I);
		text.setText(jj.getString("cu"));

		// The dialog is local and final so the close button's listener can cancel it.
		final Dialog BarchDialog = new Dialog(context, R.style.mydialog);
		View.OnClickListener mlistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.close:
					BarchDialog.cancel();
					break;
				}
			}
		};
		mView.findViewById(R.id.close).setOnClickListener(mlistener);
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		BarchDialog.show();
	}
}
