/*
 * Lets a logged-in user write a comment and tick a one-to-five star rating, then posts the comment
 * to usercomment.do on a worker thread and reports the server's answer. The header labels come
 * from the intent extras pileinfo, time and totalelectricity. A submit click checks Config.isLogin
 * and the text, shows mPopDialog and starts MyThread. MyThread builds the request and hands the
 * raw response to MyHandler on the main thread, which closes the dialog, decrypts the response
 * with Des using Config.DesCode, and reads errcode from the JSON. The request carries only the
 * text, because the checkbox state is never read when sending.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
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

public class CommentActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	String Tag = "CommentActivity";
	CheckBox cb1;
	CheckBox cb2;
	CheckBox cb3;
	CheckBox cb4;
	CheckBox cb5;
	EditText editText;
	PopDialog mPopDialog;
	/**
	 * The no-argument constructor binds the handler to the looper of the thread that builds the
	 * activity, the main thread, so handleMessage can touch views.
	 */
	Handler MyHandler = new Handler(){
		JSONObject json;
		String responseMsg = "";
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the activity is finishing, responses are dropped, so no dialog or toast is
			// shown for a closing screen.
			if(CommentActivity.this.isFinishing()){return;}
			if(mPopDialog!=null&&mPopDialog.isShowing()){
				mPopDialog.cancel();
			}
			responseMsg = (String) msg.obj;
			// A response containing 服务器 is shown as it is in a toast, and it is neither decrypted
			// nor parsed.
			if(responseMsg.contains("服务器")){
				Toast.makeText(CommentActivity.this, responseMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// Removes every double quote and backslash before decryption, so the text
				// "\"ab\\/c\"" becomes "ab/c".
				responseMsg = responseMsg.replace("\"","").replace("\\", "");  
				responseMsg = Des.decryptDES(responseMsg , Config.DesCode);
				LogUtil.Log("i", Tag, "返回数据："+responseMsg);
			} catch (Exception e) {
				LogUtil.Log("i", Tag, "解密失败："+responseMsg);
			}
			try {
				json = new JSONObject(responseMsg);
				int code = json.getInt("errcode");
				// An errcode of 200 opens a tip dialog whose button closes this screen. Any other
				// code toasts the server's "message" field.
				if(code == 200){
					new PublicView().TipDialog(CommentActivity.this, "评价已提交!\n感谢您的评价！", new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							finish();
						}
					});
				}else{
					Toast.makeText(CommentActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				LogUtil.Log("i", Tag, "数据解析失败："+responseMsg);
				Toast.makeText(CommentActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
			} 
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commentview);
		((TextView)findViewById(R.id.textView2)).setText(getIntent().hasExtra("pileinfo")?getIntent().getStringExtra("pileinfo"):"");
		((TextView)findViewById(R.id.textView3)).setText(getIntent().hasExtra("time")?("充电时间："+getIntent().getStringExtra("time")):"");
		((TextView)findViewById(R.id.textView4)).setText(getIntent().hasExtra("totalelectricity")?("充电金额："+getIntent().getStringExtra("totalelectricity")):"");
		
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
					// toString never returns null, so in practice this only rejects empty or
					// whitespace-only text.
					if(editText.getText().toString() == null || editText.getText().toString().trim().equals("")){
						new PublicView().ToastDialog(CommentActivity.this, "评价内容不能为空！");
					}else{
						mPopDialog.show("正在提交评价");
						// Each accepted tap starts a new thread, and the progress dialog is shown
						// first so that the handler can cancel it.
						MyThread myThread = new MyThread();
						Thread mThread = new Thread(myThread);
						mThread.start();
					}
				}else{
					// A user who is not logged in gets the login tip dialog, and nothing is sent.
					new PublicView().LoginTipDialog(CommentActivity.this, null);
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
		// setChecked only fires this listener when the state really changes, so the chains stop.
		// Checking box 3 checks box 2, which checks box 1, and unchecking box 2 clears box 3, then
		// 4, then 5.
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
	
	/**
	 * Runs the blocking HTTP call off the main thread. Every response string, including error
	 * text, is posted to MyHandler.
	 */
	class MyThread implements Runnable {  
		@Override  
		public void run() {  
			String url = Config.URL + "usercomment.do";
			Map<String, Object> requestMap = new HashMap<String,Object>();
			requestMap.put("userId", Config.UserId);
			// commentType is always "2". siteid comes from the StackId extra, or is an empty
			// string when that extra is absent.
			requestMap.put("commentType", "2");
			requestMap.put("content", editText.getText().toString());
			requestMap.put("siteid", getIntent().hasExtra("StackId")?getIntent().getStringExtra("StackId"):"");
			String ResponseStr =  HttpClient.RequestServer(url, PublicMethod.getMapParams(requestMap, CommentActivity.this),CommentActivity.this);

			// The message is handled by handleMessage on the main thread, with msg.obj holding the
			// response string.
			Message msg = MyHandler.obtainMessage();
			msg.obj = ResponseStr;
			MyHandler.sendMessage(msg);
		}
	}
}
