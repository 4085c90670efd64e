/*
 * Lets a logged-in user change their password and, once the server accepts it, sends them back to
 * the login screen. A button click checks the fields, shows a progress dialog and starts
 * ChangePwdThread on a worker thread. That thread MD5-hashes the old and new passwords and posts
 * them with Config.UserId to changpassword.do. It hands the raw reply to ChangePwdHandler on the
 * main thread, which closes the dialog, DES-decrypts the reply with Config.DesCode and parses it
 * as JSON. An errcode of 200 clears the login state kept in Config; any other code shows the
 * server's message.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class ChangePwdActivity extends Activity implements OnClickListener {
	private EditText OldPwdEt;
	private EditText PwdEt;
	private EditText PwdEt2;
	Button ChangPwdBtn;
	/**
	 * Last parsed server reply; only the handler writes it.
	 */
	private JSONObject json = null;
	String Tag = "ChangePwdActivity";
	/**
	 * Progress dialog shown by onClick and closed by ChangePwdHandler when the reply arrives.
	 */
	private PopDialog mPopDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepwdview);
		mPopDialog = new PopDialog(ChangePwdActivity.this);
		OldPwdEt = (EditText) this.findViewById(R.id.oldpwd);
		PwdEt = (EditText) this.findViewById(R.id.pwd);
		PwdEt2 = (EditText) this.findViewById(R.id.pwd2);
		ChangPwdBtn = (Button) this.findViewById(R.id.changepwd);
		ChangPwdBtn.setOnClickListener(this);
		Button Back = (Button) findViewById(R.id.changepwd_back);
		Back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View mView) {
		switch (mView.getId()) {
		case R.id.changepwd:
			// CheckPwd runs first and && short-circuits, so the old password is checked only after
			// the new pair passes, and the user sees at most one toast per click.
			if (CheckPwd(PwdEt.getText().toString(), PwdEt2.getText()
					.toString())
					&& CheckOld(OldPwdEt.getText().toString())) {
				mPopDialog.show(getString(R.string.changpwding).toString());
				ChangePwdThread rt = new ChangePwdThread();
				new Thread(rt).start();

			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@SuppressLint("NewApi")
	private boolean CheckPhone(String phone) {
		if (phone.isEmpty()) {
			Toast.makeText(ChangePwdActivity.this,
					getString(R.string.phone_isnot_null), Toast.LENGTH_LONG)
					.show();
		} else if (!CheckUtil.CheckPhone(phone)) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.phone_format_error), Toast.LENGTH_LONG)
					.show();
		} else {
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	private boolean CheckOld(String OldPwd) {
		boolean flag = true;
		if (OldPwd.isEmpty()) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.old_pwd_is_not_null), Toast.LENGTH_LONG)
					.show();
			flag = false;
		}
		return flag;
	}

	@SuppressLint("NewApi")
	private boolean CheckPwd(String pwd, String pwd2) {
		if (pwd.isEmpty()) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.pwd_is_not_null), Toast.LENGTH_LONG).show();
		} else if (pwd2.isEmpty()) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.new_pwd2_is_not_null), Toast.LENGTH_LONG)
					.show();
		} else if (!CheckUtil.CheckPwd(pwd)) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.pwd_format_error), Toast.LENGTH_LONG)
					.show();
		} else if (!pwd.equals(pwd2)) {
			Toast.makeText(ChangePwdActivity.this,
					getText(R.string.pwd_not_same), Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

	class ChangePwdThread implements Runnable {

		@Override
		public void run() {
			String url = Config.URL + "changpassword.do";
			// Field text is read when the thread runs, not when the button was pressed.
			String oldpwd = OldPwdEt.getText().toString();
			String password = PwdEt.getText().toString();

			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			// Only MD5 hashes of the passwords go into the request map.
			requestMap.put("oldpassword", MD5.encryption(oldpwd));
			requestMap.put("password", MD5.encryption(password));
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap, ChangePwdActivity.this),
					ChangePwdActivity.this);
			// msg.obj carries the raw reply string to the main thread, where the views can be
			// touched.
			Message msg = ChangePwdHandler.obtainMessage();
			msg.obj = ResponseStr;
			ChangePwdHandler.sendMessage(msg);
		}

	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the main
	 * looper.
	 */
	Handler ChangePwdHandler = new Handler() {
		public void handleMessage(Message msg) {
			String responseMsg = (String) msg.obj;
			// The dialog is closed before the isFinishing check so it never outlives the request.
			if (mPopDialog != null && mPopDialog.isShowing()) {
				mPopDialog.cancel();
			}
			if (!ChangePwdActivity.this.isFinishing()) {
				// A reply containing "服务器" is not ciphertext; it is shown to the user as it
				// stands.
				if (responseMsg != null && responseMsg.contains("服务器")) {
					LogUtil.Log("e", Tag, "网络问题：" + responseMsg);
					Toast.makeText(ChangePwdActivity.this, responseMsg,
							Toast.LENGTH_LONG).show();
				} else {
					try {
						// Removes the JSON string quotes and escape backslashes around the
						// ciphertext so decryptDES gets the bare encrypted text.
						responseMsg = responseMsg.replace("\"", "").replace(
								"\\", "");
						responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
                        LogUtil.Log("e",Tag,"返回数据:"+responseMsg);
					} catch (Exception e) {
						LogUtil.Log("e", Tag, "数据解析错误:" + responseMsg);
						e.printStackTrace();
						Toast.makeText(ChangePwdActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
						return;
					}
					LogUtil.Log("i", Tag, responseMsg);
					try {
						json = new JSONObject(responseMsg);
						// Only errcode 200 counts as success; every other code is answered with
						// the server's "message" field.
						if (json.getInt("errcode") == 200) {
							// Clears the session in Config so the user must log in again with the
							// new password.
							Config.isLogin = false;
							Config.loginName = "";
							Config.UserId = "";
							Config.isChargeing=false;
							Intent intent = new Intent();
							intent.setClass(ChangePwdActivity.this,
									LoginActivity.class);
							// CLEAR_TOP removes any activities above an existing LoginActivity in
							// the task.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
							return;
						} else {
							Toast.makeText(ChangePwdActivity.this,
									json.getString("message"), Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						LogUtil.Log("e", Tag, "数据解析错误:" + responseMsg);
						e.printStackTrace();
					}
					// Reached only on the non-success paths, because the success branch returns
					// first.
					super.handleMessage(msg);
				}
			}
		}
	};

}
