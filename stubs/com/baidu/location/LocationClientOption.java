/* Stand-in for the Baidu location SDK (not available here): options of a LocationClient; only the scan
 * span has an effect here, the rest are taken and ignored. */
package com.baidu.location;

public class LocationClientOption {

	int scanSpan;

	// 毫秒；小于1000时只定位一次
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/**
	 * Ignored: fixes stay in platform coordinates; the real client converts to this type.
	 */
	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setIsNeedAddress(boolean isNeed) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIsNeedLocationDescribe(boolean isNeed) {
	}

	public void setIsNeedLocationPoiList(boolean isNeed) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setEnableSimulateGps(boolean enable) {
	}

	public void setProdName(String prodName) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPriority(int priority) {
	}
}
