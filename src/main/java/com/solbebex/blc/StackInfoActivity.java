/*
 * Shows one site's details in two tabs and lets a logged-in user add it to or remove it from
 * favourites. onCreate shows a dialog and starts StackInfoThread, which fetches the site named by
 * the "StackId" intent extra. Tapping the checkbox starts SiteCollectThread, which calls the
 * collect or the cancel endpoint depending on the new checked state. Both threads send their raw
 * reply to MyHandler, where msg.what tells them apart: 0 for the site load, 1 for adding, 2 for
 * removing. A successful load stores the "data" object in the static StackInfo, which the tab
 * fragments read, so the tabs are built only after that assignment.
 */
package com.solbebex.blc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalbedor.blc.adpter.FragmentTabAdapter1;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 站点信息
 * 
 */
public class StackInfoActivity extends FragmentActivity {

	/**
	 * Static so the tab fragments can read it directly; it is assigned in MyHandler just before
	 * the fragments are created, and each later successful load replaces it.
	 */
	public static JSONObject StackInfo;
	public List<Fragment> fragments = new ArrayList<Fragment>();
	HashMap<String, Object> rulemap;
	/**
	 * Shown during the site load and during each favourite request; MyHandler cancels it on every
	 * reply.
	 */
	PopDialog mPopDialog;
	private RadioGroup rgs;
	double lat = 0, lng = 0;
	/**
	 * Its checked state stands for the favourite status; every failed add or remove request flips
	 * it back.
	 */
	CheckBox collect;// 收藏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stackinfoview);
		mPopDialog = new PopDialog(this);

		findViewById(R.id.stackinfo_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		// 获取数据
		mPopDialog.show("");
		// The site load starts at once on entry; the dialog shown just above stays until MyHandler
		// handles the reply.
		StackInfoThread tt = new StackInfoThread();
		new Thread(tt).start();

		collect = (CheckBox) findViewById(R.id.collect);
		collect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 判断是否先登录过
				if (!Config.isLogin) {
					// A CheckBox toggles itself before its OnClickListener runs, so for a user who
					// is not logged in the toggle is undone here and no request is sent.
					collect.setChecked(!collect.isChecked());
					PublicView public1 = new PublicView();
					public1.LoginTipDialog(StackInfoActivity.this, null);
				} else {
					mPopDialog.show("");
					SiteCollectThread st = new SiteCollectThread();
					// The state after the tap picks the request: checked means add (what 1),
					// unchecked means remove (what 2).
					st.iscollect = collect.isChecked();
					// Without a "StackId" extra the request is sent with an empty site id.
					st.StackId = getIntent().hasExtra("StackId") ? getIntent()
							.getStringExtra("StackId") : "";
					new Thread(st).start();
				}

			}
		});
	}

	Handler MyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!StackInfoActivity.this.isFinishing()) {
				// 隐藏弹出框
				if (mPopDialog != null && mPopDialog.isShowing()) {
					mPopDialog.cancel();
				}
				String responseMsg = (String) msg.obj;
				// Error text from the request layer; for an add or remove (what 1 or 2) the
				// checkbox is flipped back, so a tap from unchecked to checked that fails ends
				// unchecked again.
				if (responseMsg.contains("服务器")) {
					if (msg.what > 0)
						collect.setChecked(!collect.isChecked());
					Toast.makeText(StackInfoActivity.this, responseMsg,
							Toast.LENGTH_LONG).show();
				} else {
					try {
						responseMsg = Des.decryptDES(responseMsg.replace("\"",
								"").replace("\\", ""), Config.DesCode);
						// 输出结果
						LogUtil.Log("i", " HttpClient 返回数据", responseMsg);
						JSONObject json = new JSONObject(responseMsg);
						int errcode = json.getInt("errcode");
						String message = json.getString("message");
						if (errcode == 200) {
							switch (msg.what) {
							case 0:
								// getJSONObject throws if "data" is missing, which goes to the
								// catch and leaves the screen without tabs.
								StackInfo = json.getJSONObject("data");
								// setChecked does not fire the OnClickListener, so showing the
								// stored "isstore" value sends no add or remove request.
								collect.setChecked(StackInfo
										.getBoolean("isstore"));
								// 列表数据
								fragments.add(new StackInfoFm1());
								fragments.add(new StackinfoFm3());

								rgs = (RadioGroup) findViewById(R.id.tabs_rg);

								// The adapter places fragments in R.id.tab_content and switches
								// them from the rgs radio group; StackInfoFm1 is index 0 and
								// StackinfoFm3 index 1.
								FragmentTabAdapter1 tabAdapter = new FragmentTabAdapter1(
										StackInfoActivity.this, fragments,
										R.id.tab_content, rgs);
								tabAdapter
										.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter1.OnRgsExtraCheckedChangedListener() {
											@Override
											public void OnRgsExtraCheckedChanged(
													RadioGroup radioGroup,
													int checkedId, int index) {
												// The extra listener only prints the index of the
												// tab that was checked.
												System.out.println("Extra---- "
														+ index
														+ " checked!!! ");
											}
										});

								break;
							case 1:
								PublicView public1 = new PublicView();
								public1.ToastDialog(StackInfoActivity.this, "收藏成功");
								break;
							case 2:
								PublicView public2 = new PublicView();
								public2.ToastDialog(StackInfoActivity.this, "取消收藏成功");
								break;
							}
						} else {
							// A non-200 errcode undoes the checkbox for an add or remove; for the
							// site load the server's own message is shown.
							if (msg.what == 1) {
								PublicView public1 = new PublicView();
								public1.ToastDialog(StackInfoActivity.this,
										"收藏失败");
								collect.setChecked(!collect.isChecked());
							} else if (msg.what == 2) {
								PublicView public2 = new PublicView();
								public2.ToastDialog(StackInfoActivity.this,
										"取消收藏失败");
								collect.setChecked(!collect.isChecked());
							} else {
								Toast.makeText(StackInfoActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						// On a parse failure the checkbox is restored only for add or remove
						// replies; a failed site load just shows the message.
						if (msg.what > 0)
							collect.setChecked(!collect.isChecked());
						Toast.makeText(StackInfoActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
					}
					super.handleMessage(msg);
				}
			}
		}
	};

	/**
	 * 获取数据线程
	 */
	class StackInfoThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "electricityinfo.do";// 地址
			// 参数集合
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid", Config.UserId);
			// Uses the same "StackId" extra as the favourite requests, falling back to an empty
			// id.
			requestMap.put("siteid", getIntent().hasExtra("StackId") ? getIntent().getStringExtra("StackId") : "");
			// 发送请求
			String ResponseStr = HttpClient.RequestServer(url, PublicMethod
					.getMapParams(requestMap, StackInfoActivity.this),
					StackInfoActivity.this);
			Message msg = MyHandler.obtainMessage();
			// what 0 marks this reply as the site load for MyHandler.
			msg.what = 0;
			msg.obj = ResponseStr;
			MyHandler.sendMessage(msg);
		}
	}

	/**
	 * 站点收藏
	 */
	class SiteCollectThread implements Runnable {
		Boolean iscollect;
		String StackId;
		String responseMsg;

		@Override
		public void run() {
			// The message is obtained first so the branch below can set what together with the
			// endpoint.
			Message msg = MyHandler.obtainMessage();
			String url = "";
			// iscollect is set by the click listener before the thread starts and is unboxed here.
			if (iscollect) {
				url = Config.URL + "sitecollect.do";// 地址
				msg.what = 1;
			} else {
				url = Config.URL + "cancelcollect.do";// 地址
				msg.what = 2;
			}

			// 参数集合
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("siteid", StackId);
			requestMap.put("userid", Config.UserId);
			// 发送请求
			String ResponseStr = HttpClient.RequestServer(url, PublicMethod
					.getMapParams(requestMap, StackInfoActivity.this),
					StackInfoActivity.this);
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
