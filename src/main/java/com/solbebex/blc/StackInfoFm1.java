/*
 * First tab of the site screen: fills in name, address, fast and slow pile counts and the pile
 * list from StackInfoActivity.StackInfo, and offers call and navigation buttons. onActivityCreated
 * wires both buttons first, then copies lat, lng and mobile from StackInfo into fields that the
 * click handlers read later. The call button asks for confirmation before dialling the number. The
 * navigation button opens navigation in the Baidu Map app when that app is installed, and
 * otherwise starts MapViewActivity with the site's coordinates. The remaining lifecycle methods
 * only log.
 */
package com.solbebex.blc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.jalbedor.blc.adpter.StackInfoAdapter;
import com.jalbedor.blc.publicview.PublicView;
import com.jalbedor.blc.util.PublicMethod;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 站点信息
 * 
 */
public class StackInfoFm1 extends Fragment {

	/**
	 * Filled from StackInfo in onActivityCreated and used as the destination by both navigation
	 * paths.
	 */
	Double lat, lng;
	/**
	 * Kept in a field so the confirm listener can cancel the same dialog that holds it.
	 */
	Dialog TipDialog;// 弹出式模态窗口
	/**
	 * Starts empty, so until "mobile" is read the call button shows the no-number dialog.
	 */
	String tel = "";// 电话号码

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("Tab", "StackInfoFm1____onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Tab", "StackInfoFm1____onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("Tab", "StackInfoFm1____onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.stackinfofm1, container, false);
		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView() is non-null from here on because onCreateView has already returned the layout.
		super.onActivityCreated(savedInstanceState);
		// 拨打电话
		((Button) getView().findViewById(R.id.stack_tel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A null or empty number shows an information dialog instead of the
						// confirmation.
						if (tel != null && !tel.equals("")) {
							TipDialog = new PublicView()
									.TipDialog(
											getActivity(),
											"站内电话：" + tel + "\n是否拨打电话？",
											new OnClickListener() {
												@Override
												public void onClick(View arg0) {
													// ACTION_CALL dials straight away instead of opening
													// the dialer; a number such as 12345 becomes the URI
													// tel:12345.
													Intent mIntent = new Intent(
															Intent.ACTION_CALL,
															Uri.parse("tel:"
																	+ tel));
													startActivity(mIntent);
													TipDialog.cancel();
												}
											});
						} else {
							new PublicView().TipDialog1(getActivity(),
									"不好意思！\n该电站未设置站内号码！", null);
						}
					}
				});
		// 导航
		((Button) getView().findViewById(R.id.stackinfo_naigation))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A fresh two-button dialog is built on every tap; button1's action
						// depends on whether the app is installed, and button2 only closes the
						// dialog.
						View View1 = LayoutInflater.from(getActivity())
								.inflate(R.layout.tip_dialog_view, null);
						final Dialog BarchDialog = new Dialog(getActivity(),
								R.style.mydialog);
						// Checks the installed package named "com.baidu.BaiduMap" to choose
						// between app navigation and the in-app map screen.
						if (PublicMethod.isAppInstalled(getActivity(),
								"com.baidu.BaiduMap")) {
							((TextView) View1.findViewById(R.id.msg))
									.setText("打开百度地图？");
							View1.findViewById(R.id.button1).setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											BarchDialog.cancel();
											NaviParaOption para = new NaviParaOption();
											// The start point comes from the host activity's "lat"
											// and "lng" intent extras, each 0 when the extra is
											// absent; the end point is the site position.
											para.startPoint(new LatLng(
													getActivity().getIntent()
															.getDoubleExtra(
																	"lat", 0),
													getActivity().getIntent()
															.getDoubleExtra(
																	"lng", 0)));
											para.startName("我的位置");
											para.endPoint(new LatLng(lat, lng));
											para.endName("电站位置");
											// If the installed app cannot navigate, the exception
											// is only printed and nothing is shown to the user.
											try {
												BaiduMapNavigation.openBaiduMapNavi(
														para, getActivity());
											} catch (BaiduMapAppNotSupportNaviException e) {
												e.printStackTrace();
											}
										}
									});
						} else {
							((TextView) View1.findViewById(R.id.msg))
									.setText("打开路径规划？");
							View1.findViewById(R.id.button1).setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											BarchDialog.cancel();
											Intent mIntent = new Intent();
											mIntent.setClass(getActivity(),
													MapViewActivity.class);
											// FLAG_ACTIVITY_CLEAR_TOP reuses a MapViewActivity
											// already in the task and clears any activities above
											// it.
											mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											mIntent.putExtra("lat", lat);
											mIntent.putExtra("lng", lng);
											startActivity(mIntent);
										}
									});
						}
						View1.findViewById(R.id.button2).setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										BarchDialog.cancel();
									}
								});
						BarchDialog.setContentView(View1);
						// Sets the open and close animation for this dialog's window.
						BarchDialog.getWindow().setWindowAnimations(
								R.style.PopupAnimation1);
						BarchDialog.show();
					}
				});

		// 列表数据
		try {
			// StackInfo has to be set before this runs; the host activity creates this fragment
			// only after a successful site load.
			JSONArray pilelist = StackInfoActivity.StackInfo
					.getJSONArray("resAppPileList");
			// getDouble accepts a JSON number or a numeric string and throws otherwise.
			lat = StackInfoActivity.StackInfo.getDouble("lat");
			lng = StackInfoActivity.StackInfo.getDouble("lng");
			tel = StackInfoActivity.StackInfo.getString("mobile");
			((TextView) getView().findViewById(R.id.stackinfo_name))
					.setText(StackInfoActivity.StackInfo.getString("sitename"));// 电站名称
			((TextView) getView().findViewById(R.id.stackinfo_address))
					.setText(StackInfoActivity.StackInfo.getString("stress"));// 电站地址
			((TextView) getView().findViewById(R.id.stackinfo_tote1))
					.setText(" "
							+ StackInfoActivity.StackInfo.getString("kPileNum")
							+ " 个");// 快充总桩数量
			((TextView) getView().findViewById(R.id.stackinfo_free1))
					.setText(StackInfoActivity.StackInfo.getString("kFreeNum"));// 快充空闲桩数量
			((TextView) getView().findViewById(R.id.stackinfo_tote2))
					.setText(" "
							+ StackInfoActivity.StackInfo.getString("mPileNum")
							+ " 个");// 慢充总桩数量
			((TextView) getView().findViewById(R.id.stackinfo_free2))
					.setText(StackInfoActivity.StackInfo.getString("mFreeNum"));// 慢充空闲桩数量
			// 列表数据
			ListView StackInfoList = (ListView) getView().findViewById(
					R.id.stackinfo_list);
			// The adapter receives the pile array unchanged; one list row is drawn per array
			// entry.
			StackInfoAdapter StackInfoItem = new StackInfoAdapter(
					getActivity(), pilelist);
			StackInfoList.setAdapter(StackInfoItem);
			// Passing null removes the separator lines between rows.
			StackInfoList.setDivider(null);

		} catch (JSONException e) {
			// A missing key stops the remaining assignments: fields and views handled before it
			// keep their values, the rest stay at their defaults.
			e.printStackTrace();
		}

	}

	/**
	 * This and the following lifecycle overrides only log under the "Tab" tag, tracing the
	 * fragment as the tabs switch.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i("Tab", "StackInfoFm1____onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Tab", "StackInfoFm1____onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("Tab", "StackInfoFm1____onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Tab", "StackInfoFm1____onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("Tab", "StackInfoFm1____onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Tab", "StackInfoFm1____onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("Tab", "StackInfoFm1____onDetach");
	}

}
