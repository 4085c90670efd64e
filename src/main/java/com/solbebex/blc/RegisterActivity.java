/*
 * Registers a phone-number account in two server round trips, each on its own worker thread:
 * getcodeThread asks for an SMS code (message what 0), and RegisterThread submits phone, password
 * and code (what 1). The buttons carry tags 0 and 1 so that one onClick can route them, and
 * RegisterHandler uses msg.what in the same way to tell the two replies apart. Every reply is
 * DES-decrypted with Config.DesCode and then checked for errcode "200". The code button stays
 * disabled while a request is pending and, after a successful send, during the two-minute MyCount
 * countdown, which onDestroy cancels.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.CheckUtil;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.MD5;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnClickListener {
	private EditText PhoneEt; // 电话号码
	private EditText PwdEt;// 密码
	private EditText CodeEt; // 验证码
	private PopDialog popDialog;
	Button RegisterBtn; // 注册按钮
	Button GetCodeBtn; // 验证码按钮
	/**
	 * Created only after a code has been sent successfully and null until then, which is why
	 * onDestroy checks it before cancelling.
	 */
	MyCount Count; // 验证码倒计时
	private JSONObject json = null;
	String Tag = "RegisterActivity";

	Handler RegisterHandler = new Handler() { // 注册handler

		@Override
		public void handleMessage(Message msg) {
			// 如果正在请求
			if (popDialog != null && popDialog.isShowing()) {
				// This closes the progress dialog shown in onClick, whether the reply is a success
				// or a failure.
				popDialog.cancel();
			}
			String responseMsg = (String) msg.obj;
			if (msg.what == 0) { // 获取验证码的应答，成功时下面再禁用并倒计时
				// The button is enabled again before the isFinishing check, so every code reply
				// frees it; the success branch below disables it again.
				GetCodeBtn.setEnabled(true);
			}
			if (!isFinishing()) {
				// A reply containing this text is logged and shown as it is, without decryption.
				if (responseMsg.contains("服务器")) {
					LogUtil.Log("e", Tag, "网络问题：" + responseMsg);
					Toast.makeText(RegisterActivity.this, responseMsg, Toast.LENGTH_LONG).show();
				} else {
					try {
						// 服务器返回的数据是加密过了的，要进行解密
						responseMsg = Des
								.decryptDES(responseMsg.replace("\"", "")
										.replace("\\", ""), Config.DesCode);
						LogUtil.Log("i", "返回数据", responseMsg);
					} catch (Exception e) {
						LogUtil.Log("e", Tag, "数据解析错误:" + responseMsg);
						Toast.makeText(RegisterActivity.this, "数据解析错误", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Each case parses the decrypted JSON on its own. A JSON error there shows a
					// toast but, unlike an errcode failure, still reaches super.handleMessage.
					switch (msg.what) {
					case 0: // 获取验证码
						try {
							JSONObject json = new JSONObject(responseMsg);

							// Any errcode other than "200" shows the server's message and leaves
							// the button enabled for another try.
							if (json != null
									&& !json.getString("errcode")
											.equals("200")) {

								GetCodeBtn.setEnabled(true);

								Toast.makeText(
										RegisterActivity.this,
										json.getString("message"),
										Toast.LENGTH_LONG).show();
								return;
							} else {

								Toast.makeText(RegisterActivity.this,
										R.string.sms_is_ok, Toast.LENGTH_SHORT)
										.show();
								GetCodeBtn.setEnabled(false);
								// 倒计时类 两分钟倒计时
								Count = new MyCount(120000, 1000);
								Count.start();

							}
						} catch (JSONException e) {

							e.printStackTrace();
							Toast.makeText(RegisterActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
						}

						break;
					case 1: // 注册
						try {
							JSONObject json = new JSONObject(responseMsg);

							if (json != null
									&& !json.getString("errcode")
											.equals("200")) {
								Toast.makeText(RegisterActivity.this,
										json.getString("message"),
										Toast.LENGTH_LONG).show();

								return;
							} else {
								// On success the user is asked whether to log in now; confirming
								// opens LoginActivity and closes this screen.
								PublicView pv = new PublicView();
								pv.TipDialog(RegisterActivity.this,
										"注册成功！\n是否马上登陆？", new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												Intent intent = new Intent();
												intent.setClass(
														RegisterActivity.this,
														LoginActivity.class);
												RegisterActivity.this
														.startActivity(intent);
												RegisterActivity.this.finish();
											}
										});
								Toast.makeText(RegisterActivity.this,
										R.string.register_success,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e1) {

							e1.printStackTrace();
							Toast.makeText(RegisterActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
						}

						break;

					}
					super.handleMessage(msg);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, which is the last point at which
		// a window feature can be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registerview);

		popDialog = new PopDialog(this); // 进度条

		PhoneEt = (EditText) findViewById(R.id.phone); // 初始化电话号码输入框
		CodeEt = (EditText) findViewById(R.id.code); // 初始化验证码输入框
		PwdEt = (EditText) findViewById(R.id.pwd); // 初始化密码输入框
		RegisterBtn = (Button) findViewById(R.id.register); // 初始化注册按钮
		RegisterBtn.setOnClickListener(this);
		GetCodeBtn = (Button) findViewById(R.id.getcode); // 初始化验证码按钮
		// These tags drive the switch in onClick: 0 requests a code and 1 submits the
		// registration.
		GetCodeBtn.setTag(0);
		RegisterBtn.setTag(1);
		GetCodeBtn.setOnClickListener(this);
		Button Back = (Button) findViewById(R.id.register_back);
		Back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button UserAgreementBtn = (Button) findViewById(R.id.useragreementbtn);
		UserAgreementBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						UserAgreementAcivity.class);
				RegisterActivity.this.startActivity(intent);

			}
		});

	}

	@Override
	public void onClick(View v) {

		// Only views that carry an Integer tag may use this listener; the back and user agreement
		// buttons have their own listeners.
		int Tag = (Integer) v.getTag();
		switch (Tag) {

		case 0: // 获取验证码
			// 如果电话格式正确
			if (CheckPhone(PhoneEt.getText().toString())) {
				// The button is disabled before the request so that repeated taps cannot start
				// several code requests at once.
				GetCodeBtn.setEnabled(false);

				popDialog.show(getText(R.string.smsing).toString());
				getcodeThread tt = new getcodeThread();
				new Thread(tt).start();
			}

			break;
		case 1: // 注册
			// 如果电话格式是正确的 密码格式也是正确的 验证码格式也是正确的
			if (CheckPhone(PhoneEt.getText().toString())
					&& CheckPwd(PwdEt.getText().toString())
					&& CheckCode(CodeEt.getText().toString())) {

				popDialog.show(getText(R.string.registering).toString());
				RegisterThread rt = new RegisterThread();
				new Thread(rt).start();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from writing to the button after the activity is
		// destroyed.
		if (Count != null) {
			Count.cancel();
		}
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
		this.finish();
	}

	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			GetCodeBtn.setText("再次获取");
			GetCodeBtn.setEnabled(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left: 45300 ms remaining is shown as 45.
			GetCodeBtn.setText(millisUntilFinished / 1000 + "后可再次获取");
		}
	}

	// 验证码获取线程
	class getcodeThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "getcode.do";
			String phone = PhoneEt.getText().toString();
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("phone", phone);
			requestMap.put("type", 1);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap));

			Message msg = RegisterHandler.obtainMessage();
			// what 0 selects the code branch in RegisterHandler.
			msg.what = 0;
			msg.obj = ResponseStr;
			RegisterHandler.sendMessage(msg);
		}

	}

	// 注册
	class RegisterThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "register.do";
			String phone = PhoneEt.getText().toString();
			String Code = CodeEt.getText().toString();
			String pwd = PwdEt.getText().toString();
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("loginName", phone);
			// The password is sent as the output of MD5.encryption, never as the user typed it.
			requestMap.put("password", MD5.encryption(pwd));
			requestMap.put("code", Code);
			requestMap.put("email", "");
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap));
			Message msg = RegisterHandler.obtainMessage();
			// what 1 selects the registration branch in RegisterHandler.
			msg.what = 1;
			msg.obj = ResponseStr;
			RegisterHandler.sendMessage(msg);

		}

	}

	// 判断电话号码格式
	@SuppressLint("NewApi")
	private boolean CheckPhone(String phone) {
		// Empty input gets its own message before the CheckUtil format check runs.
		if (phone.isEmpty()) {

			Toast.makeText(this, getText(R.string.phone_isnot_null),
					Toast.LENGTH_LONG).show();
			return false;
		}

		if (!CheckUtil.CheckPhone(phone)) {

			Toast.makeText(this, getText(R.string.phone_format_error),
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	// 判断验证码是否为空
	@SuppressLint("NewApi")
	private boolean CheckCode(String Code) {
		// Only emptiness is checked here; the format of the code is not checked on this screen.
		if (Code.isEmpty()) {

			Toast.makeText(this, getText(R.string.code_is_not_null),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	// 判断密码格式
	@SuppressLint("NewApi")
	private boolean CheckPwd(String pwd) {
		// Checked like the phone: emptiness first, then CheckUtil.CheckPwd for format, each
		// failure with its own toast.
		if (pwd.isEmpty()) {

			Toast.makeText(this, getText(R.string.pwd_is_not_null),
					Toast.LENGTH_LONG).show();
			return false;
		}

		if (!CheckUtil.CheckPwd(pwd)) {
			Toast.makeText(this, getText(R.string.pwd_format_error),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
