/*
 * Sends blocking form-encoded POST requests and returns one String: the raw response body on
 * success, or a fixed Chinese error text. Each call creates its own client and shuts it down, so
 * callers must run it off the UI thread. The Activity overload also DES-decrypts the body with
 * Config.DesCode to read errcode. On errcode 549 it calls Logout and posts a dialog back to the UI
 * thread that offers the login screen or the main screen.
 */
package com.jalbedor.blc.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.solbebex.blc.LoginActivity;
import com.solbebex.blc.MainActivity;
import com.solbebex.blc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
	// 请求超时时间设置
	private static final int REQUEST_TIMEOUT = 1000 * 60;
	// 数据返回延迟时间
	private static final int SO_TIMEOUT = 1000 * 90;

	/**
	 * Reassigned on every Logout call and only read there.
	 */
	static SharedPreferences sharedPreferences;

	/**
	 * Post
	 * 
	 * @param url  请求地址
	 * @param map  参数集合
	 * @param mContext 上下文
	 */
	public static String RequestServer(String url, Map<String, String> map, final Activity mContext) {
		// Connect timeout is 60000 ms and read timeout is 90000 ms, so a dead server can block the
		// call for about a minute and a half.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		org.apache.http.client.HttpClient client = new DefaultHttpClient(httpParams);
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field, in the map's iteration order; a null map throws
		// before any request is built.
		for (Map.Entry<String, String> m : map.entrySet()) {
			params.add(new BasicNameValuePair(m.getKey(), m.getValue()));
		}
		HttpResponse response = null;
		String Msg = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			response = client.execute(request);
			// Only status 200 counts as success; any other status discards the body and returns
			// the fixed "no response" text.
			if (response.getStatusLine().getStatusCode() == 200) {
				final CookieStore cookieStore = ((DefaultHttpClient) client).getCookieStore();
				// 获取全部的cookie
				cookieStore.getCookies();
				// 获取返回的消息实体内容
				Msg = EntityUtils.toString(response.getEntity());
				try {
					// Every double quote and backslash is stripped before decrypting; for example
					// a body of "ab\c" becomes abc. Msg keeps the encrypted body, so the decrypted
					// text is only inspected and logged, never returned.
					String responseMsg = Des.decryptDES(Msg.replace("\"", "").replace("\\", ""), Config.DesCode);
					JSONObject json = new JSONObject(responseMsg);
					String Tag = json.getString("errcode");
					// errcode is compared as a string. Logout runs here on the calling thread
					// before the dialog is posted.
					if (Tag.equals("549")) {
						Logout(mContext);
						// Dialog views may only be touched on the UI thread, so the dialog is
						// built inside runOnUiThread.
						mContext.runOnUiThread(new Runnable() { public void run() {
						try {
							LogUtil.Log("i", "Handler():", json.getString("message"));
							final View mView = LayoutInflater.from(mContext).inflate(R.layout.tip_dialog_view, null);
							final Dialog BarchDialog = new Dialog(mContext, R.style.mydialog);
							((TextView) mView.findViewById(R.id.msg)).setText(json.getString("message"));
							mView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									BarchDialog.cancel();
									Intent mIntent=new  Intent(mContext, LoginActivity.class);
									// CLEAR_TOP plus finish() removes the current screen so Back
									// does not return to it.
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mContext.startActivity(mIntent);
									mContext.finish();
								}
							});
							mView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									BarchDialog.cancel();
									Intent mIntent=new  Intent(mContext, MainActivity.class);
									mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									mContext.startActivity(mIntent);
									mContext.finish();
								}
							});
							BarchDialog.setContentView(mView);
							BarchDialog.getWindow().setWindowAnimations(R.style.PopupAnimation1);
							BarchDialog.show();
						} catch (JSONException e) {
						}
						}});
					} else {
						// For other codes, the log shows the URL path relative to Config.URL and
						// the decrypted reply.
						LogUtil.Log("i", json.getString("errcode") + ":" + url.replace(Config.URL, ""), responseMsg);
					}
				} catch (Exception e) {
					// Any failure in decrypting, parsing or reading errcode replaces the body with
					// this error text.
					Msg = "服务器响应错误数据，数据请求失败";
				}
			} else {
				Msg = "服务器无响应，数据请求失败";
			}

		} catch (Exception e) {
			// The exception text is matched in order: "timed out" is checked first, then
			// "refused". Every other failure gets the generic "connection failed" text.
			if (e.toString().contains("timed out")) {
				Msg = "连接服务器超时,请检查网络";
			} else if (e.toString().contains("refused")) {
				Msg = "无法连接到服务器,请检查网络";
			} else if (e.toString().contains("Connection to http")) {
				Msg = "连接服务器失败,请检查网络";
			} else {
				Msg = "连接服务器失败,请检查网络";
			}
			LogUtil.Log("e", "HttpClient", e.toString());
		}
		// Shutdown runs after both success and failure because every exception above is caught, so
		// no connection is left open.
		client.getConnectionManager().shutdown();
		return Msg;
	}

	/**
	 * 清除登录状态
	 */
	public static void Logout(Context mContext) {
		Config.isLogin = false;
		Config.loginName = "";
		Config.UserId = "";
		Config.isChargeing = false;
		sharedPreferences = mContext.getSharedPreferences(Config.TAG + "AppConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = sharedPreferences.edit();
		mEditor.putString("password", "");
		mEditor.putBoolean("auto_logon", false);
		mEditor.putString("token", "");
		mEditor.commit();
	}

	/**
	 * Post
	 * 
	 * @param url
	 *            请求地址
	 * @param map
	 *            参数集合
	 */
	public static String RequestServer(String url, Map<String, String> map) {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		org.apache.http.client.HttpClient client = new DefaultHttpClient(httpParams);
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> m : map.entrySet()) {
			params.add(new BasicNameValuePair(m.getKey(), m.getValue()));
		}
		HttpResponse response = null;
		String Msg = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				final CookieStore cookieStore = ((DefaultHttpClient) client).getCookieStore();
				// 获取全部的cookie
				cookieStore.getCookies();
				// 获取返回的消息实体内容
				Msg = EntityUtils.toString(response.getEntity());

			} else {
				Msg = "服务器无响应，数据请求失败";
			}
		} catch (Exception e) {
			if (e.toString().contains("timed out")) {
				Msg = "连接服务器超时,请检查网络";
			} else if (e.toString().contains("refused")) {
				Msg = "无法连接到服务器,请检查网络";
			} else {
				Msg = "连接服务器失败,请检查网络";
			}
			LogUtil.Log("e", "HttpClient", e.toString());

		}
		// Every outcome, including the error texts, is logged with the URL path relative to
		// Config.URL.
		LogUtil.Log("i", "url:" + url.replace(Config.URL, ""), Msg);
		client.getConnectionManager().shutdown();
		return Msg;
	}
}
