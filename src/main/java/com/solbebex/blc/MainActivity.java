/*
 * Hosts three bottom tabs, switching fragments through FragmentTabAdapter and the RadioGroup, and
 * keeps the selected tab in the static Constant.currentTab. When started with an auto_logon extra,
 * it reads the saved username and password hash and repeats the login request on a background
 * LoginThread. LoginHandler then decrypts and parses the reply to fill the static Config login
 * fields. Either that handler or a Chargeing extra from LoginActivity can mark a charging session,
 * set the Index2Fm pile and gun statics, and offer a dialog that jumps to the rba tab. Back must
 * be pressed twice within two seconds to exit the process.
 */
package com.solbebex.blc;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.jalbedor.blc.adpter.FragmentTabAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class MainActivity extends FragmentActivity  {
	/**
	 * Filled in b, a, c order, the same order in which currentTab values 0, 1 and 2 map to buttons
	 * in onResume.
	 */
	private ArrayList<RadioButton> tab_texts;
	FragmentTabAdapter tabAdapter;
	String Tag="MainActivity";
	DisplayMetrics dm;
	/**
	 * Index1Fm, Index2Fm and Index3Fm are added in that order in onCreate, before this same list
	 * is handed to FragmentTabAdapter.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private RadioGroup rgs;// 底部导航
	private RadioButton rba, rbb, rbc;
	/**
	 * Time of the last back press that showed the exit toast; starting at zero means the first
	 * press always shows the toast.
	 */
	private long exitTime = 0;
	/* "记住密码" */
	SharedPreferences sharedPreferences;
	/**
	 * Holds the last parsed login data, whether it came from the Chargeing extra or from
	 * LoginHandler.
	 */
	JSONObject Datajb;
	/**
	 * Referenced inside the dialog's own click listener so the listener can close it.
	 */
	Dialog mDialog;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.Log("i", "MainTab", "onDestroy");
		// Drops the tab list, adapter and fragment references once the activity is destroyed.
		tab_texts = null;
		tabAdapter = null;
		fragments = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.Log("i", "MainTab", "onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.Log("i", "MainTab", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.Log("i", "MainTab", "onStop");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK is initialised with the application context before the layout is
		// inflated.
		SDKInitializer.initialize(getApplicationContext()); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// 得到当前屏幕的信息
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is stored in static Constant fields for use outside this activity.
		Constant.ScreenWidth = dm.widthPixels;
		Constant.ScreenHeight = dm.heightPixels;		
		fragments.add(new Index1Fm());
		fragments.add(new Index2Fm());
		fragments.add(new Index3Fm());

		rgs = (RadioGroup) findViewById(R.id.tabs_rg);
		rba = (RadioButton) findViewById(R.id.tab_rb_a);
		rbb = (RadioButton) findViewById(R.id.tab_rb_b);
		rbc = (RadioButton) findViewById(R.id.tab_rb_c);

		tab_texts = new ArrayList<RadioButton>();
		tab_texts.add((RadioButton) findViewById(R.id.tab_rb_b));
		tab_texts.add((RadioButton) findViewById(R.id.tab_rb_a));
		tab_texts.add((RadioButton) findViewById(R.id.tab_rb_c));
		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs);
		if (getIntent().hasExtra("auto_logon")) {
			// The extra is removed before the login starts, so it is consumed only once from this
			// intent.
			getIntent().removeExtra("auto_logon");
			sharedPreferences = getSharedPreferences(Config.TAG+"AppConfig", MODE_PRIVATE);
			String account = sharedPreferences.getString("username", "");
			String password = sharedPreferences.getString("password", "");
			// Auto login is skipped when either saved value is empty, such as before any
			// successful login.
			if (account.equals("") || account == null || password.equals("") || password == null) {
			} else {
				LoginThread m = new LoginThread();
				// The saved password is the MD5 form written by LoginActivity, so it is sent
				// without hashing again.
				m.username = account;
				m.password = password;
				new Thread(m).start();
			}
		} 

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a first press at time t shows the toast and sets exitTime to t; a second
			// press at t+1500 exits, while one at t+2500 shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						getText(R.string.keydown),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit ends the whole process after finish, not only this activity.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		// Reselects the button for Constant.currentTab, checking it only when it isn't already
		// checked: 0 selects rbb, 1 selects rba and 2 selects rbc; any other value leaves the
		// selection alone.
		switch (Constant.currentTab) {
		case 0:
			if (!rbb.isChecked()) {
				rgs.check(rbb.getId());
			}
			break;
		case 1:
			if (!rba.isChecked()) {
				rgs.check(rba.getId());
			}
			break;
		case 2:
			if (!rbc.isChecked()) {
				rgs.check(rbc.getId());
			}
			break;
		default:
			break;
		}
		// The Chargeing extra carries the JSON data object that LoginActivity received when
		// isChargeing was 1.
		if(getIntent().hasExtra("Chargeing")){
			try {
				Datajb = new JSONObject(getIntent().getStringExtra("Chargeing"));
				Index2Fm.PileId=Datajb.getString("pileid");
				Index2Fm.Gun_num=Datajb.getString("gun_num");
				Config.isChargeing=true;   
				Config.CLEARID=Datajb.getString("clearId");
				// The dialog's button switches to the rba tab, the one used for currentTab 1, and
				// then closes itself through mDialog.
				mDialog=new PublicView().TipDialog(MainActivity.this,getResources().getString(R.string.has_charge), new View.OnClickListener() {
					@Override
					public void onClick(View arg0) { 
						if(!rba.isChecked()){
							rgs.check(rba.getId());
						}
						mDialog.cancel();
					}
				});
				getIntent().removeExtra("Chargeing");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// This removal also runs when parsing throws, so a malformed extra is not parsed again
			// on the next resume.
			getIntent().removeExtra("Chargeing");
		}
		super.onResume();
		LogUtil.Log("i", "MainTab", "onResume");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the new extras visible to the onResume that follows, including a
		// Chargeing extra.
		setIntent(intent);
		LogUtil.Log("i", "MainTab", "onNewIntent");
		if (getIntent().hasExtra("currentTab")) {
			// Storing the tab in Constant.currentTab makes later onResume calls keep it; the
			// default of 0 is never used because hasExtra was checked first.
			Constant.currentTab = getIntent().getIntExtra("currentTab", 0);
			switch (Constant.currentTab) {
			case 0:
				if (!rbb.isChecked()) {
					rgs.check(rbb.getId());
				}
				break;
			case 1:
				if (!rba.isChecked()) {
					rgs.check(rba.getId());
				}
				break;
			case 2:
				if (!rbc.isChecked()) {
					rgs.check(rbc.getId());
				}
				break;
			default:
				break;
			}
			getIntent().removeExtra("currentTab");
		}
	}
	class LoginThread implements Runnable {
		String username, password;

		@Override
		public void run() {
			String Url = Config.URL + "login.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("loginName", username);
			requestMap.put("password", password);
			requestMap.put("clearid", sharedPreferences.getString("clearid", ""));
			String loginValidate = HttpClient.RequestServer(Url, PublicMethod.getMapParams(requestMap));
			// The reply goes through LoginHandler so that parsing and any dialog run on the main
			// thread.
			if (LoginHandler != null) {
				Message msg = LoginHandler.obtainMessage();
				msg.obj = loginValidate;
				LoginHandler.sendMessage(msg);
			}
		}

	}
	Handler LoginHandler = new Handler() {
		/**
		 * 处理信息
		 * 
		 * @param msg
		 *            传过来的参数
		 */
		@Override
		public void handleMessage(Message msg) {
			String responseMsg = (String) msg.obj;
			// A reply that arrives while the activity is finishing is ignored.
			if (MainActivity.this.isFinishing()) {
				return;
			} else if (responseMsg.contains("服务器")) {
				LogUtil.Log("e", Tag + " login.do 返回数据", responseMsg);
				Toast.makeText(MainActivity.this, responseMsg, Toast.LENGTH_LONG)
						.show();
			} else {
				try {
					responseMsg = Des.decryptDES(
							responseMsg.replace("\"", "").replace("\\", ""),
							Config.DesCode);
					LogUtil.Log("i", Tag + " login.do 返回数据", responseMsg);
				} catch (Exception e) {
					LogUtil.Log("e", Tag + " login.do 返回数据", "数据解析错误:"
							+ responseMsg);
					return;
				}
				try {
					JSONObject json = new JSONObject(responseMsg);
					if (json != null) {
						// A non-200 errcode shows the server message and leaves Config.isLogin
						// unchanged.
						if (!json.getString("errcode").equals("200")) {
							Toast.makeText(MainActivity.this,
									json.getString("message"), Toast.LENGTH_LONG)
									.show();
							return;
						}
					}
					if (json != null && json.has("data")) {
						Datajb=new JSONObject(json.getString("data"));
						// Only the token is rewritten here; the username and password stay as
						// LoginActivity saved them.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("token", Datajb.getString("token"));
						editor.commit();
						Config.loginName = Datajb.getString("username");
						Config.UserId = Datajb.getString("userid");
						BigDecimal bd = new BigDecimal(
								Datajb.getString("balance"));
						// Same rounding as in LoginActivity: 0.005 becomes 0.01 and 7.1 becomes
						// 7.10.
						bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
						Config.UserAccout = "" + bd;
						Config.isLogin = true;
						// The charging fields and dialog are set here directly rather than through
						// a Chargeing extra, because this activity is already running.
						if(Datajb.has("isChargeing")&&Datajb.getInt("isChargeing")==1){
							Index2Fm.PileId=Datajb.getString("pileid");
							Index2Fm.Gun_num=Datajb.getString("gun_num");
							Config.isChargeing=true;	
							Config.CLEARID=Datajb.getString("clearId");
							mDialog=new PublicView().TipDialog(MainActivity.this,"您有一个充电正在进行！是否进入查看？", new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(!rba.isChecked()){
										rgs.check(rba.getId());
									}
									mDialog.cancel();
								}
							});
						}
					}
				} catch (JSONException e) {
					// A JSON failure is only logged, so the login fields set before the failing
					// key stay assigned.
					LogUtil.Log("e", Tag + " login.do 返回数据", "数据解析错误" + responseMsg);

				}
				super.handleMessage(msg);
			}
		}

	};

}
