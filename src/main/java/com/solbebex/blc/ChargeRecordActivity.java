/*
 * Shows one charging record, which arrives as a JSON string in the "ItemInfo" intent extra, and
 * the user's account balance from Config.UserAccout. All the work happens in onCreate: it binds
 * the views, parses the record, and writes each field into its label with a unit or currency sign
 * added. The lifecycle overrides only call super.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbedor.blc.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeRecordActivity extends Activity{
	TextView pay;
	TextView pay1;
	TextView endChargingTime;
	TextView totalelectricity;
	TextView time;
	TextView sitename;
	TextView pile_number;
	TextView gun_num;
	TextView deviceTypeDesc;
	TextView deviceType;
	TextView deviceName;
	TextView startChargingTime;
	TextView serviceMoney;
	TextView totalAmount;
	TextView makeMoney;
	TextView myAmount;
	TextView chargingTypeDesc;
	TextView pileid;
	TextView vo;
	TextView cu;
	/**
	 * Its background is chosen from the record's deviceType: stack_img5 when deviceType is 1,
	 * stack_img3 for any other value.
	 */
	ImageView mImageView;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because requesting a window feature after the
		// content is set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.charge_record_view);
		
		((Button)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mImageView = (ImageView) findViewById(R.id.imageView1);
		sitename = (TextView) findViewById(R.id.sitename);
		chargingTypeDesc = (TextView) findViewById(R.id.chargingTypeDesc);
		pile_number = (TextView) findViewById(R.id.pile_number);
		cu = (TextView) findViewById(R.id.cu);
		deviceTypeDesc = (TextView) findViewById(R.id.deviceTypeDesc);
		vo = (TextView) findViewById(R.id.vo);
		serviceMoney = (TextView) findViewById(R.id.serviceMoney);
		time = (TextView) findViewById(R.id.time);
		deviceName = (TextView) findViewById(R.id.deviceName);		
		startChargingTime = (TextView) findViewById(R.id.startChargingTime);
		totalAmount = (TextView) findViewById(R.id.totalAmount);
		pay = (TextView) findViewById(R.id.pay);
		pay1 = (TextView) findViewById(R.id.pay1);
		endChargingTime = (TextView) findViewById(R.id.endChargingTime);
		totalelectricity = (TextView)findViewById(R.id.totalelectricity);
		
		// Without the extra, every record label keeps its layout default, and only myAmount is
		// filled in.
		if(getIntent().hasExtra("ItemInfo")){
			try {
				// getString and getInt throw JSONException when a key is missing, which jumps to
				// the catch below. Labels after the failing key stay unset, while myAmount is
				// still filled because it is set after the try.
				JSONObject ItemInfo = new JSONObject(getIntent().getStringExtra("ItemInfo"));
				sitename.setText(ItemInfo.getString("sitename"));
				// Gun numbers 1 to 4 map to A to D, and any other number keeps the default "A".
				// For example, gun_num 2 with chargingTypeDesc "x" gives "B 枪(x)".
				String gun_num = "A";
				switch (ItemInfo.getInt("gun_num")) {
				case 1:
					gun_num = "A";
					break;
				case 2:
					gun_num = "B";
					break;
				case 3:
					gun_num = "C";
					break;
				case 4:
					gun_num = "D";
					break;
				default:
					break;
				}
				chargingTypeDesc.setText(gun_num+" 枪"+"("+ItemInfo.getString("chargingTypeDesc")+")");
				pile_number.setText(ItemInfo.getString("pileid"));
				// Units are appended to the raw strings, so a cu value of "32" shows as "32A" and
				// a vo value of "380" shows as "380V".
				cu.setText(ItemInfo.getString("cu") + "A");
				deviceTypeDesc.setText(ItemInfo.getString("deviceTypeDesc"));
				vo.setText(ItemInfo.getString("vo") + "V");
				serviceMoney.setText("￥"+ItemInfo.getString("serviceMoney"));
				time.setText(ItemInfo.getString("time"));
				deviceName.setText(ItemInfo.getString("deviceName"));
				if(ItemInfo.getInt("deviceType") == 1){
					mImageView.setBackground(getResources().getDrawable(R.drawable.stack_img5));
				}else{
					mImageView.setBackground(getResources().getDrawable(R.drawable.stack_img3));
				}
				
				// drop the seconds part of the time
				String[] tmp = ItemInfo.getString("startChargingTime").split(":");
				// Takes the text before the first colon and the text between the first and second
				// colons, so "08:30:15" becomes "08:30". The value needs at least one colon, or
				// tmp[1] throws ArrayIndexOutOfBoundsException, which the JSONException catch does
				// not handle.
				startChargingTime.setText(tmp[0]+":"+tmp[1]);
				totalAmount.setText("￥"+ItemInfo.getString("totalAmount"));
				// Both totalAmount and pay show the record's totalAmount, while pay1 shows its
				// separate "pay" field.
				pay.setText("￥"+ItemInfo.getString("totalAmount"));
				pay1.setText("￥"+ItemInfo.getString("pay"));
				tmp = ItemInfo.getString("endChargingTime").split(":");
				endChargingTime.setText(tmp[0]+":"+tmp[1]);
				totalelectricity.setText(ItemInfo.getString("totalelectricity")+"KWH");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		myAmount = (TextView)findViewById(R.id.myAmount);
		// The balance is read once, at creation, and is not refreshed while the screen is open.
		myAmount.setText("￥"+Config.UserAccout);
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
		finish();
	}
}
