/*
 * Validates user input by matching whole strings against regular expressions, and checks device
 * connectivity. The two static validators share one private matcher helper. The connectivity check
 * is an instance method that reads the system connectivity service.
 */
package com.jalbedor.blc.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @comment 验证类
 */
public class CheckUtil {
	/**
	 * @param str
	 * @return
	 */
	public static Boolean CheckPwd(String str){
		// 验证密码格式：6到20位字母或数字
		String pwd = "^([a-zA-Z0-9]){6,20}";
		// The pattern must match the entire string, so it already limits the password to 6–20
		// letters or digits. A null str throws.
		boolean password = getRegisterInfomation(pwd,str);
		if (password==false||str.length() < 6
				|| str.length() > 20) {
			Log.i("kbd password", "" + (password==false)+str.length());
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * @param str
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Boolean CheckPhone(String str){
		// 验证手机号格式，空字符串视为通过
		String mobile = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
		boolean phone = getRegisterInfomation(mobile, str);
		Log.i("password", phone + "=====");
		// An empty string skips the check and returns true. Otherwise the string must match the
		// pattern and be exactly 11 characters.
		if (!str.isEmpty() && (phone==false||str.length() != 11)) {
			Log.i("phone", "" + (phone==false)+!str.isEmpty()+(str.length() != 11));
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 验证各种信息， 手机号验证，密码验证
	 * 
	 * @param regEx
	 * @param data
	 * @return
	 */
	private static boolean getRegisterInfomation(String regEx, String data) {
		boolean tag = false;
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(data);
		// matches() tests the whole input rather than a substring, so tag is true only for a full
		// match.
		if (matcher.matches()) {
			tag = matcher.matches();
		}
		return tag;
	}
	
	public boolean isConnectInternet(Context context) {  
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();  
        // When there is no active network, this is null and is reported as not connected.
        if (networkInfo != null) {  
            return networkInfo.isAvailable();  
        }  
        return false;  
    }  
	
}
