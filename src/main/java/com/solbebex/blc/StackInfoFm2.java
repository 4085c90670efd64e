/*
 * Fills a fragment's fee table from the JSON held in StackInfoActivity.StackInfo, which must
 * already be set when onActivityCreated runs. The layout is inflated first, then four time labels
 * and four price labels are gathered into one list. The "servicemoney" and "bookingFee" strings
 * are written, then one time range and one price for each entry of the "servicetime" array. The
 * other lifecycle methods only log. A missing key or a short array raises a JSONException, which
 * is caught, so labels not yet written keep their layout text.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StackInfoFm2 extends Fragment {
	TextView time1,time2,time3,time4,price1,price2,price3,price4,servicemoney,bookingFee;
	/**
	 * Holds the eight labels in a fixed order: indexes 0 to 3 are the time labels and 4 to 7 the
	 * matching price labels, so the price for entry i sits at index i+4.
	 */
	ArrayList<TextView> serviceprice;

	public StackInfoFm2() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Tab","StackInfoFm1____onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("Tab","StackInfoFm1____onCreateView");
		return inflater.inflate(R.layout.stackinfofm2, container, false);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		time1=(TextView)getView().findViewById(R.id.time_1);
		time2=(TextView)getView().findViewById(R.id.time_2);
		time3=(TextView)getView().findViewById(R.id.time_3);
		time4=(TextView)getView().findViewById(R.id.time_4);
		price1=(TextView)getView().findViewById(R.id.price_1);
		price2=(TextView)getView().findViewById(R.id.price_2);
		price3=(TextView)getView().findViewById(R.id.price_3);
		price4=(TextView)getView().findViewById(R.id.price_4);
		servicemoney=(TextView)getView().findViewById(R.id.smoney);
		bookingFee=(TextView)getView().findViewById(R.id.bookingFee);
		// The loop below relies on this add order; reordering these calls would put time ranges
		// into price labels.
		serviceprice=new ArrayList<TextView>();
		serviceprice.add(time1);
		serviceprice.add(time2);
		serviceprice.add(time3);
		serviceprice.add(time4);
		serviceprice.add(price1);
		serviceprice.add(price2);
		serviceprice.add(price3);
		serviceprice.add(price4);
		try {
			JSONArray times=StackInfoActivity.StackInfo.getJSONArray("servicetime");
			JSONArray prices=StackInfoActivity.StackInfo.getJSONArray("price");
			// Only the service money text is trimmed of surrounding whitespace; the booking fee is
			// shown exactly as received.
			servicemoney.setText(StackInfoActivity.StackInfo.getString("servicemoney").trim());
			bookingFee.setText(StackInfoActivity.StackInfo.getString("bookingFee"));
			Log.i("servicemoney", StackInfoActivity.StackInfo.getString("servicemoney"));
			// Each index i writes time label i and price label i+4, so the list has room for four
			// entries; a fifth "servicetime" entry would make serviceprice.get(8) throw
			// IndexOutOfBoundsException, which the JSONException catch does not handle.
			for(int i=0;i<times.length();i++)
			{
				// the first period starts at the last time point
				int preindex;
				// Example with times [t0,t1,t2,t3]: label 0 shows "t3~t0", label 1 "t0~t1", and
				// label 3 "t2~t3", so the four ranges wrap around.
				if(i==0)
					preindex=3;
				else
					preindex=i-1;
				
				serviceprice.get(i).setText(times.getString(preindex)+"~"+times.getString(i));
				serviceprice.get(i+4).setText(prices.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void onStart() {
		super.onStart();
		Log.i("Tab","StackInfoFm1____onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Tab","StackInfoFm1____onResume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.i("Tab","StackInfoFm1____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Tab","StackInfoFm1____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("Tab","StackInfoFm1____onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Tab","StackInfoFm1____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("Tab","StackInfoFm1____onDetach");
	}
	
}
