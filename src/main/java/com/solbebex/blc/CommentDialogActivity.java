/*
 * Collects a comment and a star rating in a dialog-style layout and posts the comment to
 * usercomment.do, using the same flow as the comment screen but without header labels. A submit
 * click checks Config.isLogin and the text, shows mPopDialog and starts MyThread. MyThread sends
 * the request and posts the raw response to MyHandler only while that field is non-null. onDestroy
 * sets the field to null, so results that arrive after teardown are dropped. The handler closes
 * the dialog, decrypts and parses the reply, toasts the server's message, and finishes on success.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentDialogActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	CheckBox cb1;
	CheckBox cb2;
	CheckBox cb3;
	CheckBox cb4;
	CheckBox cb5;
	EditText editText;
	PopDialog mPopDialog;
	/**
	 * Bound to the main looper because it is created during activity construction. Its fields are
	 * overwritten by every message.
	 */
	Handler MyHandler = new Handler(){
		
		JSONObject json;
		String responseMsg = "";
		int errcode = 0;
		String message = "";
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mPopDialog is created in onCreate before the submit button can be pressed, so it is
			// set by the time a response arrives.
			if(mPopDialog.isShowing()){
				mPopDialog.cancel();
			}
			try {
				responseMsg = (String) msg.obj;
				// A response containing 服务器 is toasted as it is, skipping decryption and parsing.
				if(responseMsg.contains("服务器")){
					Toast.makeText(CommentDialogActivity.this, responseMsg, Toast.LENGTH_SHORT).show();
					return;
				}
				// Removes double quotes and backslashes before decryption, so "\"ab\\/c\"" becomes
				// "ab/c".
				responseMsg = responseMsg.replace("\"","").replace("\\", "");  
				// A decryption failure, a JSON failure or a missing key all land in the single
				// catch below, which only prints the stack trace. The user then sees the dialog
				// close with no message.
				responseMsg = Des.decryptDES(responseMsg , Config.DesCode);
				Log.i("返回数据", "返回数据："+"解密后"+responseMsg);  
				json = new JSONObject(responseMsg);
				errcode = json.getInt("errcode");
				message = json.getString("message");
				// Both branches toast the server's message, but only errcode 200 closes the
				// screen.
				if(errcode == 200){
					Toast.makeText(CommentDialogActivity.this, message, Toast.LENGTH_LONG).show();
					finish();
				}else{
					Toast.makeText(CommentDialogActivity.this, message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commentitem_inputview);
		
		editText = (EditText) findViewById(R.id.editText1);
		cb1 = (CheckBox) findViewById(R.id.checkBox1);
		cb2 = (CheckBox) findViewById(R.id.checkBox2);
		cb3 = (CheckBox) findViewById(R.id.checkBox3);
		cb4 = (CheckBox) findViewById(R.id.checkBox4);
		cb5 = (CheckBox) findViewById(R.id.checkBox5);

		cb1.setOnCheckedChangeListener(this);
		cb2.setOnCheckedChangeListener(this);
		cb3.setOnCheckedChangeListener(this);
		cb4.setOnCheckedChangeListener(this);
		cb5.setOnCheckedChangeListener(this);
		
		((Button)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mPopDialog = new PopDialog(this);
		((Button)findViewById(R.id.sub)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(Config.isLogin){
					//检查内容是否填写完整
					if(editText.getText().toString() == null || editText.getText().toString().trim().equals("")){
						new PublicView().ToastDialog(CommentDialogActivity.this, "评价内容不能为空！");
						return;
					}
					mPopDialog.show("正在提交评价");
					MyThread myThread = new MyThread();
					Thread mThread = new Thread(myThread);
					mThread.start();
				}else{
					new PublicView().LoginTipDialog(CommentDialogActivity.this, null);
				}
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the handler tells MyThread, which checks the field after its request returns,
		// not to post a result to a destroyed activity.
		MyHandler = null;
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

	// star rating: checking a box checks the one before it, unchecking clears the one after it
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Because setChecked only notifies on a real change, checking box 4 checks boxes 3, 2 and
		// 1 in turn, and unchecking box 1 clears boxes 2 to 5 in turn.
		switch (arg0.getId()) {
		case R.id.checkBox1:
			if(!arg1){
				cb2.setChecked(arg1);
			}
			break;
		case R.id.checkBox2:
			if(arg1){
				cb1.setChecked(arg1);
			}else{
				cb3.setChecked(arg1);
			}
			break;
		case R.id.checkBox3:
			if(arg1){
				cb2.setChecked(arg1);
			}else{
				cb4.setChecked(arg1);
			}
			break;
		case R.id.checkBox4:
			if(arg1){
				cb3.setChecked(arg1);
			}else{
				cb5.setChecked(arg1);
			}
			break;
		case R.id.checkBox5:
			if(arg1){
				cb4.setChecked(arg1);
			}
		// checkBox5 falls through into default, which only breaks.
		default:
			break;
		}
	}
	
	class MyThread implements Runnable {  
		@Override  
		public void run() {  
			String url = Config.URL + "usercomment.do";
			Map<String, Object> requestMap = new HashMap<String,Object>();
			requestMap.put("userId", Config.UserId);
			// commentType is always "2", and siteid is an empty string when the StackId extra is
			// absent.
			requestMap.put("commentType", "2");
			requestMap.put("content", editText.getText().toString());
			requestMap.put("siteid", getIntent().hasExtra("StackId")?getIntent().getStringExtra("StackId"):"");
			
			// Logs the full request map, including userId and the comment text, before the call.
			LogUtil.Log("i", "url:"+url, requestMap.toString());
			String ResponseStr =  HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, CommentDialogActivity.this),CommentDialogActivity.this);
			// the handler is cleared once the activity is destroyed
			Handler MyHandler = CommentDialogActivity.this.MyHandler;
			if(MyHandler != null){
				Message msg = MyHandler.obtainMessage();
				msg.obj = ResponseStr;
				MyHandler.sendMessage(msg);
			}
		}
	}
}
