/*
 * Renders a JSON array of price rules as list rows, one per entry, each showing a time span and a
 * price. The span runs from an entry's servicetime to the next entry's servicetime, so entries are
 * read as ordered start times of consecutive periods.
 */
package com.jalbedor.blc.adpter;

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

public class AmountRuleItemAdapter extends BaseAdapter {
	JSONArray Data;
	LayoutInflater inflater;
	Context context;

	public AmountRuleItemAdapter(Context context, JSONArray Data) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.Data = Data;
	}

	@Override
	public int getCount() {
		// A null array yields an empty list rather than failing.
		return Data != null ? Data.length() : 0;

	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		if (Data != null) {
			try {
				o = Data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.amountruleitem_view, null);
		try {
			// With three entries at positions 0, 1 and 2, row 2 shows entry 2's time to entry 0's
			// time; a single entry shows its own time on both sides.
			JSONObject ItemInfo1 = Data.getJSONObject(position);
			// the last entry's range wraps around to the first entry's time
			JSONObject ItemInfo2 = Data.getJSONObject(position == Data.length() - 1 ? 0
					: position + 1);
			((TextView) view.findViewById(R.id.time)).setText(ItemInfo1
					.getString("servicetime")
					+ " ~ "
					+ ItemInfo2.getString("servicetime"));
			((TextView) view.findViewById(R.id.money)).setText(ItemInfo1
					.getString("price"));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("返回数据", e.getMessage().toString());
		}
		return view;
	}
}
