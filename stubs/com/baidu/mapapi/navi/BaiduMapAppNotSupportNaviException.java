/* Stand-in for the Baidu map SDK (not available here): no installed map app takes the navigation. */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
