/*
 * Gathers helpers for requests and display: wrapping parameters in an encrypted reqParameter map,
 * mapping gun numbers to letters, formatting dates, and checking installed packages. Both
 * getMapParams overloads turn the map into JSON, DES-encrypt it with Config.DesCode, and return
 * the ciphertext. One overload first adds a stored token.
 */
package com.jalbedor.blc.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalbedor.blc.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublicMethod {

	/**
	 * Maps "1"–"4" to "A"–"D". Any other value yields an empty string, and null throws in the
	 * string switch.
	 */
	public static String getGunid(String gunid) {
		String tmp = "";
		switch (gunid) {
			case "1":
				tmp = "A";
				break;
			case "2":
				tmp = "B";
				break;
			case "3":
				tmp = "C";
				break;
			case "4":
				tmp = "D";
				break;
			default:
				break;
		}
		return tmp;
	}

	/**
	 * 需要发送数据接口中map参数
	 * @Params Map<String,Object> 需加密的map参数，参与加密前不包含加密key值
	 * @return Map<String,String> 参与加密map参数 含加密key值“reqParameter”
	 * @Description post方法map参数加密方法(带token)
	 */
	public static Map<String, String> getMapParams(Map<String, Object> requestMap, Context mContext) {
		SharedPreferences shared = mContext.getSharedPreferences(Config.TAG + "AppConfig", Context.MODE_PRIVATE);
		String token = shared.getString("token", "");
		// Adds the token to the caller's own map, so the key stays there after the call. A missing
		// token is stored as an empty string.
		requestMap.put("token", token);
		JSONObject json = new JSONObject(requestMap);
		String des = null;
		try {
			des = Des.encryptDES(json.toString(), Config.DesCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Des加密后：" + des);
		Map<String, String> loginParams = new HashMap<String, String>();
		// If encryption failed, des is still null and is sent as the reqParameter value.
		loginParams.put("reqParameter", des);
		return loginParams;
	}

	/**
	 * 需要发送数据接口中map参数
	 * @Params Map<String,Object> 需加密的map参数，参与加密前不包含加密key值
	 * @return Map<String,String> 参与加密map参数 含加密key值“reqParameter”
	 * @Description post方法map参数加密方法(不带token)
	 */
	public static Map<String, String> getMapParams(Map<String, Object> requestMap) {
		JSONObject json = new JSONObject(requestMap);
		String des = null;
		try {
			des = Des.encryptDES(json.toString(), Config.DesCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Des加密前：" + requestMap.toString());
		System.out.println("Des加密后：" + des);
		Map<String, String> loginParams = new HashMap<String, String>();
		loginParams.put("reqParameter", des);
		return loginParams;
	}

	/**
	 * @param year
	 * @param monthOfYear
	 * @param dayOfMonth
	 * @param gang
	 * @return
	 * @comment 日期格式化：gang为空时 YYYY年MM月dd日，否则 YYYY-MM-dd
	 */
	@SuppressLint("NewApi")
	public static String ForamtTime(int year, int monthOfYear, int dayOfMonth, String gang) {
		String Month, Day;
		// monthOfYear is zero-based, so 8 becomes "09". Days under 10 are zero-padded too, so 5
		// becomes "05".
		if ((monthOfYear + 1) < 10) {
			Month = "0" + (monthOfYear + 1);
		} else
			Month = (monthOfYear + 1) + "";
		if (dayOfMonth < 10) {
			Day = "0" + (dayOfMonth);
		} else
			Day = "" + (dayOfMonth);
		String foramttime;
		// gang must not be null. Its content is never used, so any non-empty value gives the
		// hyphenated form.
		if (gang.isEmpty()) {
			foramttime = year + "年" + Month + "月" + Day + "日";
		} else
			foramttime = year + "-" + Month + "-" + Day;
		return foramttime;
	}
	
	/**
	 * @param context
	 * @param packagename
	 * @return
	 * @comment 判断app是否安装应用
	 */
	public static boolean isAppInstalled(Context context, String packagename){  
	    PackageInfo packageInfo;  
	    try {  
	        // An unknown package throws NameNotFoundException, which leaves packageInfo null and
	        // yields false.
	        packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
	    } catch (PackageManager.NameNotFoundException e) {  
	        packageInfo = null;  
	        e.printStackTrace();  
	    }  
	    if(packageInfo ==null){  
	        return false;  
	    }else{  
	        return true;  
	    }  
	}

}
