/*
 * Shows and edits the logged-in user's profile. onCreate shows a progress dialog and starts
 * UserInfoThread, which posts Config.UserId to userinfo.do. Once the email is non-empty, the save
 * button starts UserInfoChangeThread, which posts the edited name, nickname, email and phone to
 * changuserinfo.do. Both threads send the raw response to UserInfoHandler, with what set to 1 for
 * a load and 0 for a save. The handler closes the dialog, decrypts and parses the reply, and on
 * errcode 200 either fills the four fields or shows the server's message.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity implements View.OnClickListener{
	EditText NameTv;
	TextView PhoneTv;
	EditText EamilTv;
	Intent mIntent;
	EditText NickNameTv;
	private PopDialog mPopDialog;
	/**
	 * Set on the main thread by the save click and read by UserInfoChangeThread, so the value sent
	 * is the one that passed the empty check.
	 */
	String email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.userinfoview);
		NameTv=(EditText) this.findViewById(R.id.userinfo_name);
		NickNameTv=(EditText) this.findViewById(R.id.userinfo_name1);
		EamilTv=(EditText) this.findViewById(R.id.userinfo_emailtv);
		PhoneTv=(TextView) this.findViewById(R.id.userinfo_phone);
		Button changepwd=(Button) this.findViewById(R.id.changepwd);
		changepwd.setOnClickListener(this);
		Button Back=(Button) this.findViewById(R.id.userinfo_back);
		Back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				email=EamilTv.getText().toString();
				// Only the email is checked; name and nickname may be sent empty.
				if(email==null||email.equals(""))
					new PublicView().ToastDialog(UserInfoActivity.this, "邮箱不能为空");
				else
				{
					mPopDialog.show("提交中...");
					UserInfoChangeThread uict=new UserInfoChangeThread();
					Thread tr=new Thread(uict);
					tr.start();
				}
			
			}
		});
		// The save listener only runs after onCreate returns, by which time this dialog exists, so
		// both threads' replies find it set.
		mPopDialog = new PopDialog(this);
		mPopDialog.show("获取用户信息");
		UserInfoThread rt=new UserInfoThread();
		Thread tr=new Thread(rt);
		tr.start();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepwd:
			mIntent=new Intent(UserInfoActivity.this,ChangePwdActivity.class);
			startActivity(mIntent);
			// Finishes after starting the password screen, so leaving that screen does not return
			// here.
			finish();
			break;

		default:
			break;
		}
	}
	
	class UserInfoThread implements Runnable{
		String responseMsg;
		@Override
		public void run() {
			String url=Config.URL+"userinfo.do";
			Map<String, Object> requestMap=new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			String ResponseStr=HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap, UserInfoActivity.this), UserInfoActivity.this);
			Message msg = UserInfoHandler.obtainMessage();
			msg.obj=ResponseStr;
			msg.what=1;
			UserInfoHandler.sendMessage(msg);
		}
	}
	
	class UserInfoChangeThread implements Runnable{
		String responseMsg;
		@Override
		public void run() {
			String url=Config.URL+"changuserinfo.do";
			Map<String, Object> requestMap=new HashMap<String, Object>();
			requestMap.put("userId", Config.UserId);
			requestMap.put("email", email);
			// Phone comes from the non-editable TextView filled by the load reply, so the last
			// loaded value is sent back unchanged.
			requestMap.put("phone", PhoneTv.getText().toString());
			requestMap.put("realName", NameTv.getText().toString());
			requestMap.put("nickName", NickNameTv.getText().toString());
			// Logs the parameters before PublicMethod.getMapParams transforms them.
			Log.i("返回数据", "加密前："+requestMap.toString());
			String ResponseStr=HttpClient.RequestServer(url,PublicMethod.getMapParams(requestMap, UserInfoActivity.this), UserInfoActivity.this);
			Message msg = UserInfoHandler.obtainMessage();
			msg.obj=ResponseStr;
			msg.what=0;
			UserInfoHandler.sendMessage(msg);
		}
	}
	
	Handler UserInfoHandler=new Handler()
	{
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			// Replies arriving after the activity has begun finishing are dropped, so no toast or
			// field update reaches a closing screen.
			if(!UserInfoActivity.this.isFinishing()){
			String responseMsg="";
			int errcode=0;
			String message="";
			if (mPopDialog!=null&&mPopDialog.isShowing()) 
			{
				mPopDialog.cancel();
			}
			// A null reply leaves responseMsg empty so the contains check passes; the null is read
			// again inside the try block, fails there, and ends in the parse-error toast.
			if(msg.obj!=null)
				responseMsg=(String)msg.obj;
			// A reply containing this literal text is shown directly and never decrypted.
			if(responseMsg.contains("服务器"))
				Toast.makeText(UserInfoActivity.this, responseMsg, Toast.LENGTH_LONG).show();
			else
			{
				try
				{
					responseMsg=(String)msg.obj;
					responseMsg=Des.decryptDES(responseMsg.replace("\"", "").replace("\\", ""), Config.DesCode);
					Log.i("返回数据","解密后："+responseMsg);
					json=new JSONObject(responseMsg);
					errcode=json.getInt("errcode");
					errcode=json.getInt("errcode");
					message=json.getString("message");
				}catch(Exception e)
				{
					Toast.makeText(UserInfoActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
					// Returning here also skips super.handleMessage.
					return;
				}
				if(errcode==200)
				{
					// A save reply (what 0) only shows the server's message in a dialog; the
					// fields keep what the user typed.
					if(msg.what==0)
					{
						new PublicView().ToastDialog(UserInfoActivity.this, message);
						return;
					}
					try {
						JSONObject Data=json.getJSONObject("data");
						Log.i("userinfo", Data.toString());
						// An empty data object is reported as a server error instead of clearing
						// the fields.
						if(Data.length()==0)
						{
							Toast.makeText(UserInfoActivity.this, "服务器返回数据错误！", Toast.LENGTH_SHORT).show();
							return;
						}
						NameTv.setText(Data.getString("realName"));
						NickNameTv.setText(Data.getString("nickName"));
						EamilTv.setText(Data.getString("email"));
						PhoneTv.setText(Data.getString("phone"));
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserInfoActivity.this, "数据解析错误！", Toast.LENGTH_SHORT).show();
					}
				}else 
				{
					Toast.makeText(UserInfoActivity.this, message, Toast.LENGTH_LONG).show();
				}
				super.handleMessage(msg);
			}
			}
		}
	};
}
