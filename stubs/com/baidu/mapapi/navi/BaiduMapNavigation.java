/* Stand-in for the Baidu map SDK (not available here): hands a driving navigation to the installed
 * Baidu map app (package com.baidu.BaiduMap) by an ACTION_VIEW intent whose URI carries start and end. */
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {

	private static final String MAP_APP_PACKAGE = "com.baidu.BaiduMap";

	public static void openBaiduMapNavi(NaviParaOption para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		Uri.Builder uri = Uri.parse("baidumap://map/direction").buildUpon();
		if (para.startPoint != null) {// 无起点时由地图应用用当前位置
			uri.appendQueryParameter("origin", point(para.startPoint, para.startName));
		}
		uri.appendQueryParameter("destination", point(para.endPoint, para.endName))
				.appendQueryParameter("mode", "driving");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		intent.setPackage(MAP_APP_PACKAGE);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new BaiduMapAppNotSupportNaviException("未安装可导航的百度地图");
		}
	}

	private static String point(LatLng point, String name) {
		return "latlng:" + point.latitude + "," + point.longitude + "|name:" + name;
	}
}
