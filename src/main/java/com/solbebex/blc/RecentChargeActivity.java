/*
 * Lists the user's charge records. onCreate shows a progress dialog and starts ChargeThread, which
 * posts a page size of 10, a zero-based page index and the user id to chargerecord.do.
 * ChargeThread hands the raw reply to ChargeHandler on the main thread. The handler decrypts and
 * parses the reply, then either shows an empty-state view or fills the list through
 * RecentItemAdapter, passing it the same request map. Both back paths set Constant.currentTab to 2
 * before finishing.
 */
package com.solbebex.blc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jalbedor.blc.adpter.RecentItemAdapter;
import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PopDialog;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Constant;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentChargeActivity extends Activity implements
		OnClickListener
{
	/**
	 * ChargeThread builds this map and RecentItemAdapter receives it, so it holds the parameters
	 * of the last page request.
	 */
	Map<String, Object> requestMap;
	/**
	 * pageindex counts from 1, but the request sends pageindex - 1, so the first page goes out as
	 * 0.
	 */
	int pageindex = 1, Total = 1;
	ListView RecentChargeList;
	PopDialog mPopDialog;

	Handler ChargeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!isFinishing())
			{

				// The reply is handled whether or not the progress dialog is still showing. Only
				// the finishing check stops it.
				if (mPopDialog != null && mPopDialog.isShowing())
					mPopDialog.cancel();
				Log.i("返回数据", "返回数据：解密前" + (String) msg.obj);
				String responseMsg = (String) msg.obj;
				// A reply containing "服务器" is plain error text and is shown without decrypting.
				if (responseMsg.contains("服务器"))
				{
					Toast.makeText(RecentChargeActivity.this, responseMsg,
							Toast.LENGTH_LONG).show();
				} else
				{
					try
					{
						responseMsg = (String) msg.obj;
						// Quotes and backslashes are removed from the reply before DES decryption
						// with Config.DesCode.
						responseMsg = Des.decryptDES(
								responseMsg.replace("\"", "").replace("\\", ""),
								Config.DesCode);
						LogUtil.Log("i", "返回数据 充电记录接口", responseMsg);
						JSONObject json = new JSONObject(responseMsg);
						String message = json.getString("message");
						int errcode = json.getInt("errcode");
						if (errcode == 200)
						{
							// isOver is true only when total is below 10. For example, total 7
							// gives 7/10 = 0, which is true, and total 25 gives 2, which is false.
							Boolean isOver = json.getInt("total") / 10 == 0;
							JSONArray Json = json.getJSONArray("data");
							// An empty data array shows list_null and leaves the list without an
							// adapter.
							if (Json.length() == 0)
							{
								Toast.makeText(RecentChargeActivity.this,
										"无充电记录", Toast.LENGTH_LONG).show();
								findViewById(R.id.list_null).setVisibility(
										View.VISIBLE);
							} else
							{
								RecentItemAdapter RecentItemAdp = new RecentItemAdapter(
										RecentChargeActivity.this, Json,
										requestMap, isOver);
								RecentChargeList.setAdapter(RecentItemAdp);
								RecentChargeList.setDivider(null);
							}
						} else
						{
							Toast.makeText(RecentChargeActivity.this, message,
									Toast.LENGTH_LONG).show();
							return;
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(RecentChargeActivity.this, "数据解析失败",
								Toast.LENGTH_LONG).show();
						return;
					}
					super.handleMessage(msg);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recentchargeview);

		mPopDialog = new PopDialog(this);
		RecentChargeList = (ListView) findViewById(R.id.recent_list);

		Button Back = (Button) findViewById(R.id.recentcharge_back);
		Back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Sets tab 2 before closing, the same as onBackPressed does.
				Constant.currentTab = 2;
				finish();
			}
		});
		mPopDialog.show("");
		ChargeThread rt = new ChargeThread();
		new Thread(rt).start();
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}

	class ChargeThread implements Runnable
	{
		String responseMsg;

		public void run()
		{
			String url;
			url = Config.URL + "chargerecord.do";
			requestMap = new HashMap<String, Object>();
			requestMap.put("pagesize", 10);
			requestMap.put("pageindex", pageindex - 1);
			requestMap.put("userid", Config.UserId);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap,
							RecentChargeActivity.this), RecentChargeActivity.this);
			Message msg = ChargeHandler.obtainMessage();
			msg.obj = ResponseStr;

			ChargeHandler.sendMessage(msg);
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
		Constant.currentTab = 2;
		finish();
	}
}
