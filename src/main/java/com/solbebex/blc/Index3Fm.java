/*
 * Builds the "me" tab. It wires menu rows to their activities, sends most of them to a login
 * prompt when Config.isLogin is false, and draws a circular avatar. On every resume it shows
 * either the logged-out bar, with login and register buttons, or the logged-in bar; for a
 * logged-in user it also starts UserInfoThread. That thread posts the raw reply to
 * UserInfoHandler, which decrypts and parses it on the main thread, rounds the balance to two
 * places, caches it in Config.UserAccout and displays it. onStop clears pending messages and
 * onDestroy nulls the handler, so late replies are dropped.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.LogUtil;
import com.jalbedor.blc.util.PublicMethod;
import com.solbebex.blc.wxapi.WXPayEntryActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Index3Fm extends Fragment {
	/**
	 * Both views are looked up in onActivityCreated; onResume and the handler write to them
	 * afterwards.
	 */
	TextView LoginName;
	TextView accout;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.Log("i", "Tab", "Index3Fm____onAttach");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.Log("i", "Tab", "Index3Fm____onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.Log("i", "Tab", "Index3Fm____onCreateView");
		View v = inflater.inflate(R.layout.index3view, container, false);
		
		
		return v;
		
	}
	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.Log("i", "Tab", "Index3Fm____onActivityCreated");
		// Views are looked up here because getView() returns the layout inflated by onCreateView
		// only once that method has run.
		LoginName = (TextView) getView().findViewById(R.id.login_name);
		accout = (TextView) getView().findViewById(R.id.accout);
		getView().findViewById(R.id.me_order).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A logged-out user gets the shared login prompt instead of the screen, and the
				// protected rows below repeat this check.
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), OrderRecordActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		getView().findViewById(R.id.me).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), UserInfoActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		// Settings and messages open without any login check.
		getView().findViewById(R.id.setting).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
			
		});
		getView().findViewById(R.id.me_accout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), WXPayEntryActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		getView().findViewById(R.id.my_msg).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyMSgActivity.class);
				startActivity(intent);
			}
			
		});
		getView().findViewById(R.id.me_charge).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), RecentChargeActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		getView().findViewById(R.id.me_recharge).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), RechargeRecordActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		getView().findViewById(R.id.me_collect).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), MyCollectActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
		// The stock head drawable is cropped to a circle by toRoundBitmap and then used as the
		// button background.
		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.head);
		Drawable mDrawable = new BitmapDrawable(getResources(),
				toRoundBitmap(mBitmap));
		ImageButton Head = (ImageButton)getView().findViewById(R.id.me_headimg);
		Head.setBackground(mDrawable);
		Head.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Config.isLogin) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), UserInfoActivity.class);
					startActivity(intent);
				} else {
					new PublicView().LoginTipDialog(getActivity(), null);
				}
			}
			
		});
	}
	@Override
	public void onStart() {
		super.onStart();
		LogUtil.Log("i", "Tab", "Index3Fm____onStart");
	}
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.Log("i", "Tab", "Index3Fm____onResume");
		// This runs on every resume, so coming back from login or another screen refreshes the
		// bars and the balance.
		if (Config.isLogin) {
			((RelativeLayout)getView().findViewById(R.id.bar1_view)).setVisibility(View.GONE);
			((RelativeLayout)getView().findViewById(R.id.bar2_view)).setVisibility(View.VISIBLE);
			UserInfoThread rt=new UserInfoThread();
			new Thread(rt).start();
			// The cached balance is shown at once, and the handler overwrites it when the fetch
			// completes.
			accout.setText("￥ "+Config.UserAccout);
			LoginName.setText(Config.loginName);
		} else {
			LoginName.setText("未登录");
			((RelativeLayout)getView().findViewById(R.id.bar1_view)).setVisibility(View.VISIBLE);
			((RelativeLayout)getView().findViewById(R.id.bar2_view)).setVisibility(View.GONE);
			
			// Listeners for the logged-out bar are bound only in this branch, each time the
			// fragment resumes while logged out.
			getView().findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									LoginActivity.class);
							getActivity().startActivity(intent);
						}
					});
			getView().findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							RegisterActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.Log("i", "Tab", "Index3Fm____onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		// Removes every queued reply so the handler does not update views while the fragment is
		// stopped.
		UserInfoHandler.removeCallbacksAndMessages(null);
		LogUtil.Log("i", "Tab", "Index3Fm____onStop");
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.Log("i", "Tab", "Index3Fm____onDestroyView");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker checks for null before posting, so a request that finishes after this point
		// is discarded.
		UserInfoHandler = null;
		LogUtil.Log("i", "Tab", "Index3Fm____onDestroy");
	}
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.Log("i", "Tab", "Index3Fm____onDetach");
	}
	
	/**
	 * 获取个人信息
	 */
	class UserInfoThread implements Runnable {
		String responseMsg;

		public void run() {
			String url = Config.URL + "userinfo.do";
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("userid",Config.UserId);
			String ResponseStr = HttpClient.RequestServer(url,
					PublicMethod.getMapParams(requestMap,getActivity()),getActivity());
			
			// The handler is null once onDestroy has run, and the check skips posting in that
			// case.
			if (UserInfoHandler!=null) {
				Message msg = UserInfoHandler.obtainMessage();
				msg.obj = ResponseStr;
				UserInfoHandler.sendMessage(msg);
			}
		}
	}
	
	Handler UserInfoHandler = new Handler() {
		JSONObject json;
		@Override
		public void handleMessage(Message msg) {
			// Returns early when the fragment is detached or its activity is finishing, since the
			// toasts and views below need a live activity.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			String responseMsg=(String) msg.obj;
			// A reply containing this fixed phrase is treated as text to show directly, not as
			// ciphertext.
			if (responseMsg.contains("服务器")) {
				Toast.makeText(getActivity(), responseMsg, Toast.LENGTH_LONG).show();
			} else {
				int errcode;
				String message;
				try {
					// Quotes and backslashes are removed before DES decryption.
					responseMsg = responseMsg.replace("\"", "");
					responseMsg = responseMsg.replace("\\", "");
					responseMsg = Des.decryptDES(responseMsg, Config.DesCode);
					LogUtil.Log("i", "返回数据", "解密后：" + responseMsg);
					json = new JSONObject(responseMsg);
					errcode = json.getInt("errcode");
					message = json.getString("message");
				} catch (Exception e) {
					Toast.makeText(getActivity(), "无法获取数据，请稍后重试",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (errcode == 200) {
					try {
						JSONObject Data= json.getJSONObject("data");
						LogUtil.Log("i", "userinfo",Data.toString());
						// An empty data object is treated as a server error and leaves the
						// displayed balance unchanged.
						if (Data.length()==0) {
							Toast.makeText(getActivity(), "服务器返回数据错误！", Toast.LENGTH_SHORT)
							.show();
							return;
						}
						// Rounds half up to two places, so "12.345" becomes 12.35 and "12" becomes
						// 12.00; the string form is cached for the next onResume.
						BigDecimal bd = new BigDecimal(Data.getString("balance")).setScale(2, BigDecimal.ROUND_HALF_UP);  
						Config.UserAccout=""+bd;
						accout.setText("￥ "+Config.UserAccout);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "无法获取数据，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
					
				} else {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Crops the centred square of the bitmap and masks it to a circle. It first draws a rounded
	 * rect whose radius is half the side, then draws the bitmap with SRC_IN so only pixels inside
	 * that shape remain.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			// This is integer division, so a width of 101 gives a radius of 50.
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			// height is overwritten so that the output bitmap created below is square.
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			// For a 200x100 bitmap, clip is 50, so src is (50,0,150,100) and dst is (0,0,100,100).
			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		// With SRC_IN only the mask's alpha matters, so this colour never shows in the result.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears the canvas to fully transparent so pixels outside the circle stay see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
