/*
 * Shows the login form, prefilled from the AppConfig preferences, and routes its buttons by their
 * integer view tags. A login click checks both fields, hashes a newly typed password, shows a
 * progress dialog and starts LoginThread on a background thread. That thread posts the raw server
 * reply to LoginHandler on the main thread. The handler decrypts and parses the reply, and on
 * success saves the username, password hash and token, fills the static Config login fields and
 * opens MainActivity.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.MD5;
import com.jalbedor.blc.util.PublicMethod;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/* 返回、登陆、注册、忘记密码 */
	private Button BackBt, LoginBt, RegisterBt, ForgetPwdBt;
	/* 用户名、密码 */
	private EditText UserNameEt, PwdEt;
	/* 用户名、密码 */
	private String username, password;
	/* "记住密码" */
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by isRemembered and the success path of LoginHandler; each reassigns it from
	 * sharedPreferences.edit() before writing.
	 */
	private SharedPreferences.Editor editor;
	private PopDialog mPopDialog;
	String Tag="LoginActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.loginview);
		// Shown before the request starts and cancelled first thing in LoginHandler, whatever the
		// reply is.
		mPopDialog=new PopDialog(this);
		/* 初始化界面控件 */
		UserNameEt = (EditText) findViewById(R.id.user_et);
		PwdEt = (EditText) findViewById(R.id.pwd_et);
		BackBt =  (Button) findViewById(R.id.login_back);
		LoginBt= (Button) findViewById(R.id.login_bt);
		RegisterBt = (Button) findViewById(R.id.register_bt);
		ForgetPwdBt = (Button) findViewById(R.id.forgetbtn);
		
		/* 设置控件Tag所代表的值与按钮的功能一致 */
		BackBt.setTag(0);
		LoginBt.setTag(1);
		RegisterBt.setTag(2);
		ForgetPwdBt.setTag(3);
		
		/* 设置按钮的监听器 */
		BackBt.setOnClickListener(this);
		LoginBt.setOnClickListener(this);
		RegisterBt.setOnClickListener(this);
		ForgetPwdBt.setOnClickListener(this);
		
		/* 获取本地保存的"自动登陆"数据 */
		sharedPreferences = getSharedPreferences(Config.TAG+"AppConfig", MODE_PRIVATE);
		/* 对用户名和密码EditText赋值 */
		UserNameEt.setText(sharedPreferences.getString("username", ""));
		PwdEt.setText(sharedPreferences.getString("password", ""));
	}
	/**
	 * 按钮点击监听接口
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View Btn) {		
		// The tag is cast to Integer, so every view registered here must carry an int tag;
		// onCreate sets 0 to 3.
		switch ((Integer) Btn.getTag()) {
		case 0:/* 返回按钮 */
			LoginActivity.this.finish();
			break;
		case 1:/* 登陆按钮 */
			/*获取用户输入的用户名和密码*/
			username= UserNameEt.getText().toString();
			password= PwdEt.getText().toString();			
			/*非空验证并显示对应错误信息*/
			if(username.isEmpty()||password.isEmpty()){
				validateAccount(username,password);
				return;
			}
			/* 本地只记住密码的MD5：记住的密码原样发送，输入的密码先取MD5 */
			password = password.equals(sharedPreferences.getString("password", "")) ? password : MD5.encryption(password);
			mPopDialog.show(getString(R.string.logining));
			// LoginThread reads this activity's username and password fields, so both must be set
			// before the thread starts.
			LoginThread m = new LoginThread(); 
			new Thread(m).start();
			break;
		case 2:/* 注册按钮 */ 	
			Intent intent1 = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(intent1);
			// Finishing after starting the next screen removes this one from the back stack.
			LoginActivity.this.finish();
			break;
		case 3:/* 忘记密码按钮 */
			Intent intent2 = new Intent(LoginActivity.this,
					ForgetPwdActivity.class);
			startActivity(intent2);
			LoginActivity.this.finish();
			break;
		case 4:/* 协议按钮 */
			Intent intent3 = new Intent(LoginActivity.this,
					UserAgreementAcivity.class);
			startActivity(intent3);
			LoginActivity.this.finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 登陆成功后调用此函数，记住密码
	 */

	private void isRemembered() {
		// Normally already set in onCreate; the null check reopens the same AppConfig file
		// otherwise.
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences(Config.TAG+"AppConfig", MODE_PRIVATE);
		}
		editor = sharedPreferences.edit();
		editor.putString("username", UserNameEt.getText().toString());
		// Saves the password field as it was sent, so the stored entry is the MD5 form that the
		// equality check in onClick compares against.
		editor.putString("password", password);
		editor.putBoolean("auto_logon", true);
		// commit writes synchronously, so the values are stored before MainActivity is started.
		editor.commit();
	}
	/**
	 * 登录时验证输入的用户名和密码是否有效
	 */
	private void validateAccount(String account, String password) {
		if(account.equals("") || account == null){
			Toast.makeText(LoginActivity.this, getText(R.string.name_is_not_null), Toast.LENGTH_SHORT).show();
		} else if(password.equals("") || password == null){
			Toast.makeText(LoginActivity.this, getText(R.string.pwd_is_not_null), Toast.LENGTH_SHORT).show();
		}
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
	class LoginThread implements Runnable {

		@Override
		public void run() {	
			// Runs off the main thread because HttpClient.RequestServer returns only once the
			// reply string is available; clearid is whatever AppConfig holds, or empty if it was
			// never saved.
			String Url=Config.URL+"login.do"; 
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("loginName", username);
			requestMap.put("password",password);
			requestMap.put("clearid",sharedPreferences.getString("clearid", ""));
		    String loginValidate = HttpClient.RequestServer(Url, PublicMethod.getMapParams(requestMap));
		    // The reply is handed to LoginHandler because toasts and activity starts must run on
		    // the main thread.
		    Message msg = LoginHandler.obtainMessage();
	        msg.obj = loginValidate;
	        LoginHandler.sendMessage(msg);
		}
		
	}
	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and
	 * handleMessage runs there.
	 */
	Handler LoginHandler = new Handler() {
		/**
		 * 处理信息
		 * @param msg 传过来的参数
		 */
		@Override
		public void handleMessage(Message msg) {
			if(mPopDialog!=null&&mPopDialog.isShowing()){
				mPopDialog.cancel();
			}
			String responseMsg = (String) msg.obj;
			// A reply that arrives while the activity is finishing is dropped, after the dialog
			// has already been cancelled.
			if (LoginActivity.this.isFinishing()) {
				return;
			} else if (responseMsg.contains("服务器")) {
				LogUtil.Log("e", Tag, "网络问题：" + responseMsg);
				Toast.makeText(LoginActivity.this, responseMsg, Toast.LENGTH_LONG).show();
			} else {
				try {
					// Every double quote and backslash is stripped from the raw body before DES
					// decryption with Config.DesCode; if decryption fails, handling ends with a
					// toast.
					responseMsg = Des.decryptDES(responseMsg.replace("\"", "").replace("\\", ""), Config.DesCode);
					LogUtil.Log("i", "返回数据", responseMsg);
				} catch (Exception e) {
					LogUtil.Log("e", Tag, "数据解析错误:" + responseMsg);
					Toast.makeText(LoginActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
					return;
				}			
				try {
					JSONObject json = new JSONObject(responseMsg);
					if (json != null) {
						// Any errcode other than the string 200 shows the server's message and
						// leaves the user on this screen.
						if (!json.getString("errcode").equals("200")) {
							Toast.makeText(LoginActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
							return;
						}
					} 
					if (json!=null&&json.has("data")) {
						/* "记住密码" */
						isRemembered();
						JSONObject Datajb;
						try {
							Datajb = new JSONObject(json.getString("data"));
							editor = sharedPreferences.edit();
							editor.putString("token",Datajb.getString("token"));
							editor.commit();
							Config.loginName=Datajb.getString("username");
							Config.UserId=Datajb.getString("userid");
							// Example: a balance of 12.345 becomes 12.35 and 5 becomes 5.00, since
							// setScale rounds half up to two places before the text goes into
							// Config.UserAccout.
							BigDecimal bd=new BigDecimal(Datajb.getString("balance"));
							bd=bd.setScale(2,BigDecimal.ROUND_HALF_UP);
							Config.UserAccout=""+bd;
							Config.isLogin = true;
							Intent intent=new Intent(LoginActivity.this, MainActivity.class);
							// Only when isChargeing is 1 is the whole data object passed as the
							// Chargeing extra, which MainActivity.onResume reads to restore the
							// charging session.
							if(Datajb.has("isChargeing")&&Datajb.getInt("isChargeing")==1){
								intent.putExtra("Chargeing", Datajb.toString());
							}
							// CLEAR_TOP removes any activities above an existing MainActivity in
							// the task before delivering this intent.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
							startActivity(intent);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				
					}
				} catch (JSONException e) {
					LogUtil.Log("e",Tag,"数据解析错误："+responseMsg);
					Toast.makeText(LoginActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		}

	};
}
