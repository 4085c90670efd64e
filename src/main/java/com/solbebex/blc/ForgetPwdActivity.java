/*
 * Drives the password-reset screen. The user first asks for an SMS code for a phone number, then
 * submits the phone, the code and a new password. Each click is validated on the UI thread, then a
 * worker Runnable makes the HTTP request, strips quotes and backslashes, DES-decrypts the reply
 * and parses it into the shared json field. The worker posts a Message to ForgetPwdHandler: what
 * is the server errcode, or 0 for local failures, and obj tags which request it was. Back on the
 * main thread, the handler dismisses the progress dialog and reports the outcome, and a successful
 * code request starts a two-minute MyCount.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.CheckUtil;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.MD5;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	/**
	 * Written by the worker threads and read by the handler's non-200 branch to get the server's
	 * message, so it always holds whichever reply was parsed last.
	 */
	private JSONObject json = null;
	Button ChangPwdBtn;
	Button GetCodeBtn;
	private EditText PhoneEt;
	private EditText CodeEt;
	private EditText PwdEt;
	private PopDialog mPopDialog;
	/**
	 * Set while a countdown is running and reset to null by MyCount.onFinish; the handler uses
	 * this to decide whether the code button may be enabled again.
	 */
	private MyCount Count;

	Handler ForgetPwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply, good or bad, ends the wait, so the progress dialog is dismissed before
			// anything else.
			mPopDialog.cancel();
			// After a failed request this re-enables the code button, unless a countdown is still
			// active.
			GetCodeBtn.setEnabled(Count == null);
			if (msg.what == 200) {
				// Both requests share this handler, so obj tells them apart: "getcode" comes from
				// getcodeThread and anything else from ForgetPwdThread.
				if (msg.obj.toString().equals("getcode")) {
					Toast.makeText(ForgetPwdActivity.this,
							R.string.sms_is_ok, Toast.LENGTH_SHORT).show();
					GetCodeBtn.setEnabled(false);
					// The timer runs 120000 ms with a tick every 1000 ms, so the button label
					// counts down from about 119 to 0 over two minutes.
					Count = new MyCount(120000, 1000);
					Count.start();
				} else {
					isLoginDialog();
					Toast.makeText(ForgetPwdActivity.this,
							R.string.changpwd_success, Toast.LENGTH_SHORT)
							.show();
				}
			} else if (msg.what == 0) {
				// what 0 means the worker failed before getting a usable errcode, and obj already
				// carries the text to show.
				Toast.makeText(ForgetPwdActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// Any other errcode is a refusal from the server, and its explanation is read
					// from the json field the worker has just set.
					String message = json.getString("message");
					Toast.makeText(ForgetPwdActivity.this, message,
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpwdview);
		mPopDialog = new PopDialog(ForgetPwdActivity.this);
		PhoneEt = (EditText) findViewById(R.id.phone);
		CodeEt = (EditText) findViewById(R.id.code);
		PwdEt = (EditText) findViewById(R.id.pwd);
		ChangPwdBtn = (Button) findViewById(R.id.changepwd);
		ChangPwdBtn.setOnClickListener(this);
		GetCodeBtn = (Button) findViewById(R.id.getcode);
		// The tags are the switch keys in onClick: 0 requests a code and 1 submits the reset.
		GetCodeBtn.setTag(0);
		ChangPwdBtn.setTag(1);
		GetCodeBtn.setOnClickListener(this);
		/* 后退按钮，返回上一界面 */
		Button Back = (Button) findViewById(R.id.forgetpwd_back);
		Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The cast assumes every view that uses this listener carries an Integer tag set in
		// onCreate.
		switch ((Integer) view.getTag()) {
		case 0:// 获取验证码
			if (CheckPhone(PhoneEt.getText().toString())) {
				// The button is disabled before the request so a second tap cannot send another
				// SMS request; the handler decides when to enable it again.
				GetCodeBtn.setEnabled(false);
				mPopDialog.show(getString(R.string.smsing));
				getcodeThread tt = new getcodeThread();
				new Thread(tt).start();
			}
			break;
		case 1:// 发送修改密码请求
			// Because of short-circuit evaluation, only the first failing check shows its toast.
			if (CheckPhone(PhoneEt.getText().toString())
					&& CheckPwd(PwdEt.getText().toString())
					&& CheckCode(CodeEt.getText().toString())) {
				mPopDialog.show(getString(R.string.modify_on));
				ForgetPwdThread rt = new ForgetPwdThread();
				new Thread(rt).start();
			}
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from touching the button after the
		// activity is destroyed.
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
		finish();
	}

	@SuppressLint("NewApi")
	private boolean CheckPhone(String phone) {
		// Returns true only for a non-empty number that CheckUtil.CheckPhone accepts; each kind of
		// failure shows its own toast.
		Boolean Ischeck = false;
		if (phone.isEmpty()) {
			Toast.makeText(this, getText(R.string.phone_isnot_null),
					Toast.LENGTH_LONG).show();
		} else if (!CheckUtil.CheckPhone(phone)) {
			Toast.makeText(this, getText(R.string.phone_format_error),
					Toast.LENGTH_LONG).show();
		} else {
			Ischeck = true;
		}
		return Ischeck;

	}

	@SuppressLint("NewApi")
	private boolean CheckCode(String Code) {
		// Only emptiness is checked here; whether the code is correct is left to the server.
		Boolean Ischeck = true;
		if (Code.isEmpty()) {
			Toast.makeText(this, getText(R.string.code_is_not_null),
					Toast.LENGTH_LONG).show();
			Ischeck = false;
		}
		return Ischeck;
	}

	@SuppressLint("NewApi")
	private boolean CheckPwd(String pwd) {
		// Same pattern as CheckPhone: the result is true only if the password is non-empty and
		// CheckUtil.CheckPwd accepts it.
		Boolean Ischeck = false;
		if (pwd.isEmpty()) {
			Toast.makeText(this, getText(R.string.pwd_is_not_null),
					Toast.LENGTH_LONG).show();
		} else if (!CheckUtil.CheckPwd(pwd)) {
			Toast.makeText(this, getText(R.string.pwd_format_error),
					Toast.LENGTH_LONG).show();
		} else {
			Ischeck = true;
		}
		return Ischeck;

	}

	/**
	 * Shown after a successful reset. The positive button opens LoginActivity, and the negative
	 * button only closes the dialog.
	 */
	private void isLoginDialog() {
		AlertDialog LDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint_info)
				.setMessage(R.string.changpwd_success1)
				.setPositiveButton(R.string.new_go,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(ForgetPwdActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.just_a_minute,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		LDialog.show();
	}

	class ForgetPwdThread implements Runnable {
		String responseMsg;

		public void run() {
			String url = Config.URL + "forgetpassword.do";
			String phone = PhoneEt.getText().toString();
			String code = CodeEt.getText().toString();
			// The field values are read when the worker runs, not at click time.
			String password = PwdEt.getText().toString();
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("phone", phone);
			// The password is sent as its MD5.encryption digest rather than as typed.
			requestMap.put("password", MD5.encryption(password));
			requestMap.put("code", code);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap));
			Message msg = ForgetPwdHandler.obtainMessage();
			// A reply containing this fixed phrase is passed to the handler unchanged with what 0,
			// and decryption is skipped.
			if (ResponseStr.contains("请检查网络")) {
				msg.what = 0;
				msg.obj = ResponseStr;
				ForgetPwdHandler.sendMessage(msg);
			} else {
				// Quotes and backslashes are removed so that only the bare text reaches
				// Des.decryptDES.
				ResponseStr = ResponseStr.replace("\"", "");
				ResponseStr = ResponseStr.replace("\\", "");

				Log.i("返回数据：解密前", ResponseStr);
				try {
					responseMsg = Des.decryptDES(ResponseStr, Config.DesCode);
					Log.i("返回数据：解密后", responseMsg);
					json = new JSONObject(responseMsg);
					msg.obj = "register";
					// The server's errcode becomes what, so 200 means success and any other value
					// leads to the server-message toast.
					msg.what = json.getInt("errcode");
					ForgetPwdHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure to decrypt or parse is reported as what 0 with a fixed error
					// text.
					msg.what = 0;
					msg.obj = "服务器响应错误数据，数据请求失败";
					ForgetPwdHandler.sendMessage(msg);
				}
			}
		}
	}

	class getcodeThread implements Runnable {
		String responseMsg;

		public void run() {
			// Follows the same request, decrypt and post steps as ForgetPwdThread, but tags the
			// message "getcode" so the handler starts the countdown.
			String url = Config.URL + "getcode.do";
			String phone = PhoneEt.getText().toString();
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("phone", phone);
			requestMap.put("type", 2);// 2找回密码发送验证码
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap));
			Message msg = ForgetPwdHandler.obtainMessage();
			if (ResponseStr.contains("请检查网络")) {
				msg.what = 0;
				msg.obj = ResponseStr;
				ForgetPwdHandler.sendMessage(msg);
			} else {
				ResponseStr = ResponseStr.replace("\"", "");
				ResponseStr = ResponseStr.replace("\\", "");
				Log.i("返回数据：解密前", ResponseStr);
				try {
					responseMsg = Des.decryptDES(ResponseStr, Config.DesCode);
					Log.i("返回数据：解密后", responseMsg);
					json = new JSONObject(responseMsg);
					msg.obj = "getcode";
					msg.what = json.getInt("errcode");
					ForgetPwdHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 0;
					msg.obj = "服务器响应错误数据，数据请求失败";
					ForgetPwdHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * CountDownTimer delivers its callbacks on the thread that created it, here the main thread
	 * through the handler, so the button can be updated directly.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clearing Count first lets later handler messages enable the button again.
			Count = null;
			GetCodeBtn.setText("再次获取");
			GetCodeBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the seconds: with 59500 ms left the label shows 59.
			GetCodeBtn.setText(millisUntilFinished / 1000 + "后可再次获取");
		}
	}
}
