/*
 * Writes to the Android log only when Config.isLog is set, choosing error, info or warning by
 * type. Any other type logs nothing.
 */
package com.jalbedor.blc.util;

import android.util.Log;

import com.jalbedor.blc.config.Config;

/**
 * @comment 日志
 */
public class LogUtil {
	/**
	 * 根据不同类型显示不同的日志信息
	 * @param type
	 * @param tag
	 * @param msg
	 */
	public static void Log(String type,String tag,String msg){
		if(Config.isLog){
			switch (type) {
				case "e":{
					Log.e(tag, msg);
					break;
				}
				case "i":{
					Log.i(tag, msg);
					break;
				}
				case "w":{
					Log.w(tag, msg);
					break;
				}
			}
		}
	} 
}
