/*
 * Lets the user type feedback and sends it to the server on a worker thread, then reports the
 * outcome on screen. The submit listener rejects empty text, shows the progress dialog and starts
 * a FeedbackThread carrying the text. The thread posts it to "usercomment.do" and hands the raw
 * reply string to MyHandler. MyHandler, back on the main thread, closes the dialog and either
 * shows an error text as-is or decrypts and parses the JSON reply. On errcode 200 it clears the
 * input, shows a thank-you dialog and closes the screen three seconds later.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

/**
 * 意见反馈
 * 
 */
public class Setting_FeedbackActivity extends Activity {

	/**
	 * Created in onCreate and shown while a submission is in flight; MyHandler cancels it when the
	 * reply arrives, whether it succeeded or not.
	 */
	PopDialog mPopDialog;// 弹出框
	/**
	 * Bound to the main thread's looper because it is created with the activity, so the worker
	 * thread routes its result through here before any view is touched.
	 */
	Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips all UI work if the activity is already closing, for example when the user
			// pressed back before the reply came in.
			if (!Setting_FeedbackActivity.this.isFinishing()) {
				// 隐藏弹出框
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}
				String responseMsg = (String) msg.obj;
				// A reply containing "服务器" is treated as an error message from the request layer
				// and shown without decryption or parsing.
				if (responseMsg.contains("服务器"))
					Toast.makeText(Setting_FeedbackActivity.this, responseMsg,
							Toast.LENGTH_LONG).show();
				else {
					try {
						// Quote and backslash characters are removed before decryption with
						// Config.DesCode, so a reply such as "\"ab\\c\"" reaches Des.decryptDES as
						// abc.
						responseMsg = Des.decryptDES(responseMsg.replace("\"",
								"").replace("\\", ""), Config.DesCode);
						LogUtil.Log("i", "返回数据 Feedback", responseMsg);
						JSONObject json = new JSONObject(responseMsg);
						// getInt and getString throw if "errcode" or "message" is missing, which
						// lands in the catch below.
						int errcode = json.getInt("errcode");
						String message = json.getString("message");
						if (errcode == 200) {
							EditText contentEdit = (EditText) findViewById(R.id.feedback_content);
							contentEdit.setText("");
							// The 3000 ms delay keeps the thank-you dialog visible for three
							// seconds before finish() closes the screen.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							}, 3000L);
							PublicView publicview = new PublicView();
							publicview.ToastDialog(Setting_FeedbackActivity.this, "感谢您的宝贵意见！");
						} else {
							Toast.makeText(Setting_FeedbackActivity.this,
									message, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Any failure in decryption or JSON parsing ends here with one generic
						// message.
						Toast.makeText(Setting_FeedbackActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
					}
					super.handleMessage(msg);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_feedback);
		mPopDialog = new PopDialog(this);

		// 返回事件
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 提交数据事件
		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 提交意见
				EditText content = (EditText) findViewById(R.id.feedback_content);
				String contentText = content.getText().toString();
				// Only the exact empty string is rejected, so text made of spaces alone is still
				// submitted.
				if (contentText == null || contentText.equals("")) {
					Toast.makeText(Setting_FeedbackActivity.this, "请填写意见内容！",
							Toast.LENGTH_LONG).show();
				} else {
					mPopDialog.show("提交中...");
					// Every accepted tap starts a new thread; the text is handed over through the
					// content field before start().
					FeedbackThread ft = new FeedbackThread();
					ft.content = contentText;
					new Thread(ft).start();
				}
			}
		});

	}

	/**
	 * 提交意见
	 */
	class FeedbackThread implements Runnable {
		/**
		 * Written by the submit listener before the thread starts and read once in run().
		 */
		String content = "";

		@Override
		public void run() {
			String url = Config.URL + "usercomment.do";// 地址
			// 参数集合
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userId", Config.UserId);
			// Every submission from this screen uses the fixed comment type "1".
			requestMap.put("commentType", "1");
			requestMap.put("content", content);
			// 发送请求
			String ResponseStr = HttpClient.RequestServer(url, PublicMethod
					.getMapParams(requestMap, Setting_FeedbackActivity.this),
					Setting_FeedbackActivity.this);
			// msg.what is left at 0 because this handler receives only one kind of reply.
			Message msg = MyHandler.obtainMessage();
			msg.obj = ResponseStr;
			MyHandler.sendMessage(msg);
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
}
