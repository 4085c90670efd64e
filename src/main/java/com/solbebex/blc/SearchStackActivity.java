/*
 * Runs keyword searches against the server's electricitysearch.do endpoint and shows the returned
 * data array in a ListView. It also keeps the last five search keywords in private
 * SharedPreferences, and five mutually exclusive checkboxes search by their label as a city. Every
 * search path (history tap, search button, keyboard search action, checkbox or the initial load)
 * shows popDialog and starts a new SearchStackThread. That thread posts the raw response string to
 * SearchStackHandler on the main thread. The handler decrypts and parses the reply, replaces the
 * list adapter, and moves the keyword to the front of the history before SearchKeySetText redraws
 * the history rows.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.jalbedor.blc.adpter.ChargeStackItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStackActivity extends Activity implements
		OnCheckedChangeListener {
	/**
	 * Position sent with every search and passed to each list adapter; stays 0 when the intent
	 * carries no latitude extra.
	 */
	double Lat;
	double Lng;
	CheckBox checkbtn1, checkbtn2, checkbtn3, checkbtn4, checkbtn5;
	Button Back, Search;
	EditText KeyWord;
	ListView Stacklist;
	SearchStackThread SearchStack;
	PopDialog popDialog;
	/**
	 * Last parsed response; written and read only inside SearchStackHandler, between parsing and
	 * reading its data array.
	 */
	JSONObject json;
	HashMap<String, JSONObject> StackMap;
	/**
	 * City filter sent as the city parameter; null until a checkbox is checked, then that box's
	 * label.
	 */
	String CityNameStr = null;
	boolean Isfrist = true;
	TextView SearchKey1, SearchKey2, SearchKey3, SearchKey4, SearchKey5;
	/**
	 * Holds the history in keys SearchKey1 (newest) to SearchKey5, where an empty string marks an
	 * empty slot.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Lat = 0;
		Lng = 0;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		sharedPreferences = getSharedPreferences(Config.TAG + "-SearchHistroy",
				Context.MODE_PRIVATE);

		SearchKey1 = (TextView) findViewById(R.id.textView1);
		SearchKey2 = (TextView) findViewById(R.id.textView2);
		SearchKey3 = (TextView) findViewById(R.id.textView3);
		SearchKey4 = (TextView) findViewById(R.id.textView4);
		SearchKey5 = (TextView) findViewById(R.id.textView5);
		SearchKeySetText();

		// Tapping a history row copies its text into KeyWord and searches it; clicks are ignored
		// while row 1 shows the no-history placeholder, since the other rows are hidden then.
		OnClickListener SearchKeyListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!SearchKey1.getText().toString().equals("无搜索历史")) {
					KeyWord.setText(((TextView) view).getText().toString()
							.trim());
					popDialog.show("搜索中...");
					SearchStack = new SearchStackThread();
					new Thread(SearchStack).start();
				}
			}
		};
		SearchKey1.setOnClickListener(SearchKeyListener);
		SearchKey2.setOnClickListener(SearchKeyListener);
		SearchKey3.setOnClickListener(SearchKeyListener);
		SearchKey4.setOnClickListener(SearchKeyListener);
		SearchKey5.setOnClickListener(SearchKeyListener);

		popDialog = new PopDialog(SearchStackActivity.this);

		KeyWord = (EditText) findViewById(R.id.main_search); // 搜索
		findViewById(R.id.search_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (KeyWord.getText().toString().trim().equals("")) { // 搜索词为空
					Toast.makeText(SearchStackActivity.this, "请输入关键字！",
							Toast.LENGTH_LONG).show();
				} else {
					popDialog.show("搜索中...");
					SearchStackThread SearchStack = new SearchStackThread();
					new Thread(SearchStack).start();
				}
			}
		});
		Back = (Button) findViewById(R.id.search_back); // 返回
		Stacklist = (ListView) findViewById(R.id.searchstack_list); // Stack

		Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the shared Constant.currentTab to 0 before leaving, as onBackPressed also
				// does.
				Constant.currentTab = 0;
				finish();
			}
		});
		// Without a latitude extra, searches still run, just with a zero position.
		if (getIntent().hasExtra("latitude")) { // 有经纬度
			Lat = getIntent().getDoubleExtra("latitude", 0.00f);
			Lng = getIntent().getDoubleExtra("longitude", 0.00f);
		} else {

			Toast.makeText(getApplicationContext(), "无法获取定位！", Toast.LENGTH_LONG)
					.show();
		}
		checkbtn1 = (CheckBox) findViewById(R.id.checkbtn1);
		checkbtn1.setOnCheckedChangeListener(this);
		checkbtn2 = (CheckBox) findViewById(R.id.checkbtn2);
		checkbtn2.setOnCheckedChangeListener(this);
		checkbtn3 = (CheckBox) findViewById(R.id.checkbtn3);
		checkbtn3.setOnCheckedChangeListener(this);
		checkbtn4 = (CheckBox) findViewById(R.id.checkbtn4);
		checkbtn4.setOnCheckedChangeListener(this);
		checkbtn5 = (CheckBox) findViewById(R.id.checkbtn5);
		checkbtn5.setOnCheckedChangeListener(this);
		// Only the IME search action hides the keyboard, but any editor action with non-blank text
		// starts a search; returning true only when a search started leaves blank input to the
		// default handling.
		KeyWord.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				boolean canclick = false;
				if (KeyWord.getText().toString().trim().equals("")) { // 搜索词为空
					Toast.makeText(SearchStackActivity.this, "请输入关键字！",
							Toast.LENGTH_LONG).show();
				} else {
					canclick = true;
					popDialog.show("搜索中...");
					SearchStackThread SearchStack = new SearchStackThread();
					new Thread(SearchStack).start();
				}
				return canclick;
			}
		});

		// A caller can pass an already fetched JSON reply with a data array, which is shown with
		// no request; a parse failure leaves the list empty and only prints the stack trace.
		// Otherwise an initial search runs with an empty keyword and no city.
		if (getIntent().hasExtra("NearbyStackListData")) {

			JSONArray Data;
			try {
				Data = new JSONObject(getIntent().getStringExtra(
						"NearbyStackListData")).getJSONArray("data");
				ChargeStackItemAdapter ChargeStackItem = new ChargeStackItemAdapter(
						SearchStackActivity.this, Data, new LatLng(Lat, Lng));
				Stacklist.setAdapter(ChargeStackItem);
				Stacklist.setDivider(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			popDialog.show("");
			SearchStackThread SearchStack = new SearchStackThread(); // 线程
			new Thread(SearchStack).start();
		}

	}

	/**
	 * Wires the five delete buttons and redraws the history rows from preferences; runs at
	 * startup, after each delete and after each successful search, replacing the previous
	 * listeners each time.
	 */
	private void SearchKeySetText() {
		final Button Button1 = (Button) findViewById(R.id.cancel1);
		final Button Button2 = (Button) findViewById(R.id.cancel2);
		final Button Button3 = (Button) findViewById(R.id.cancel3);
		final Button Button4 = (Button) findViewById(R.id.cancel4);
		final Button Button5 = (Button) findViewById(R.id.cancel5);
		// Deleting slot n shifts slots n+1 to 5 up by one and blanks slot 5, so a,b,c,d,e with
		// slot 2 deleted becomes a,c,d,e and an empty slot 5. The reads see old values because the
		// editor applies nothing until commit.
		Button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = sharedPreferences.edit();
				editor.putString("SearchKey1", sharedPreferences.getString(
						"SearchKey2", ""));
				editor.putString("SearchKey2", sharedPreferences.getString(
						"SearchKey3", ""));
				editor.putString("SearchKey3", sharedPreferences.getString(
						"SearchKey4", ""));
				editor.putString("SearchKey4", sharedPreferences.getString(
						"SearchKey5", ""));
				editor.putString("SearchKey5", "");
				editor.commit();
				SearchKeySetText();
			}
		});
		Button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = sharedPreferences.edit();
				editor.putString("SearchKey2", sharedPreferences.getString(
						"SearchKey3", ""));
				editor.putString("SearchKey3", sharedPreferences.getString(
						"SearchKey4", ""));
				editor.putString("SearchKey4", sharedPreferences.getString(
						"SearchKey5", ""));
				editor.putString("SearchKey5", "");
				editor.commit();
				SearchKeySetText();
			}
		});
		Button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = sharedPreferences.edit();
				editor.putString("SearchKey3", sharedPreferences.getString(
						"SearchKey4", ""));
				editor.putString("SearchKey4", sharedPreferences.getString(
						"SearchKey5", ""));
				editor.putString("SearchKey5", "");
				editor.commit();
				SearchKeySetText();
			}
		});
		Button4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = sharedPreferences.edit();
				editor.putString("SearchKey4", sharedPreferences.getString(
						"SearchKey5", ""));
				editor.putString("SearchKey5", "");
				editor.commit();
				SearchKeySetText();
			}
		});
		Button5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = sharedPreferences.edit();
				editor.putString("SearchKey5", "");
				editor.commit();
				SearchKeySetText();

			}
		});

		// Row 1 shows the placeholder and every other row is hidden when SearchKey1 is missing or
		// empty; the checks below still re-show any later slot that is non-empty.
		if (!sharedPreferences.getString("SearchKey1", "无搜索历史").equals("无搜索历史")
				&& !sharedPreferences.getString("SearchKey1", "无搜索历史").equals("")) {
			SearchKey1.setVisibility(View.VISIBLE);
			Button1.setVisibility(View.VISIBLE);
			SearchKey1.setText(sharedPreferences.getString("SearchKey1", "无搜索历史"));
		} else {
			SearchKey1.setVisibility(View.VISIBLE);
			SearchKey1.setText("无搜索历史");

			Button1.setVisibility(View.GONE);
			SearchKey2.setVisibility(View.GONE);
			Button2.setVisibility(View.GONE);
			SearchKey3.setVisibility(View.GONE);
			Button3.setVisibility(View.GONE);
			SearchKey4.setVisibility(View.GONE);
			Button4.setVisibility(View.GONE);
			SearchKey5.setVisibility(View.GONE);
			Button5.setVisibility(View.GONE);
		}

		if (!sharedPreferences.getString("SearchKey2", "").equals("")) {
			SearchKey2.setVisibility(View.VISIBLE);
			Button2.setVisibility(View.VISIBLE);
			SearchKey2.setText(sharedPreferences.getString("SearchKey2", ""));
		} else {
			SearchKey2.setVisibility(View.GONE);
			Button2.setVisibility(View.GONE);
		}

		if (!sharedPreferences.getString("SearchKey3", "").equals("")) {
			SearchKey3.setVisibility(View.VISIBLE);
			Button3.setVisibility(View.VISIBLE);
			SearchKey3.setText(sharedPreferences.getString("SearchKey3", ""));
		} else {
			SearchKey3.setVisibility(View.GONE);
			Button3.setVisibility(View.GONE);
		}

		if (!sharedPreferences.getString("SearchKey4", "").equals("")) {
			SearchKey4.setVisibility(View.VISIBLE);
			Button4.setVisibility(View.VISIBLE);
			SearchKey4.setText(sharedPreferences.getString("SearchKey4", ""));
		} else {
			SearchKey4.setVisibility(View.GONE);
			Button4.setVisibility(View.GONE);
		}

		if (!sharedPreferences.getString("SearchKey5", "").equals("")) {
			SearchKey5.setVisibility(View.VISIBLE);
			Button5.setVisibility(View.VISIBLE);
			SearchKey5.setText(sharedPreferences.getString("SearchKey5", ""));
		} else {
			SearchKey5.setVisibility(View.GONE);
			Button5.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a request from the current fields and makes the blocking HTTP call off the main
	 * thread; each search gets its own instance and thread, so overlapping searches each post a
	 * result.
	 */
	class SearchStackThread implements Runnable {
		String responseMsg;

		@Override
		public void run() {
			String url = Config.URL + "electricitysearch.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("lat", Lat);
			requestMap.put("lng", Lng);
			requestMap.put("city", CityNameStr);
			requestMap.put("keyword", KeyWord.getText().toString().trim());
			requestMap.put("userid", Config.UserId);
			requestMap.put("isfree", 0);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap,
							SearchStackActivity.this), SearchStackActivity.this);
			// Reads the field once because onDestroy sets it to null; after that the response is
			// dropped instead of posted.
			Handler handler = SearchStackHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = ResponseStr;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and may touch views.
	 */
	Handler SearchStackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives while the activity is finishing is ignored, dialog included.
			if (SearchStackActivity.this.isFinishing()) {
				return;
			}
			if (popDialog != null && popDialog.isShowing())
				popDialog.cancel();
			String responseMsg = (String) msg.obj;
			// A response containing this text is shown as a toast as is, with no decryption or
			// parsing.
			if (responseMsg.contains("服务器")) {
				Toast toast = Toast.makeText(SearchStackActivity.this,
						responseMsg, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				int errcode;
				String message;
				try {
					// The body arrives as a quoted, escaped string, so quotes and backslashes are
					// stripped before DES decryption with Config.DesCode. Any failure in
					// decrypting, parsing or reading errcode and message ends with one
					// parse-failure toast.
					responseMsg = responseMsg.replace("\"", "");
					responseMsg = responseMsg.replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
					Log.i("返回数据", "返回数据：解密后" + responseMsg);
					json = new JSONObject(responseMsg);
					errcode = json.getInt("errcode");
					message = json.getString("message");
				} catch (Exception e) {
					Toast.makeText(SearchStackActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
					return;
				}
				// Only errcode 200 changes the list; any other code shows the server's message and
				// keeps the current list.
				if (errcode == 200) {
					JSONArray NearbyStackArray;
					try {
						NearbyStackArray = json.getJSONArray("data");
						// The adapter is replaced even for an empty array, so a search without
						// results clears the previous list before the toast.
						ChargeStackItemAdapter ChargeStackItem = new ChargeStackItemAdapter(
								SearchStackActivity.this, NearbyStackArray,
								new LatLng(Lat, Lng));
						Stacklist.setAdapter(ChargeStackItem);
						Stacklist.setDivider(null);
						if (NearbyStackArray == null
								|| NearbyStackArray.length() == 0) {
							Toast.makeText(SearchStackActivity.this, "搜索条件无结果",
									Toast.LENGTH_LONG).show();
						}
						// History changes only for a non-blank keyword, so the initial empty
						// search never touches it.
						Editor editor = sharedPreferences.edit();
						String tmp = KeyWord.getText().toString().trim();
						if (tmp == null || tmp.equals("")) {
							return;
						} else {
							// Move-to-front: the slots above the matching one shift down one place
							// and the keyword goes to SearchKey1, while a new keyword shifts all
							// slots and drops SearchKey5. Reads come from the preferences, not the
							// editor, so they return old values: with a,b,c,d,e and keyword c the
							// result is c,a,b,d,e, and with keyword x it is x,a,b,c,d.
							if (tmp.equals(sharedPreferences.getString(
									"SearchKey1", ""))) {
								// do nothing
							} else {
								if (tmp.equals(sharedPreferences.getString(
										"SearchKey2", ""))) { // 2往1换
									editor.putString(
											"SearchKey2",
											sharedPreferences.getString(
													"SearchKey1", ""));
								} else {
									if (tmp.equals(sharedPreferences.getString(
											"SearchKey3", ""))) { // 3往2换
										editor.putString(
												"SearchKey2",
												sharedPreferences.getString(
														"SearchKey1", ""));
										editor.putString(
												"SearchKey3",
												sharedPreferences.getString(
														"SearchKey2", ""));
									} else {
										if (tmp.equals(sharedPreferences
												.getString("SearchKey4", ""))) { // 4往3换
											editor.putString(
													"SearchKey2",
													sharedPreferences
															.getString(
																	"SearchKey1",
																	""));
											editor.putString(
													"SearchKey3",
													sharedPreferences
															.getString(
																	"SearchKey2",
																	""));
											editor.putString(
													"SearchKey4",
													sharedPreferences
															.getString(
																	"SearchKey3",
																	""));
										} else { // 全部后移，舍弃第5条
											editor.putString(
													"SearchKey2",
													sharedPreferences
															.getString(
																	"SearchKey1",
																	""));
											editor.putString(
													"SearchKey3",
													sharedPreferences
															.getString(
																	"SearchKey2",
																	""));
											editor.putString(
													"SearchKey4",
													sharedPreferences
															.getString(
																	"SearchKey3",
																	""));
											editor.putString(
													"SearchKey5",
													sharedPreferences
															.getString(
																	"SearchKey4",
																	""));
										}
									}
								}
							}
						}

						if (tmp == null || tmp.equals("")) {
							tmp = CityNameStr;
						}
						editor.putString("SearchKey1", tmp); // 1必须换
						editor.commit();
						SearchKeySetText();

					} catch (JSONException e) {
						Toast.makeText(SearchStackActivity.this, "解析失败", Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(SearchStackActivity.this, message, Toast.LENGTH_LONG).show();
				}

				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the handler null, any SearchStackThread still running drops its result.
		SearchStackHandler = null;
		StackMap = null;
		popDialog.dismiss();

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
		Constant.currentTab = 0;
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checkboxes act as a single choice: checking one unchecks the rest, and those unchecks
		// come back here with isChecked false and are ignored. The checked box's label becomes
		// both the city filter and the keyword, so it also enters the history after a successful
		// search.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.checkbtn1:

				checkbtn2.setChecked(false);
				checkbtn3.setChecked(false);
				checkbtn4.setChecked(false);
				checkbtn5.setChecked(false);
				break;
			case R.id.checkbtn2:
				checkbtn1.setChecked(false);
				checkbtn3.setChecked(false);
				checkbtn4.setChecked(false);
				checkbtn5.setChecked(false);
				break;

			case R.id.checkbtn3:
				checkbtn2.setChecked(false);
				checkbtn1.setChecked(false);
				checkbtn4.setChecked(false);
				checkbtn5.setChecked(false);
				break;
			case R.id.checkbtn4:

				checkbtn2.setChecked(false);
				checkbtn3.setChecked(false);
				checkbtn1.setChecked(false);
				checkbtn5.setChecked(false);
				break;
			case R.id.checkbtn5:

				checkbtn2.setChecked(false);
				checkbtn3.setChecked(false);
				checkbtn4.setChecked(false);
				checkbtn1.setChecked(false);
				break;

			}
			CityNameStr = buttonView.getText().toString();
			KeyWord.setText(CityNameStr);
			popDialog.show("搜索中...");
			SearchStackThread SearchStack = new SearchStackThread();
			new Thread(SearchStack).start();
		}
	}
}
