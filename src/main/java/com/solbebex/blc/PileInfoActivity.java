/*
 * Shows the details of one charging pile and starts a charging session on a chosen gun. onCreate
 * binds the views and starts PileInfoThread, which either reuses a "pileinfo" intent extra or
 * posts pileid and userid to pileinfo.do. The raw reply reaches PileInfoHandler as message 0,
 * which decrypts it, fills the screen, decides which gun radio buttons can be used and builds the
 * billing dialog. The start button opens a confirmation dialog whose OK runs startChargeThread,
 * and its reply comes back as message 1. On success the returned clear id is stored in Config and
 * the preferences, and control passes to MainActivity on tab 1.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.AmountRuleItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.wxapi.WXPayEntryActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PileInfoActivity extends Activity
{
	PopDialog mPopDialog;
	/**
	 * PileId comes from the launching intent. GumId is either the intent's preset gun or "1".."4"
	 * from the radio group, and an empty GumId blocks starting a charge.
	 */
	String PileId = "", GumId = "";
	double lat = 0.0, lng = 0.0;
	TextView Balance;
	RadioGroup radioGroup;
	RadioButton[] radioButtons;
	JSONArray GunNumList;
	String ChooseDate;
	int YEAR, MONTH, DAY;
	Calendar calendar;
	/**
	 * Holds the "data" object of the pileinfo reply. BarchDialog and the message-1 branch both
	 * read it, so message 0 must have succeeded before either runs.
	 */
	JSONObject Data;
	Dialog BarchDialog, TipDialog;
	Dialog mDialog;
	SharedPreferences sharedPreferences;

	/**
	 * Created on the main thread, so both worker threads deliver their replies here. Message what
	 * 0 is the pile info and what 1 is the start-charge result.
	 */
	Handler PileInfoHandler = new Handler()
	{
		JSONObject json;

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg)
		{
			// A reply is dropped once the activity is finishing or when the progress dialog is no
			// longer showing. So a reply that arrives after the dialog was closed changes nothing.
			if (!isFinishing())
				if (mPopDialog != null && mPopDialog.isShowing())
				{
					mPopDialog.cancel();
					String responseMsg = (String) msg.obj;
					// 处理返回
					if (responseMsg.contains("服务器"))
					{
						Toast.makeText(PileInfoActivity.this, responseMsg,
								Toast.LENGTH_LONG).show();
					} else
					{
						int errcode;
						String message;
						try
						{
							responseMsg = (String) msg.obj;
							// The reply arrives as a quoted, escaped string. Quotes and
							// backslashes are removed before DES decryption with Config.DesCode,
							// and the result must be JSON with errcode and message fields.
							responseMsg = Des.decryptDES(
									responseMsg.replace("\"", "").replace("\\",
											""), Config.DesCode);

							LogUtil.Log("i",
									msg.what == 0 ? "pileinfo" : "startCharge返回数据",
									responseMsg);
							json = new JSONObject(responseMsg);
							errcode = json.getInt("errcode");
							message = json.getString("message");
						} catch (Exception e)
						{
							LogUtil.Log("e", msg.what == 0 ? "pileinfo" : "返回数据",
									responseMsg);
							Toast.makeText(PileInfoActivity.this, "数据解析失败",
									Toast.LENGTH_LONG).show();
							// Any decrypt or parse failure ends handling here after a toast.
							return;
						}
						if (errcode == 200)
						{
							try
							{
								switch (msg.what)
								{
								case 0:
									Data = json.getJSONObject("data");
									int state = Data.getInt("state");
									// State 3 shows a dialog whose button closes both the dialog
									// and the activity. The fields below are still filled while it
									// is open.
									if (state == 3)
									{
										mDialog = new PublicView().TipDialog1(PileInfoActivity.this,
												"设备离线",
												new View.OnClickListener()
												{

													@Override
													public void onClick(
															View arg0)
													{
														mDialog.dismiss();
														finish();
													}
												});
									}
									((TextView) findViewById(R.id.stack_name))
											.setText(Data.getString("sitename"));
									((TextView) findViewById(R.id.pile_name))
											.setText(Data.getString("pile_number"));
									((TextView) findViewById(R.id.pile_number))
											.setText(Data.getString("pileid"));
									((TextView) findViewById(R.id.dev_type))
											.setText(Data.getString("deviceTypeDesc"));
									((TextView) findViewById(R.id.gum_type))
											.setText(Data.getString("chargingTypeDesc"));
									((TextView) findViewById(R.id.gum_U))
											.setText(Data.getString("vo"));
									((TextView) findViewById(R.id.gum_I))
											.setText(Data.getString("cu"));

									((TextView) findViewById(R.id.stack_name))
											.setText(Data.getString("sitename"));
									// deviceType "1" selects stack_img5 and any other value
									// selects stack_img3. The message-1 label uses the same test
									// to choose 慢 or 快.
									if (Data.getString("deviceType")
											.equals("1"))
									{
										((ImageView) findViewById(R.id.imageView1))
												.setBackground(getResources()
														.getDrawable(
																R.drawable.stack_img5));
									} else
									{
										((ImageView) findViewById(R.id.imageView1))
												.setBackground(getResources()
														.getDrawable(
																R.drawable.stack_img3));
									}
									// Each element of chargeGunNumList maps by index to
									// radioButtons, so element 0 is gun "1". Only as many buttons
									// as there are elements are made visible.
									JSONArray jj = Data
											.getJSONArray("chargeGunNumList");
									Boolean isorder = false;
									// When the intent presets a gun, the buttons only show which
									// gun has isOrder set and cannot be changed.
									if (getIntent().hasExtra("GumId"))
									{
										for (int i = 0; i < jj.length(); i++)
										{
											JSONObject j = jj
													.getJSONObject(i);
											// Calling setChecked here also fires the radio group
											// listener, so a booked gun sets GumId.
											radioButtons[i].setChecked(j
													.getBoolean("isOrder"));
											radioButtons[i]
													.setEnabled(false);
											radioButtons[i]
													.setVisibility(View.VISIBLE);
										}
									} else
									{
										for (int i = 0; i < jj.length(); i++)
										{
											radioButtons[i]
													.setVisibility(View.VISIBLE);
											JSONObject j = jj
													.getJSONObject(i);
											if (j.getBoolean("isOrder"))
											{
												isorder = true;
											}

										}
										// If any gun is booked, every button is frozen and shows
										// its isOrder value, the same as in the preset case.
										if (isorder)
										{
											for (int i = 0; i < jj.length(); i++)
											{
												radioButtons[i]
														.setVisibility(View.VISIBLE);
												radioButtons[i]
														.setEnabled(false);
												JSONObject j = jj
														.getJSONObject(i);
												radioButtons[i].setChecked(j
														.getBoolean("isOrder"));
											}
										} else
										{
											for (int i = 0; i < jj.length(); i++)
											{
												radioButtons[i]
														.setVisibility(View.VISIBLE);
												JSONObject j = jj
														.getJSONObject(i);
												// With no booking, a gun can be selected only when
												// its state is 0 or 1. For example, states [0, 2]
												// enable the first button and disable the second.
												if (j.getInt("state") != 0
														&& j.getInt("state") != 1)
													radioButtons[i]
															.setEnabled(false);
												else
													radioButtons[i]
															.setEnabled(true);
											}
										}

									}
									// Builds the billing rules dialog from Data but does not show
									// it. The bilingRules button shows it later.
									BarchDialog();
									break;
								case 1:
									// On a successful start, data is the clear id. It is kept in
									// Config and saved under "clearid" so it survives a restart.
									// Index2Fm's static fields are set before MainActivity opens.
									Config.CLEARID = json.getString("data");
									SharedPreferences.Editor editor = sharedPreferences
											.edit();
									editor.putString("clearid",
											Config.CLEARID);
									editor.commit();
									Config.isChargeing = true;
									Index2Fm.PileId = PileId;
									Index2Fm.Gun_num = GumId;
									Intent intent = new Intent();
									intent.setClass(
											getApplicationContext(),
											MainActivity.class);
									intent.putExtra("PileId", PileId);
									intent.putExtra("GumId", GumId);
									try
									{
										intent.putExtra("StackName",
												Data.getString("sitename"));
										// Builds a label from pile_number, the text
										// PublicMethod.getGunid returns for GumId, and a speed
										// mark taken from deviceType.
										intent.putExtra(
												"PileidInfo",
												new StringBuilder(Data
														.getString("pile_number"))
														.append(" 桩  ")
														.append(PublicMethod
																.getGunid(GumId))
														.append(" 号枪 (")
														.append(Data.getString(
																"deviceType")
																.equals("1") ? "慢"
																: "快")
														.append(")")
														.toString());
										intent.putExtra("amountRule",
												Data.getString("amountRule"));
										intent.putExtra("servicemoney",
												Data.getString("servicemoney"));
									} catch (JSONException e)
									{
										// A missing field only leaves out the remaining extras,
										// and navigation still happens.
										e.printStackTrace();
									}
									intent.putExtra("currentTab", 1);
									// CLEAR_TOP brings an existing MainActivity in the task
									// forward and closes the activities above it. currentTab 1
									// picks its tab.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
									break;
								default:
									break;
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}

						} else if (msg.what == 1)
						{
							// A start reply other than 200 shows a fixed failure dialog and does
							// not use the server message.
							new PublicView().TipDialog2(
									PileInfoActivity.this, "充电启动失败",
									"请检查设备是否已连接，抢号是否正确，如果已连接您可以尝试重新开始充电，或更换一台设备充电",
									null);
						} else
						{
							// A pile info reply other than 200 shows the server's message.
							new PublicView().TipDialog1(
									PileInfoActivity.this, message, null);
						}
						super.handleMessage(msg);
					}
				}
		}
	};

	/**
	 * Binds the views and fills radioButtons before the worker thread starts, because the handler
	 * indexes radioButtons. The progress dialog is shown first because the handler only acts while
	 * it is showing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pileinfoview);
		sharedPreferences = getSharedPreferences(Config.TAG + "AppConfig", MODE_PRIVATE);

		mPopDialog = new PopDialog(this);
		mPopDialog.show("获取电桩详情");
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		// Four buttons, radio0 to radio3, map to guns "1" to "4".
		radioButtons = new RadioButton[4];
		radioButtons[0] = (RadioButton) findViewById(R.id.radio0);
		radioButtons[1] = (RadioButton) findViewById(R.id.radio1);
		radioButtons[2] = (RadioButton) findViewById(R.id.radio2);
		radioButtons[3] = (RadioButton) findViewById(R.id.radio3);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						switch (checkedId)
						{
						case R.id.radio0:
							// The isChecked test makes sure GumId is set only for a button that is
							// now checked.
							if (radioButtons[0].isChecked())
							{
								GumId = "1";
							}
							break;
						case R.id.radio1:
							if (radioButtons[1].isChecked())
							{
								GumId = "2";
							}
							break;
						case R.id.radio2:
							if (radioButtons[2].isChecked())
							{
								GumId = "3";
							}
							break;
						case R.id.radio3:
							if (radioButtons[3].isChecked())
							{
								GumId = "4";
							}
							break;
						default:
							break;
						}
						LogUtil.Log("i", "GumId", GumId);
					}
				});
		findViewById(R.id.bilingRules).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// BarchDialog stays null until a pile info reply succeeds, so this button does
				// nothing before then.
				if (BarchDialog != null && !BarchDialog.isShowing())
				{
					BarchDialog.show();
				}
			}
		});
		findViewById(R.id.pileinfo_back).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View arg0)
					{
						finish();
					}
				});
		findViewById(R.id.startCharge).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View arg0)
					{
						// With no gun chosen, the dialog explains that busy or faulty guns cannot
						// be selected.
						if (GumId == null || GumId.equals(""))
						{
							new PublicView()
									.TipDialog(
											PileInfoActivity.this,
											"请选择充电桩，如果无法选择则证明该桩正忙或故障，请选择其他充电桩！",
											null);
						} else
						{
							TipDialog();
						}
					}
				});
		Balance = (TextView) findViewById(R.id.balance);
		// Config.UserAccout is parsed as a number. A balance of 10 or less shows the recharge tip,
		// and a non-numeric value makes Double.valueOf throw.
		if (Double.valueOf(Config.UserAccout) <= 10)
			findViewById(R.id.recharge_tip).setVisibility(View.VISIBLE);
		Balance.setText(Config.UserAccout);
		findViewById(R.id.recharge_balance).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.setClass(PileInfoActivity.this,
								WXPayEntryActivity.class);
						startActivity(intent);
					}
				});
		// These extras are read before the thread starts, because the thread sends PileId.
		if (getIntent().hasExtra("PileId"))
			PileId = getIntent().getStringExtra("PileId");
		if (getIntent().hasExtra("GumId"))
			GumId = getIntent().getStringExtra("GumId");
		PileInfoThread rt = new PileInfoThread();
		new Thread(rt).start();
	}

	class PileInfoThread implements Runnable
	{
		public void run()
		{
			Message msg = PileInfoHandler.obtainMessage();
			msg.what = 0;
			// A "pileinfo" extra supplies the encrypted reply directly and skips the network call.
			// Either way the handler receives the same kind of string.
			if (getIntent().hasExtra("pileinfo"))
			{
				msg.obj = getIntent().getStringExtra("pileinfo");
			} else
			{
				String url = Config.URL + "pileinfo.do";
				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("pileid", PileId);
				requestMap.put("userid", Config.UserId);
				String ResponseStr = HttpClient.RequestServer(url,
						PublicMethod.getMapParams(requestMap,
								PileInfoActivity.this), PileInfoActivity.this);
				msg.obj = ResponseStr;
			}
			PileInfoHandler.sendMessage(msg);
		}
	}

	/**
	 * Produces message 1 by posting clearid, userid, pileid and gun_num to startchanging.do. It
	 * only runs after the user confirms the gun dialog.
	 */
	class startChargeThread implements Runnable
	{
		public void run()
		{
			Message msg = PileInfoHandler.obtainMessage();
			Map<String, Object> requestMap = new HashMap<String, Object>();
			String url = Config.URL + "startchanging.do";
			requestMap.put("clearid", Config.CLEARID);
			requestMap.put("userid", Config.UserId);
			requestMap.put("pileid", PileId);
			requestMap.put("gun_num", GumId);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap,
							getApplicationContext()), PileInfoActivity.this);
			if (PileInfoHandler != null)
			{
				msg.obj = ResponseStr;
				msg.what = 1;
				PileInfoHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Fills branch_view with the amountRule list and servicemoney from Data. If either field is
	 * missing, the dialog is still created with empty views and only the intent's amountRule extra
	 * is logged.
	 */
	public void BarchDialog()
	{
		View mView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.branch_view, null);
		BarchDialog = new Dialog(this, R.style.mydialog);
		try
		{
			JSONArray branch = Data.getJSONArray("amountRule");
			((ListView) mView.findViewById(R.id.listview))
					.setAdapter(new AmountRuleItemAdapter(this, branch));
			((TextView) mView.findViewById(R.id.servicemoney)).setText(Data
					.getString("servicemoney"));
		} catch (JSONException e1)
		{
			LogUtil.Log("e", "价格", getIntent().getStringExtra("amountRule"));
		}
		mView.findViewById(R.id.close).setOnClickListener(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						if (BarchDialog.isShowing())
							BarchDialog.cancel();
					}
				});
		BarchDialog.setContentView(mView);
		BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
	}

	/**
	 * Asks the user to confirm the car is plugged into the chosen gun. Confirming shows the
	 * progress dialog before starting startChargeThread, because the handler drops replies while
	 * that dialog is hidden.
	 */
	public void TipDialog()
	{
		TipDialog = new PublicView().TipDialog(
				PileInfoActivity.this,
				"请确保您的爱车\n连接在充电枪 " + PublicMethod.getGunid(GumId) + " 接口上",
				new OnClickListener()
				{
					public void onClick(View v)
					{
						mPopDialog.show("");
						startChargeThread sct = new startChargeThread();
						new Thread(sct).start();
						TipDialog.dismiss();
					}
				});
	}
}
