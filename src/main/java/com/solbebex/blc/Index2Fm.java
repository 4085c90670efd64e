/*
 * Shows the live charging screen for one pile and gun. While Config.isChargeing is set, onResume
 * starts a polling thread that sends each changingcheck.do reply to UpdateHandler every ten
 * seconds, and the handler decrypts it and updates the meter, energy, cost, SOC and elapsed-time
 * clock. When not charging, onResume shows the idle panel and, on tab 1, opens the barcode
 * CaptureActivity. The fee dialog uses the amountRule from the launching intent or fetches
 * pileinfo.do, and stopping asks for confirmation before stopChargeThread calls stopchanging.do.
 * Worker threads hand raw replies to main-thread Handlers, and the shared fields iskeepon,
 * isfrist, urt and updata decide when polling and timing stop.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.AmountRuleItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.ChargingView;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Index2Fm extends Fragment{
	ChargingView Charg;
	ImageView Scale;
	TextView charge_stackname,charge_pileidinfo,charge_time,charge_du,charge_parvalue,charge_pileid;
	Button start;
	float BatteryValue;
	Context context;
    private SharedPreferences sharedPreferences;
	/**
	 * True until the first state-1 poll reply starts the clock; every path that ends a session
	 * sets it back to true so the next session restarts ChargeTime.
	 */
	boolean isfrist;
	String UpdateMsg;
	Dialog TipDialog;
	Dialog mDialog;
	Dialog startChargeDialog;
	Dialog BarchDialog;
	PopDialog mPopDialog;
	View mView;
	Runnable updateRunnable;
	/**
	 * The current polling thread. Each run starts a fresh thread and stores it here, and a run
	 * only reschedules while it is still the thread stored here, so nulling or replacing it
	 * retires the old loop after its sleep.
	 */
	Thread urt;
	Boolean isStopSucss=false;
	/**
	 * Counts polls since the last reset; states 0, 1 and 3 zero it, and state 2 treats 12 or more,
	 * about two minutes at ten seconds each, as a timeout.
	 */
	public int updata=0;
	/**
	 * Stop flag read by both the polling loop and the once-per-second clock; clearing it ends each
	 * of them after its current wait.
	 */
	boolean iskeepon=true;
	String UpdateUrl=Config.URL+"changingcheck.do";
	
	String Clearid="";
	/**
	 * Static, so values from the launching intent persist across fragment instances; onCreateView
	 * only overwrites them when the intent carries the matching extra.
	 */
	public static String PileId,Gun_num;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.Log("i","Tab","Index2Fm1____onAttach");
		// The application context is kept for preferences, toasts and request parameters, so it
		// outlives this fragment's activity reference.
		context=getActivity().getApplicationContext();
		sharedPreferences = context.getSharedPreferences(Config.TAG+"AppConfig", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.Log("i","Tab","Index2Fm1____onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.Log("i","Tab","Index2Fm1____onCreateView");
		// This local view is what the framework displays; the field mView is a separate view
		// assigned only by BarchDialog.
		View mView = inflater.inflate(R.layout.chargingview, container,false);
		
		mPopDialog=new PopDialog(getActivity());
		
		Charg=(ChargingView)mView.findViewById(R.id.charging_view);
		charge_pileid=(TextView)mView.findViewById(R.id.charge_pile);
		charge_time=(TextView)mView.findViewById(R.id.charge_time);
		charge_du=(TextView)mView.findViewById(R.id.charge_du);
		charge_stackname=(TextView)mView.findViewById(R.id.charge_stack);
		charge_pileidinfo=(TextView)mView.findViewById(R.id.charge_pile);
		charge_parvalue=(TextView)mView.findViewById(R.id.charge_parvalue);
		charge_du.setText("--");
		charge_parvalue.setText("--");
		Button rule_btn=(Button) mView.findViewById(R.id.rule_btn);
		
		rule_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BarchDialog.show();
			}
		});
		start=(Button) mView.findViewById(R.id.startcharge);
		// The stop button stays disabled until a state-1 poll reply shows charging is under way.
		start.setEnabled(false);
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				TipDialog();
			}
		});
		if(getActivity().getIntent().hasExtra("PileId")){
			PileId=getActivity().getIntent().getStringExtra("PileId");
		}
		if(getActivity().getIntent().hasExtra("GumId")){
			Gun_num=getActivity().getIntent().getStringExtra("GumId");
		}
		charge_stackname.setText(getActivity().getIntent().getStringExtra("StackName"));
		charge_pileidinfo.setText(getActivity().getIntent().getStringExtra("PileidInfo"));
		return mView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.Log("i","Tab","Index2Fm1____onActivityCreated");
		isfrist=true;
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.Log("i","Tab","Index2Fm1____onStart");
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.Log("i","Tab","Index2Fm1____onResume"+Constant.currentTab);
		// The charging flag chooses between the live panel br_view2 and the idle panel br_view1 on
		// every resume.
		if(Config.isChargeing){
			getView().findViewById(R.id.br_view1).setVisibility(View.GONE);
			getView().findViewById(R.id.br_view2).setVisibility(View.VISIBLE);
			
			// The fee dialog is built once per view; onDestroyView nulls it so it is rebuilt after
			// the view is recreated.
			if(BarchDialog==null){
    			BarchDialog();
    		}
			
			// Polling starts only when no loop is active; handlers set urt to null when a session
			// ends, so a later resume can start a new one.
			if(urt ==null ){
					updateRunnable();
				if(!Charg.isStart){
					Charg.setStart(true);
				}
			}
		}else{
			getView().findViewById(R.id.br_view1).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.br_view2).setVisibility(View.GONE);
			
			// On the idle panel with tab 1 current, opens the scanner directly with no transition
			// animation.
			if(Constant.currentTab==1){
				 Intent intent=new Intent();  
				 intent.setClass(getActivity(), CaptureActivity.class);
				 startActivity(intent);
				 getActivity().overridePendingTransition(0, 0);
			 }
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.Log("i","Tab","Index2Fm1____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.Log("i","Tab","Index2Fm1____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Every dialog is dismissed here so none stays attached once the view is gone; the nulled
		// ones are rebuilt on demand.
		if(mPopDialog !=null){
			mPopDialog.dismiss();
		}
		if(BarchDialog !=null){
			BarchDialog.dismiss();
		}
		BarchDialog=null;
		if(startChargeDialog !=null){
			startChargeDialog.dismiss();
		}
		startChargeDialog = null;
		if(TipDialog !=null){
			TipDialog.dismiss();
		}
		TipDialog=null;
		LogUtil.Log("i","Tab","Index2Fm1____onDestroyView");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing iskeepon stops the poll and clock loops, and nulling both handlers makes
		// running network threads drop their replies, since each checks for null before sending.
		iskeepon=false;
		UpdateHandler=null;
		PileInfoHandler=null;
		LogUtil.Log("i","Tab","Index2Fm1____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.Log("i","Tab","Index2Fm1____onDetach");
	}

	/*每10秒刷新一次充电状态*/
	private void updateRunnable(){ 
		// Each run makes one blocking request, posts the raw reply as what 2, sleeps ten seconds
		// and then starts a new Thread on this same runnable instead of looping, adding one to
		// updata each time.
		updateRunnable =  new  Runnable(){  
			@Override  
			public  void  run() { 

				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("userid", Config.UserId);
				requestMap.put("pileid", PileId);
				requestMap.put("gun_num", Gun_num);
				requestMap.put("clearid", Config.CLEARID);

				String ResponseStr = HttpClient.RequestServer(UpdateUrl,PublicMethod.getMapParams(requestMap,context),getActivity());

				// If onDestroy has cleared the handler, the reply is dropped and no further poll
				// is scheduled.
				if(UpdateHandler != null){
					Message msg=UpdateHandler.obtainMessage();
					msg.what = 2;
					msg.obj=ResponseStr;

					UpdateHandler.sendMessage(msg);

					try {
						// The identity check retires stale loops: if urt was nulled or replaced
						// during the sleep, this thread ends instead of spawning another.
						Thread.sleep(10*1000);
						if(iskeepon && urt==Thread.currentThread()){//判断是否需要线程继续运行
							updata++;
							urt =new Thread(this); 
							urt.start();  

						}else{
							LogUtil.Log("i", "返回数据", "停止刷新");
						}
					} catch (InterruptedException e) {
						e.printStackTrace(); 
					}

				}
			}  
		}; 
		// iskeepon is set before the first thread starts so its first reschedule check can pass.
		iskeepon=true;
		urt=new Thread(updateRunnable);
		urt.start(); 
	} 
	//刷新线程回调方法
	Handler UpdateHandler=new Handler(){
		// Main-thread receiver for poll replies (what 2); json is kept in a field only so the
		// state branches can read the server message.
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity starts finishing are ignored.
			if(!getActivity().isFinishing()){
			UpdateMsg=(String) msg.obj;
			int errcode;
			// A reply containing the server_err text is treated as a plain error message and shown
			// as is, without decrypting.
			if(UpdateMsg.contains(getText(R.string.server_err).toString())){
				Toast.makeText(context, UpdateMsg,Toast.LENGTH_LONG).show();
			}else{
				try {
					// Quotes and backslashes are stripped before decrypting; if decryption throws,
					// UpdateMsg keeps the raw reply, the JSON parse below fails and is only
					// logged.
					UpdateMsg=Des.decryptDES(UpdateMsg.replace("\"", "").replace("\\", ""), Config.DesCode);
					LogUtil.Log("i","充电状态",UpdateMsg);
				} catch (Exception e2) {
					e2.printStackTrace();
					LogUtil.Log("i","Index2Fm","解密失败："+UpdateMsg);
				}
				
				try {
					json=new JSONObject(UpdateMsg);
					errcode=json.getInt("errcode");
					// With errcode 200, data.state decides the outcome: 0 finished, 1 charging, 2
					// self-test, 3 stopped unexpectedly; any other errcode resets the screen and
					// shows the server message.
					if(errcode==200){
						JSONObject Data = json.getJSONObject("data");
						// Finished: the dialog's button opens ChargeInfoActivity with the fee
						// rules, preferring those in the launching intent over ones fetched from
						// pileinfo.do, and the session fields are reset so polling and the clock
						// stop.
						if(Data.getInt("state")==0){

							mDialog=new PublicView().TipDialog1(getActivity(), getText(R.string.finish_charge).toString(),
									new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent mIntent=new Intent();
											mIntent.setClass(getActivity(), ChargeInfoActivity.class);
											if(getActivity().getIntent().hasExtra("amountRule")){
												mIntent.putExtra("amountRule", getActivity().getIntent().getStringExtra("amountRule"));
												mIntent.putExtra("servicemoney", getActivity().getIntent().getStringExtra("servicemoney"));
											}else{
												mIntent.putExtra("amountRule",amountRule);
												mIntent.putExtra("servicemoney",servicemoney);
											}
											startActivity(mIntent);
											mDialog.dismiss();
										}
									});
							Config.isChargeing=false;
							Charg.setStart(false);
							iskeepon=false;
							isfrist=true;
							urt=null;
							charge_du.setText("--");
							charge_parvalue.setText("--");
							start.setText("0%\n");
							Charg.setStart(false);
							updata=0;
						}else if(Data.getInt("state")==1){
							//充电状态设定
							if(charge_stackname.getText().toString().trim()==null  || charge_stackname.getText().toString().trim().equals("")){
								charge_stackname.setText(Data.getString("sitename"));
								charge_pileidinfo.setText(Data.getString("pileName")+" 桩  "+PublicMethod.getGunid(Gun_num)+" 号枪 ");
							}
							charge_du.setText(Data.getString("energy"));
							charge_parvalue.setText(Data.getString("pay"));
							start.setText(Data.getString("soc")+"%\n");

							// The clock starts once per session from the server's elapsed seconds;
							// later polls only refresh the figures, never the clock.
							if(isfrist){
								iskeepon=true;
								isfrist=false;
								ChargeTime(Data.getString("time"));//充电计时
							}

							updata=0;
							start.setEnabled(true);
						}else if(Data.getInt("state")==3){
							Config.isChargeing=false;
							Charg.setStart(false);
							iskeepon=false;
							isfrist=true;
							urt=null;
							charge_du.setText("--");
							charge_parvalue.setText("--");
							start.setText("0%\n");
							Charg.setStart(false);
							updata=0;

							mDialog =new PublicView().TipDialog2(getActivity(), "充电停止", "充电已意外停止，请检查您的爱车与枪连接是否正常", 
									new  View.OnClickListener() { 
								@Override  
								public  void  onClick(View arg0) {  
									mDialog.dismiss();  
									// Calling onResume after the reset switches back to the idle
									// panel and, on tab 1, reopens the scanner.
									onResume();
									mDialog=null;
								}														 
							});

						}else if(Data.getInt("state")==2){
							Toast.makeText(context, "设备自检中，请等待...", Toast.LENGTH_LONG).show();
							Config.isReadyCharge=true;
							// Because updata is zeroed only by states 0, 1 and 3, twelve self-test
							// replies in a row end the session with a timeout dialog.
							if(updata>=12){
								mDialog =new PublicView().TipDialog1(getActivity(), "服务器连接超时", 
										new  View.OnClickListener() {                          	                 
											@Override  
											public  void  onClick(View arg0) {  
												mDialog.dismiss();  
												onResume();
												mDialog=null;
											}														 
										});

								Config.isChargeing=false;
								Charg.setStart(false);
								urt=null;
								iskeepon=false;
								isfrist=true;
								urt=null;
								charge_du.setText("--");
								charge_parvalue.setText("--");
								start.setText("0%\n");
								Charg.setStart(false);
								Config.isReadyCharge=false;
							}
						}
					}else{
						Config.isChargeing=false;
						Charg.setStart(false);
						iskeepon=false;
						isfrist=true;
						urt=null;
						charge_du.setText("--");
						charge_parvalue.setText("--");
						start.setText("0%\n");
						Charg.setStart(false);

						mDialog =new PublicView().TipDialog1(getActivity(), json.getString("message"), 
								new  View.OnClickListener() {                          	                 
									@Override  
									public  void  onClick(View arg0) {  
										mDialog.dismiss();  
										onResume();
										mDialog=null;
									}														 
								});
					}

				} catch (JSONException e) {
					// Unparsable replies are only logged; the screen keeps its last values and
					// polling continues.
					LogUtil.Log("i","Index2Fm","解析失败："+UpdateMsg);
				}
			}
			}
		}
	};

	/*充电计时，每秒刷新一次*/
	private void ChargeTime(final  String time){
		// Posts a runnable to a Handler on the calling main thread; it reposts itself every second
		// while iskeepon holds, adding its own counter i to the server's starting seconds. For
		// time "3725" the first tick shows 01:02:05 (1 h, 2 min, 5 s) and the next 01:02:06.
		new Handler().post(new Runnable() {
			int i=0;
			@Override
			public void run() {
				// A null or empty time ends the runnable without rescheduling, so the clock never
				// starts.
				if(time==null || time.equals("")){
					return;
				}
				long longtime=Long.valueOf(time) +(i++);
				long h,m,s;            //时，分，秒
				h=longtime/60/60;
				m=longtime/60-h*60;
				s=longtime-h*60*60-m*60;
				String time=(h<10?"0"+h:h) +":"+(m<10?"0"+m:m)+":"+(s<10?"0"+s:s);

				// Once charging ends the label shows --:--:--, and the loop stops at its next
				// check of iskeepon.
				if(Config.isChargeing){
					charge_time.setText(time);
				}else{
					charge_time.setText("--:--:--");
				}

				if(iskeepon){					
					new Handler().postDelayed(this, 1000);//1秒后再次执行
				}

			}

		});
	}


	/*充电参数*/
	JSONObject Data;
	//获取服务费信息
	String responseMsg="";	
	/**
	 * Fee rules and service charge from the last pileinfo.do reply, used for ChargeInfoActivity
	 * when the intent carries none.
	 */
	String amountRule="";
	String servicemoney="";
	/**
	 * Handles stop replies (what 0) and pile-info replies (what 4). The loading popup is closed
	 * first, and isStopSucss is set to mark that the request was answered.
	 */
	Handler PileInfoHandler=new Handler(){
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			if (!getActivity().isFinishing()) {
				if(mPopDialog !=null && mPopDialog.isShowing()){
					mPopDialog.cancel();
				}
				isStopSucss = true;
				int errcode;
				String message;
				try {
					responseMsg = (String) msg.obj;
					// Replies containing the literal "服务器" are treated as plain error text and
					// only toasted.
					if (responseMsg.contains("服务器")) {
						Toast.makeText(getActivity(), responseMsg, Toast.LENGTH_LONG)
								.show();
						return;
					} else {
						responseMsg = Des.decryptDES(responseMsg.replace("\"", "")
								.replace("\\", ""), Config.DesCode);
						LogUtil.Log("i", "HttpClient PileInfoHandler",
								responseMsg + "");

						json = new JSONObject(responseMsg);
						errcode = json.getInt("errcode");
						message = json.getString("message");
					}

				} catch (Exception e) {
					LogUtil.Log("i", "解析失败", responseMsg);
					return;
				}

				if (errcode == 200) {
					try {
						Data = null;
						{
							// Stop confirmed: resets the session fields and opens
							// ChargeInfoActivity, with the same preference for intent fee rules as
							// the poll handler.
							switch (msg.what) {
							case 0:
									Config.isChargeing = false;
									Charg.setStart(false);
									iskeepon = false;
									isfrist = true;
									urt = null;
									charge_du.setText("-- 度");
									charge_parvalue.setText("-- 元");
									Intent mIntent = new Intent();
									mIntent.setClass(getActivity(),
											ChargeInfoActivity.class);
									if (getActivity().getIntent().hasExtra(
											"amountRule")) {
										mIntent.putExtra("amountRule", getActivity()
												.getIntent().getStringExtra(
														"amountRule"));
										mIntent.putExtra("servicemoney",
												getActivity().getIntent()
														.getStringExtra(
																"servicemoney"));
									} else {
										mIntent.putExtra("amountRule", amountRule);
										mIntent.putExtra("servicemoney",
												servicemoney);
									}
									startActivity(mIntent);
								break;
							
							// Pile info: an empty sitename means the pile does not exist;
							// otherwise the pile label is rewritten with its number, gun and speed
							// ("慢" when deviceType is 1, else "快"), and the fee list and service
							// charge go into the dialog layout held in the field mView.
							case 4:
								JSONObject Data=json.getJSONObject("data");
								if(Data.getString("sitename")==null || Data.getString("sitename").equals("")){
									Toast.makeText(context, "电桩不存在", Toast.LENGTH_LONG).show();
								}else{
									charge_pileidinfo.setText(Data.getString("pile_number")+" 桩  "+PublicMethod.getGunid(Gun_num)+" 号枪 ("
											+(Data.getString("deviceType").equals("1")?"慢":"快")+")");
					
									try {
										amountRule=Data.getString("amountRule");
										servicemoney=Data.getString("servicemoney");
										JSONArray amountRules = new JSONArray(amountRule);
										ListView list=((ListView)mView.findViewById(R.id.listview));
										list.setAdapter(new AmountRuleItemAdapter(getActivity(), amountRules));
										((TextView)mView.findViewById(R.id.servicemoney)).setText(servicemoney);
									
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							default:
								break;
							}
						}
					}catch(JSONException e){
						
					}
				} else {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
					// Only what 1 gets a dialog on failure; other failed requests get just the
					// toast.
					if (msg.what == 1) {
						mDialog = new PublicView().TipDialog1(getActivity(), message,
								new View.OnClickListener() { // 取消

									@Override
									public void onClick(View arg0) {
										mDialog.dismiss();
										onResume();
										mDialog = null;
									}
								});
					}
				}
				super.handleMessage(msg);
			}
		}
		
	};
	//请求服务器 
		Map<String, Object> requestMap;
		// 停止充电
		
		class stopChargeThread implements Runnable{
			/**
			 * Runs on a worker thread: builds the stop request from the shared ids, blocks on it
			 * and posts the raw reply as what 0. isStopSucss is cleared here and set again when
			 * PileInfoHandler receives any reply.
			 */
			String responseMsg;
			public void run() {
				String url;
				url=Config.URL+"stopchanging.do";
				
				isStopSucss=false;
				
				requestMap = new HashMap<String, Object>();
				requestMap.put("clearid", Config.CLEARID);
				requestMap.put("userid", Config.UserId);
				requestMap.put("pileid", PileId);
				requestMap.put("gun_num", Gun_num);
				
				String ResponseStr =HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap,getActivity()),getActivity());
				if(PileInfoHandler !=null){
					Message msg=PileInfoHandler.obtainMessage(); 
					msg.what = 0;
					msg.obj= ResponseStr;
					PileInfoHandler.sendMessage(msg);
				}
			}
		}
		//电桩基本信息
		class PileInfoThread implements Runnable{
			/**
			 * Runs on a worker thread: fetches pile info for PileId and posts the raw reply as
			 * what 4, or drops it when the handler has been cleared.
			 */
			String responseMsg;

			public void run() {

				String url;
				url=Config.URL+"pileinfo.do"; 

				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("pileid", PileId);
				requestMap.put("userid", Config.UserId);
				
				String ResponseStr =HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap,getActivity()),getActivity());
				if(PileInfoHandler !=null){
					Message msg=PileInfoHandler.obtainMessage();
					msg.obj= ResponseStr;
					msg.what =4;					
					PileInfoHandler.sendMessage(msg); 
				}
			}
		}
	 
	 
	 
	 //生成费用Dialog
	    public void BarchDialog(){
			// Builds the fee dialog into the field mView. Non-empty fee rules from the intent are
			// shown at once; otherwise, with a known PileId, a loading popup appears and
			// PileInfoThread fills the same view later; with neither, the list stays empty.
			mView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.branch_view, null);
			BarchDialog=new Dialog(getActivity(),R.style.mydialog);
			
			if(getActivity().getIntent().hasExtra("amountRule") && !getActivity().getIntent().getStringExtra("amountRule").equals("")){
			try {
				JSONArray amountRules = new JSONArray(getActivity().getIntent().getStringExtra("amountRule"));
				ListView list=((ListView)mView.findViewById(R.id.listview));
				list.setAdapter(new AmountRuleItemAdapter(getActivity(), amountRules));
				((TextView)mView.findViewById(R.id.servicemoney)).setText(getActivity().getIntent().getStringExtra("servicemoney"));
			} catch (JSONException e) {
				// A malformed rule string is only logged, leaving the list empty.
				LogUtil.Log("e", "价格", getActivity().getIntent().getStringExtra("amountRule"));
			}
			}else{
				if(PileId !=null && !PileId.equals("")){
					mPopDialog.show("");
					PileInfoThread pt = new PileInfoThread();
					new Thread(pt).start();
				}
			}
			mView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(BarchDialog.isShowing()){
						BarchDialog.dismiss();
					}
				}
			});
			BarchDialog.setContentView(mView);
			BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
		}
		
	 //生成TipDialog
	    public void TipDialog(){
	    	// The confirmation dialog is built once and reused. Confirming shows the busy popup,
	    	// starts stopChargeThread and closes the dialog; cancelling only closes it.
	    	if(TipDialog !=null){
	    		TipDialog.show();
	    	  }else{
	    		View mView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.tip_dialog_view, null);
	    		
	    		TipDialog=new Dialog(getActivity(),R.style.mydialog);
	    		((TextView)mView.findViewById(R.id.msg)).setText("您确定要结束充电吗？");
	    		mView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override	
	    			public void onClick(View arg0) {
	    				mPopDialog.show("正在停止充电，勿重复点击！");
						stopChargeThread start = new stopChargeThread();
						new Thread(start).start(); TipDialog.dismiss();	
	    			}
	    		});
	    		mView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View arg0) {
	    				TipDialog.dismiss();
	    			}
	    		});
	    		TipDialog.setContentView(mView);
	    		TipDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
	    		TipDialog.show();
	    	}
		}
	
}
