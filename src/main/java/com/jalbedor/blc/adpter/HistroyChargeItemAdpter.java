/*
 * Binds a JSON array of charge history records to a list view, one row per array element. The
 * constructor keeps the array, and getCount reads its length. For each position, getView inflates
 * the history row layout and finds its four text views. It then fills them from the JSON object at
 * that index: site name, pile and gun numbers, time, pay and total electricity.
 */
package com.jalbedor.blc.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solbebex.blc.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistroyChargeItemAdpter extends BaseAdapter {

	private LayoutInflater inflater;
	private JSONArray list;

	private Context context;

	class ViewHolder {
		TextView SiteName;
		TextView Pay;
		TextView Time;
		TextView TotalElectricity;
	}

	public HistroyChargeItemAdpter(Context context, JSONArray datalist) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		list = datalist;
	}

	@Override
	public int getCount() {
		// A null array counts as empty, so the list shows no rows instead of failing.
		return list != null ? list.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		try {
			// If the element cannot be read, the stack trace is printed and null is returned.
			object = list.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Each row's id is simply its position in the array.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		convertView = inflater.inflate(R.layout.historychargeitem, null);
		ViewHolder viewhoder = new ViewHolder();
		viewhoder.SiteName = (TextView) convertView
				.findViewById(R.id.chargeinfo_stackinfo);

		viewhoder.Time = (TextView) convertView.findViewById(R.id.chargeinfo_time);
		viewhoder.Pay = (TextView) convertView.findViewById(R.id.chargeinfo_pay);
		viewhoder.TotalElectricity = (TextView) convertView
				.findViewById(R.id.chargeinfo_totalelectricity);

		JSONObject ItemInfo;
		try {
			// A missing key or a non-numeric electricity value throws, which skips the later
			// setText calls. The row is still returned.
			ItemInfo = list.getJSONObject(position);
			viewhoder.SiteName.setText(
					ItemInfo.getString("sitename") + "\n" + ItemInfo.getString("pile_number") + " 桩  "
							+ ItemInfo.getString("gun_num") + " 枪");
			viewhoder.Time.setText(ItemInfo.getString("time"));
			viewhoder.Pay.setText("￥  " + ItemInfo.getString("pay"));
			Log.i("json", "RechargeRecordAdapter：解析失败");
			// getDouble gives a double, so a stored 12 is shown as "12.0".
			viewhoder.TotalElectricity
					.setText("" + ItemInfo.getDouble("totalelectricity"));
		} catch (JSONException e) {
			Log.i("json", "RechargeRecordAdapter：解析失败" + e.toString());
		}

		return convertView;
	}

}
