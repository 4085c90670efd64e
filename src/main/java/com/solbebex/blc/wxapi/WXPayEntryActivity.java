/*
 * Shows the user's balance and starts a recharge through WeChat Pay or Alipay. Tapping the charge
 * button checks the amount with CheckNum, then Serverpay posts userid and totalFee on a worker
 * thread and hands the raw reply to PayHandler on the main thread. PayHandler decrypts the reply
 * and either fills req and sends it through api, or runs PayTask and gets its result back as a
 * what==1 message. WeChat results return through onNewIntent and handleIntent into onResp. The
 * balance is refreshed by UserInfoThread and UserInfoHandler on every resume and after each
 * successful payment; the field rechargeValue is shared between the checkbox listener, the charge
 * button and the worker thread.
 */
package com.solbebex.blc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalbedor.blc.alipay.PayResult;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the six preset-amount boxes, and as the IWXAPIEventHandler that
 * api.handleIntent calls back with payment results.
 */
public class WXPayEntryActivity extends Activity implements OnCheckedChangeListener,IWXAPIEventHandler {
	
	RelativeLayout RL1,RL2;
	EditText RechargeValue;
	TextView MyAccoutValue,MyRechargeValue;
	CheckBox cb1,cb2,cb3,cb4,cb5,cb6;
	RadioButton rb1,rb2,rb3;
	PopDialog mPopDialog;	
	/**
	 * Holds the amount sent as totalFee. The default "10" matches the first preset.
	 * onCheckedChanged sets it to a preset or to "", and the charge button overwrites it from
	 * MyRechargeValue.
	 */
	String rechargeValue="10";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myaccoutview);		
		// api must be created here because onNewIntent and PayHandler use it without a null check.
		api = WXAPIFactory.createWXAPI(this, Config.APP_ID);		
		mPopDialog=new PopDialog(WXPayEntryActivity.this);
		
		Button Back=(Button) findViewById(R.id.myaccout_back);
		Back.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		cb1=(CheckBox)findViewById(R.id.RadioButton1);
		cb2=(CheckBox)findViewById(R.id.RadioButton2);
		cb3=(CheckBox)findViewById(R.id.RadioButton3);
		cb4=(CheckBox)findViewById(R.id.RadioButton4);
		cb5=(CheckBox)findViewById(R.id.RadioButton5);
		cb6=(CheckBox)findViewById(R.id.RadioButton6);
		
		cb1.setOnCheckedChangeListener(this);
		cb2.setOnCheckedChangeListener(this);
		cb3.setOnCheckedChangeListener(this);
		cb4.setOnCheckedChangeListener(this);
		cb5.setOnCheckedChangeListener(this);
		cb6.setOnCheckedChangeListener(this);
		
		RechargeValue=(EditText)findViewById(R.id.RechargeValue);
		// Focusing the custom-amount field unchecks the presets. Only the box that was checked
		// changes state, so only it fires onCheckedChanged with false, which empties rechargeValue
		// and the displayed amount.
		RechargeValue.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					cb1.setChecked(false);
					cb2.setChecked(false);
					cb3.setChecked(false);
					cb4.setChecked(false);
					cb5.setChecked(false);
					cb6.setChecked(false);
				}
			}
		});
		
		// Mirrors the typed text into MyRechargeValue, which is the value the charge button reads.
		// MyRechargeValue is looked up further down, but this listener only runs on later input,
		// by which point the field is set.
		RechargeValue.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				MyRechargeValue.setText(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
		MyAccoutValue=(TextView)findViewById(R.id.MyAccoutValue);
		// Shows the cached balance at once, before the network refresh started in onResume
		// returns.
		if(!Config.UserAccout.equals("")){
			MyAccoutValue.setText("￥ "+Config.UserAccout);
		}
		
		MyRechargeValue=(TextView)findViewById(R.id.MyRechargeValue);
		RL1=(RelativeLayout)findViewById(R.id.RelativeLayout1);
		RL2=(RelativeLayout)findViewById(R.id.RelativeLayout2);
		
		// Tapping a row selects its payment method. rb1 and rb2 are assigned below, before any
		// click can happen.
		RL1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb1.setChecked(true);
			}
		});
		RL2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb2.setChecked(true);
			}
		});
		
		rb1=(RadioButton)findViewById(R.id.radioButton1);
		rb2=(RadioButton)findViewById(R.id.radioButton2);
		// The two method buttons are kept exclusive by hand. rb1 checked selects weChatPay.do in
		// Serverpay and the WeChat branch in PayHandler; otherwise Alipay is used.
		rb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					rb2.setChecked(false);
			}
		});
		rb2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					rb1.setChecked(false);
			}
		});
		
		Button ChargeBtn=(Button)findViewById(R.id.chargebtn);
		ChargeBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reads the displayed amount rather than rechargeValue, so preset and typed
				// amounts go through the same check.
				rechargeValue=MyRechargeValue.getText().toString().trim();
				if(!CheckNum(rechargeValue)){
					Toast.makeText(WXPayEntryActivity.this, "请正确填写充值金额", Toast.LENGTH_SHORT).show();
				}else{
					Serverpay();
				}
			}
		});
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
		// Runs on every resume, so the balance is also reloaded when the user comes back from a
		// payment app.
		UserInfoThread rt=new UserInfoThread();
		new Thread(rt).start();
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
	/**
	 * Accepts only positive numbers with at most two decimals. For example, "12.5" passes,
	 * "12.345" fails on three decimals, "0" fails, and "abc" throws inside Float.valueOf and
	 * fails. For "30", MyRechargeValue shows "30.0", but rechargeValue still holds "30", so the
	 * server gets the string as read.
	 */
	private Boolean CheckNum(String value){
		Boolean res=true;
		try {
			float mvalue=Float.valueOf(value);			
			if(mvalue<=0){
				res=false;
			}else{
				if(value.contains(".")){
					String subStr=value.substring(value.indexOf(".")+1, value.length());
					if(subStr.length()<=2){
						RechargeValue.setText(""+mvalue);
						res=true;
					}else{
						res=false;
					}
				}else{
					MyRechargeValue.setText(""+mvalue);
					res=true;
				}
			}
		} catch (Exception e) {
			Log.i("tab", "false");
			res=false;
		}
		return res;
	}
	
	public void Serverpay(){
		// The dialog stays up until PayHandler hits an error, Alipay is launched, or onResp
		// arrives.
		mPopDialog.show("正在调起支付");
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				String url;
				// rb1 is read here on the worker thread, at the moment the request is built.
				if(rb1.isChecked()){
					 url=Config.URL+"weChatPay.do";
				}else{
					 url=Config.URL+"wapAliPay.do";
				}
				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("userid", Config.UserId);
				requestMap.put("totalFee", rechargeValue);		
				String ResponseStr = HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, WXPayEntryActivity.this), WXPayEntryActivity.this);
				// msg.what keeps its default 0, so PayHandler treats this as a server order reply;
				// what==1 is reserved for the Alipay SDK result.
				Message msg = PayHandler.obtainMessage();
				msg.obj = ResponseStr;
				PayHandler.sendMessage(msg);
			}
		};
		
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Checking one preset unchecks the others. The one that changes state re-enters this method
	 * with false and sets rechargeValue to "". The preset is assigned after those unchecks, so it
	 * wins. Unchecking the only checked box leaves rechargeValue and the display empty, and
	 * CheckNum then rejects the charge.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			switch (buttonView.getId()) {
			case R.id.RadioButton1:
				cb2.setChecked(false);
				cb3.setChecked(false);
				cb4.setChecked(false);
				cb5.setChecked(false);
				cb6.setChecked(false);
				rechargeValue="10";
				break;
			case R.id.RadioButton2:
				cb1.setChecked(false);
				cb3.setChecked(false);
				cb4.setChecked(false);
				cb5.setChecked(false);
				cb6.setChecked(false);
				rechargeValue="30";
				break;
			case R.id.RadioButton3:
				cb1.setChecked(false);
				cb2.setChecked(false);			
				cb4.setChecked(false);
				cb5.setChecked(false);
				cb6.setChecked(false);
				rechargeValue="50";
				break;
			case R.id.RadioButton4:
				cb1.setChecked(false);
				cb2.setChecked(false);
				cb3.setChecked(false);			
				cb5.setChecked(false);
				cb6.setChecked(false);
				rechargeValue="100";
				break;
			case R.id.RadioButton5:
				cb1.setChecked(false);
				cb2.setChecked(false);
				cb3.setChecked(false);
				cb4.setChecked(false);			
				cb6.setChecked(false);
				rechargeValue="200";
				break;
			case R.id.RadioButton6:
				cb1.setChecked(false);
				cb2.setChecked(false);
				cb3.setChecked(false);			
				cb4.setChecked(false);
				cb5.setChecked(false);
				rechargeValue="300";
				break;		
			default:
				break;
			}
		}else{
			rechargeValue="";
		}		
		// setText("") fires the TextWatcher, which empties MyRechargeValue. That is why
		// MyRechargeValue is written after this line, not before.
		RechargeValue.clearFocus();
		RechargeValue.setText("");
		MyRechargeValue.setText(rechargeValue);
	}
	
	
	/**
	 * Fetches user info from userinfo.do off the main thread and passes the raw reply string to
	 * UserInfoHandler.
	 */
	class UserInfoThread implements Runnable{
		String responseMsg;
		@Override
		public void run() {
			String url=Config.URL+"userinfo.do";		
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);			
			String ResponseStr = HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, WXPayEntryActivity.this), WXPayEntryActivity.this);
			Message msg = UserInfoHandler.obtainMessage();
			msg.obj = ResponseStr;
			UserInfoHandler.sendMessage(msg);
		}		
	}
	
	/**
	 * Created as a field initializer, so it runs on the main thread. Replies are ignored once the
	 * activity is finishing.
	 */
	Handler UserInfoHandler = new Handler() {
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()){
				String  responseMsg=(String)msg.obj;
				int errcode=0;
				String message="";
				Log.i("返回数据", "解密前："+(String)msg.obj );
				// Replies containing this marker are shown as plain error text, without trying to
				// decrypt them.
				if(responseMsg.contains("服务器")){
					Toast.makeText(WXPayEntryActivity.this, responseMsg, Toast.LENGTH_LONG).show();
				}else{
					try {
						responseMsg = (String)msg.obj;
						// Quotes and backslashes are stripped before DES decryption with
						// Config.DesCode; any decryption or JSON failure falls into the catch
						// below.
						responseMsg=Des.decryptDES(responseMsg.replace("\"", "").replace("\\",""), Config.DesCode);
						Log.i("返回数据", "解密后："+responseMsg);
						json = new JSONObject(responseMsg);
						errcode=json.getInt("errcode");
						errcode=json.getInt("errcode");
						message=json.getString("message");
					} catch (Exception e) {
						Toast.makeText(WXPayEntryActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
						return;
					}				
					if(errcode==200){
						try {
							JSONObject Data = json.getJSONObject("data");
							Log.i("userinfo",Data.toString());
							if(Data.length() == 0){
								Toast.makeText(WXPayEntryActivity.this, "服务器返回数据错误！", Toast.LENGTH_SHORT).show();
							}else{
								// The balance is rounded half-up to two places, so "12.345"
								// becomes 12.35. It is stored in Config.UserAccout so onCreate can
								// show it on the next visit.
								BigDecimal bd = new BigDecimal(Data.getString("balance")).setScale(2, BigDecimal.ROUND_HALF_UP);
								Config.UserAccout = bd+"";
								MyAccoutValue.setText("￥ "+Config.UserAccout);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(WXPayEntryActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
						}				
					}else{
						Toast.makeText(WXPayEntryActivity.this, message, Toast.LENGTH_LONG).show();
					}
					super.handleMessage(msg);
				}
			}
		}
	};
		
	
	
	/*--------------------------------支付宝支付START------------------------------------------------*/
	
	String payInfo;
	
	Handler PayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what==1 carries the Alipay SDK result string; any other value is the server's reply
			// to the order request.
			switch (msg.what) {
			case 1:
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// Status "9000" counts as success and reloads the balance, "8000" means the result
				// is still pending, "6001" means the user cancelled, and any other status is shown
				// with its code.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					UserInfoThread rt=new UserInfoThread();
					new Thread(rt).start();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(WXPayEntryActivity.this,"支付结果确认中,您可以稍后查看充值记录或者联系客服人员", Toast.LENGTH_SHORT).show();
					} else  if (TextUtils.equals(resultStatus, "6001")) {
						Toast.makeText(WXPayEntryActivity.this, "取消支付", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(WXPayEntryActivity.this, "支付失败："+resultStatus, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				String responseMsg=(String)msg.obj;
				try {
					// Decryption follows the same rules as UserInfoHandler. Plain replies
					// containing the network or failure markers are shown as they are.
					responseMsg=responseMsg.contains("服务器")?responseMsg:Des.decryptDES(responseMsg.replace("\"", "").replace("\\",""), Config.DesCode);
					Log.i("返回数据", "解密后:"+responseMsg);
					if(responseMsg.contains("请检查网络") || responseMsg.contains("失败")){
						mPopDialog.cancel();
						Toast.makeText(WXPayEntryActivity.this, responseMsg, Toast.LENGTH_LONG).show();
					}else{
					JSONObject json = new JSONObject(responseMsg);	
						// A non-200 errcode closes the dialog and shows the server's message.
						if(json!=null && !json.getString("errcode").equals("200")){
							mPopDialog.cancel();
							Toast.makeText(WXPayEntryActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
						}else{
							if(json.has("data")){
								// The method is chosen from rb1's state when the reply arrives.
								if(rb1.isChecked()){
									/*如果是微信支付------------------------------------------*/
									JSONObject datajson = json.getJSONObject("data");
									// req is filled from the server's data, and packageValue is
									// fixed. The dialog stays open here; onResp closes it.
									req.appId = datajson.getString("appId");
									req.partnerId = datajson.getString("mchId");
									req.prepayId = datajson.getString("pre_pay_id");
									req.nonceStr = datajson.getString("nonceStr");
									req.timeStamp = datajson.getString("timestamp");
									req.packageValue = "Sign=WXPay";
									req.sign = datajson.getString("sign");
									req.extData = "";
									// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
									new Thread(new Runnable() {
										@Override
										public void run() {
											// registerApp and sendReq run off the main thread; the
											// result comes back later through onNewIntent and
											// onResp.
											api.registerApp(req.appId);
											api.sendReq(req);
										}
									}).start();
								}else{
									/*如果是支付宝支付------------------------------------------*/
									mPopDialog.cancel();
									// The dialog is closed before Alipay starts. PayTask.pay
									// blocks until the user finishes, so it runs on its own thread
									// and posts its result back with what=1.
									JSONObject Data = json.getJSONObject("data");
									payInfo=Data.getString("sdkParam");									
									new Thread(new Runnable() {
										@Override
										public void run() {
											//调用支付接口
											PayTask alipay = new PayTask(WXPayEntryActivity.this);
											String result = alipay.pay(payInfo);											
											Message msg = new Message();
											msg.what = 1;
											msg.obj = result;
											PayHandler.sendMessage(msg);
										}
									}).start();
								}
							}else{
								// If retmsg is missing too, getString throws a JSONException,
								// which is handled by the catch below.
								Log.e("返回数据","错误:"+json.getString("retmsg"));
								mPopDialog.cancel();
								Toast.makeText(WXPayEntryActivity.this, "返回错误"+json.getString("retmsg"),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					// A JSONException (a bad body or a missing key) and any other exception, such
					// as a decryption error, lead to different toasts; both close the dialog.
					Log.e("返回数据", "服务器请求错误:" + responseMsg);
					mPopDialog.cancel();
					Toast.makeText(WXPayEntryActivity.this, "服务器请求错误",
							Toast.LENGTH_SHORT).show();
				}catch(Exception e) {
					Log.e("返回数据", "数据解析错误:" + responseMsg);
					mPopDialog.cancel();
					Toast.makeText(WXPayEntryActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}			
		};
	};
	
	/*--------------------------------支付宝支付END------------------------------------------------*/
	
	
	
	
	
	/*--------------------------------微信支付START------------------------------------------------*/
	
	PayReq req=new PayReq();
	/**
	 * Shared by PayHandler's worker thread and onNewIntent.
	 */
	IWXAPI api;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest result intent; handleIntent parses
		// that intent and calls onResp or onReq on this activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq arg0) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("返回数据", "onPayFinish, errCode = " + resp.errCode);
		if(resp.getType()==5){ // 对应PayReq请求类型,支付回调
			mPopDialog.cancel();
			// errCode 0 reloads the balance, -1 and -2 show their toasts, and any other code only
			// closes the dialog.
			if(resp.errCode==0){
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				UserInfoThread rt=new UserInfoThread();
				new Thread(rt).start();
			}else if(resp.errCode==-1){
				Toast.makeText(WXPayEntryActivity.this, "订单错误", Toast.LENGTH_SHORT).show();
			}else if(resp.errCode == -2){
				//用户取消
				Toast.makeText(WXPayEntryActivity.this, "取消支付", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/*--------------------------------微信支付END------------------------------------------------*/
}
