/*
 * Reserves one charging pile, identified by the PileId intent extra. onCreate computes a
 * reservation time 30 minutes ahead and loads the pile's details with PileInfoThread, keeping the
 * confirm button disabled until they arrive. Confirming, when the balance check passes, runs
 * orderThread, which sends the reservation. Both threads post raw responses to MyHandler, with
 * msg.what 0 for pile info and 1 for the reservation. The handler decrypts each response and, on
 * errcode 200, either fills the views and enables confirm, or stores clearId, opens
 * OrderViewActivity with the reservation details and finishes.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends Activity {

	TextView pilenumber;
	TextView stackname;
	TextView time;
	/**
	 * Formatted once in onCreate as year-month-day hour:minute:second and sent unchanged, so
	 * waiting on this screen does not move the reserved time.
	 */
	String Time;
	Button sure;
	PopDialog mPopDialog;
	/**
	 * Sent by both requests; it is null if the extra is absent.
	 */
	String PileId;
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
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.orderiew1);
		((Button) this.findViewById(R.id.back))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OrderActivity.this.finish();
			}
		});
		((Button) this.findViewById(R.id.cancel))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OrderActivity.this.finish();
			}
		});
		mPopDialog=new PopDialog(this);
		 Calendar calendar = Calendar.getInstance();
		 // the reservation starts half an hour from now
		 calendar.add(Calendar.MINUTE, 30);
		    int YEAR = calendar.get(Calendar.YEAR);
		    // Calendar.MONTH counts from 0, hence the +1.
		    int MONTH = calendar.get(Calendar.MONTH) + 1;
		    int DAY_OF_MONTH = calendar.get(Calendar.DAY_OF_MONTH);
		    int HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
		    int MINUTE = calendar.get(Calendar.MINUTE);
		    int SECOND = calendar.get(Calendar.SECOND);
		// Each field below 10 gets a leading zero; for example, month 3 and hour 9 come out as
		// "03" and "09".
		Time=YEAR+"-"+((MONTH<10)?("0"+MONTH):MONTH)+"-"+((DAY_OF_MONTH<10)?("0"+DAY_OF_MONTH):DAY_OF_MONTH)+" "+
				((HOUR_OF_DAY<10)?("0"+HOUR_OF_DAY):HOUR_OF_DAY)+":"+((MINUTE<10)?("0"+MINUTE):MINUTE)+":"+((SECOND<10)?("0"+SECOND):SECOND);
		pilenumber=(TextView) this.findViewById(R.id.pilenumber);
		stackname=(TextView) this.findViewById(R.id.stackname);
		time=(TextView) this.findViewById(R.id.time);
		time.setText(Time);
		sure=(Button) this.findViewById(R.id.sure);
		// Stays disabled until a pile-info response with errcode 200 has filled every field.
		sure.setEnabled(false);
		sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A balance below 3.0 only shows a tip dialog and sends no request.
				if(Double.parseDouble(Config.UserAccout)<3.0){
					PublicView publicView=new PublicView();
					publicView.TipDialog(OrderActivity.this, "\u4f59\u989d\u4e0d\u8db3\uff01", null);
				}else{
					mPopDialog.show("\u9884\u7ea6\u4e2d");
					orderThread ot=new orderThread();
					new Thread(ot).start();
				}
			}
		});
		PileId=getIntent().getStringExtra("PileId");
		// MyHandler cancels this dialog when the pile-info response arrives.
		mPopDialog.show("");
		PileInfoThread ot=new PileInfoThread();
		new Thread(ot).start();
	}
	
	class PileInfoThread implements Runnable
    {
        @Override
        public void run()
        {
            String url =Config.URL+"pileinfo.do"; 
            Map<String, Object> requestMap=new HashMap<String, Object>();
            requestMap.put("userid", Config.UserId);
            requestMap.put("pileid", PileId);
            String ResponseStr = HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap,OrderActivity.this),OrderActivity.this);
            if(MyHandler!=null){
                Message msg = MyHandler.obtainMessage();
                // what 0 selects the pile-info branch in MyHandler.
                msg.what=0;
                msg.obj=ResponseStr;
                MyHandler.sendMessage(msg);
            }
        }
    }
    class orderThread implements Runnable{
        @Override
        public void run()
        {
            String url =Config.URL+"reservation.do"; 
            Map<String, Object> requestMap=new HashMap<String, Object>();
            requestMap.put("userid", Config.UserId);
            requestMap.put("pileid", PileId);
            requestMap.put("time", Time);
            String ResponseStr = HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap,OrderActivity.this),OrderActivity.this);
                Message msg = MyHandler.obtainMessage();
                // what 1 selects the reservation branch in MyHandler.
                msg.what=1;
                msg.obj=ResponseStr;
                MyHandler.sendMessage(msg);
        }
    }
    /**
     * Holds the last parsed response and is shared by both message kinds.
     */
    private JSONObject json = null;
	Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (OrderActivity.this.isFinishing()) {
				return;
			}
			String responseMsg = (String) msg.obj;
			super.handleMessage(msg);
			if(mPopDialog!=null && mPopDialog.isShowing()) mPopDialog.cancel();
			// A response containing this fixed text is shown raw, without decryption.
			if(responseMsg!=null && responseMsg.contains("\u670d\u52a1\u5668")){
				Toast.makeText(OrderActivity.this, responseMsg, Toast.LENGTH_LONG).show();
			}else{
				try{
					// responses arrive DES-encrypted
					responseMsg=Des.decryptDES(responseMsg.replace("\"","").replace("\\",""), Config.DesCode);
					LogUtil.Log("i", "\u8fd4\u56de\u6570\u636e", responseMsg);
					json = new JSONObject(responseMsg);
					int errcode = json.getInt("errcode");
					String message = json.getString("message");
					if (errcode == 200) {
						try {
							switch (msg.what) {
							case 0:
								// If any field is missing, the JSONException skips the line that
								// enables confirm and is only printed, so the button stays
								// disabled.
								JSONObject Data1 = json.getJSONObject("data");
								String sitename = Data1.getString("sitename");
								String pile_number = Data1.getString("pile_number");
								String chargingTypeDesc = Data1
										.getString("chargingTypeDesc");
								pilenumber.setText("\u7b2c"+Data1.getString("pile_number")+"\u53f7\u6869");
								((TextView) OrderActivity.this.findViewById(R.id.chargingTypeDesc)).setText("("+Data1
										.getString("chargingTypeDesc")+")");
								stackname.setText(Data1
										.getString("sitename"));
								((TextView) OrderActivity.this.findViewById(R.id.adress)).setText(Data1
										.getString("group_adress"));
								sure.setEnabled(true);
								break;
							case 1:
								Toast.makeText(OrderActivity.this, "\u9884\u7ea6\u6210\u529f", Toast.LENGTH_LONG).show();
								JSONObject Data2 = json.getJSONObject("data");
								// clearId is stored globally before the other fields are read, so
								// it is kept even if a later field is missing.
								Config.CLEARID=Data2.getString("clearId");
                                // A missing field throws before startActivity, so the success
                                // toast shows but the screen stays open.
                                Intent mIntent = new Intent();
                                mIntent.setClass(OrderActivity.this, OrderViewActivity.class);
                                mIntent.putExtra("lat", Data2.getDouble("lat"));
                                mIntent.putExtra("lng", Data2.getDouble("lng"));
                                mIntent.putExtra("recordid", Data2.getString("recordid"));
                                mIntent.putExtra("sitename", Data2.getString("sitename"));
                                mIntent.putExtra("pileid", Data2.getString("pileid"));
                                mIntent.putExtra("pile_number", Data2.getString("pile_number"));
                                mIntent.putExtra("gun_num", Data2.getString("gun_num"));
                                mIntent.putExtra("time", Data2.getString("time"));
                                mIntent.putExtra("address", Data2.getString("address"));
                                OrderActivity.this.startActivity(mIntent);
                                // Finishing removes this screen, so going back from
                                // OrderViewActivity does not return here.
                                OrderActivity.this.finish();
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// A non-200 code shows the server's message and leaves the confirm button
						// in its current state.
						Toast.makeText(OrderActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(OrderActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
}
