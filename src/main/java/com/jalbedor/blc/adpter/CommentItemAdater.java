/*
 * Shows comments from a JSON array as rows with the nickname, content and topicTime of each entry,
 * inflating a new row for every position.
 */
package com.jalbedor.blc.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solbebex.blc.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentItemAdater extends BaseAdapter {
	
	Context context;
	JSONArray Data;

	public CommentItemAdater(Context context,JSONArray Data) {
		this.context=context;
		this.Data=Data;
	}

	@Override
	public int getCount() {
		// Data must not be null; its length is the row count.
		return Data.length();
	}

	@Override
	public Object getItem(int position) {
		// Every row returns a null item and id 0, so callers cannot look items up through the
		// adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=LayoutInflater.from(context).inflate(R.layout.commentitem, null);
		try {
			JSONObject json = Data.getJSONObject(position);
			((TextView) view.findViewById(R.id.nickName)).setText(json.getString("nickName"));
			((TextView) view.findViewById(R.id.content)).setText(json.getString("content"));
			((TextView) view.findViewById(R.id.time)).setText(json.getString("topicTime"));
		} catch (JSONException e) {
			// When a key is missing, the fields set before it keep their values and the rest keep
			// the layout's defaults.
			e.printStackTrace();
		}
		return view;
	}
	
	
}
